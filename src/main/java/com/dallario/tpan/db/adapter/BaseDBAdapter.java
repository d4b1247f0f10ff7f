/*
 * Shared row operations for the transfer tables, keyed by the integer _id column. A subclass
 * supplies the table name and builds the full set of column values. This class inserts, updates
 * and deletes with those values through the handle set by open, which must be called first. The
 * date format fields are left for subclasses to build lazily when they store timestamps.
 */
package com.dallario.tpan.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallario.tpan.db.COLS;

import java.text.Format;
import java.util.Date;

public abstract class BaseDBAdapter {
	
	protected SQLiteDatabase mDb;
	/**
	 * The pattern is zero-padded with the largest unit first, so timestamps in it sort as text in
	 * the same order as in time; the image queries rely on this.
	 */
	protected String mFormatString = "yyyy-MM-dd HH:mm:ss";
	protected Format mFormat;
	
	public void open(SQLiteDatabase db) {
		mDb = db;
	}
	
	/**
	 * Transaction calls pass straight to the shared handle, so a transaction covers every adapter
	 * opened on the same database.
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		mDb.endTransaction();
	}	
	
	public long insertRecord(String file_id,String parent_id,String local_path, long file_size, long progress,
			Date begin_time, int type,int state,int task_id,int error_code) {
		ContentValues initialValues = createContentValues(file_id,parent_id,local_path,file_size,
				progress,begin_time,type,state,task_id,error_code);
		
		// With CONFLICT_REPLACE, a row that clashes on a unique or primary key replaces the old
		// row instead of being rejected; the result is the new row id, or -1 on failure.
		return mDb.insertWithOnConflict(getTableName(), null, initialValues,SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	public boolean updateRecord(long row_id,String file_id,String parent_id,String local_path, long file_size, long progress,
			Date begin_time,int type ,int state,int task_id,int error_code) {
		ContentValues updateValues = createContentValues(file_id,parent_id,local_path,file_size,progress,begin_time,type,state,task_id,error_code);
		// Returns true when at least one row matched; row_id is joined directly into the where
		// clause.
		return mDb.update(getTableName(),updateValues,COLS.COL_ID+"="+row_id, null) > 0;
	}
	
	public boolean delete(long row_id) {
		// Returns true only when exactly one row was removed.
		return mDb.delete(getTableName(),COLS.COL_ID+"="+row_id, null) == 1;
	}
	
	public boolean updateState(long row_id,int state) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLS.COL_STATE, state);
		return mDb.update(getTableName(), updateValues, COLS.COL_ID+"="+row_id, null) > 0;
	}
	
	public boolean updateTaskId(long row_id,int task_id) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLS.COL_TASK_ID, task_id);
		return mDb.update(getTableName(), updateValues, COLS.COL_ID+"="+row_id, null) > 0;
	}

	public boolean updateProgress(long row_id,long progress) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLS.COL_PROGRESS, progress);
		return mDb.update(getTableName(), updateValues, COLS.COL_ID+"="+row_id, null) > 0;
	}
	
	public boolean updateErrorCode(long row_id,int error_code) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLS.COL_ERROR_CODE, error_code);
		return mDb.update(getTableName(), updateValues, COLS.COL_ID+"="+row_id, null) > 0;
	}
	
	public int queryTaskCount() {
		int retval = 0;
		// counts tasks in state 0 or 1 (not yet finished)
		Cursor c = mDb.query(true, getTableName(), new String[]{COLS.COL_ID},
				COLS.COL_STATE+" in (?, ?)", new String[]{String.valueOf(0),String.valueOf(1)}
		, null, null, null, null);
		// The query is distinct on _id, which is already unique, so the count equals the number of
		// matching rows; a table with none gives 0.
		if (c != null) {
			retval = c.getCount();
			c.close();
		}
		return retval;
	}
	
	abstract String getTableName();
	
	abstract ContentValues createContentValues(String file_id,String parent_id,String local_path, long file_size, long progress,
			Date begin_time, int type,int state,int task_id,int error_code);
}
