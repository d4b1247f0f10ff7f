/*
 * Manages the download history table, where state 0 or 1 marks an unfinished row throughout. The
 * methods here split the table along that line: they list, clear or fail unfinished rows, or clear
 * the rest. Rows are written through the base class's insert and update, which call
 * createContentValues here for the column values. They are read back as DownloadHistory records
 * filled from a cursor.
 */
package com.dallario.tpan.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dallario.tpan.db.COLS;
import com.dallario.tpan.db.model.DownloadHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadHistoryAdapter extends BaseDBAdapter implements IDBAdapter {
	
	private static final String _TABLE_DOWN_HISTORY = "down_history";
	/**
	 * Pairs a file path with a state value; its constructor is package-private, so only code in
	 * this package can create one.
	 */
	public class DownLoadState{
		private int mState;
		private String mFilePath;
		DownLoadState(String path,int state){
			mState = state;
			mFilePath = path;
		}
		public int getState(){
			return mState;
		}
		public String getFilePath(){
			return mFilePath;
		}
	}
	/**
	 * Returns every row in table order as DownloadHistory records, using the same column list as
	 * fetchOne.
	 */
	public List<DownloadHistory> fetchAll() {
		List<DownloadHistory> retVal = new ArrayList<DownloadHistory>();
		Cursor c = mDb.query(getTableName(), new String[] {
				COLS.COL_ID, COLS.COL_FILE_ID,COLS.COL_PARENT_ID,COLS.COL_PATH, COLS.COL_SIZE,
				COLS.COL_PROGRESS, COLS.COL_DOWNLOAD_TIME,
				COLS.COL_TYPE, COLS.COL_STATE,COLS.COL_TASK_ID, COLS.COL_ERROR_CODE
		}, null, null, null, null, null);
		if (c != null) {
			// On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped
			// and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DownloadHistory rec = new DownloadHistory();
				rec.fillWithCursor(c);
				retVal.add(rec);
				c.moveToNext();
			}
			c.close();
		}
		return retVal;
	}

	/**
	 * Returns null when no row has the given _id.
	 */
	public DownloadHistory fetchOne (long rowId) throws SQLException {
		DownloadHistory retVal = null;
		Cursor c = mDb.query(true, getTableName(), new String[]{
				COLS.COL_ID, COLS.COL_FILE_ID,COLS.COL_PARENT_ID, COLS.COL_PATH, COLS.COL_SIZE,
				COLS.COL_PROGRESS, COLS.COL_DOWNLOAD_TIME,
				COLS.COL_TYPE, COLS.COL_STATE,COLS.COL_TASK_ID, COLS.COL_ERROR_CODE
		},COLS.COL_ID+"="+rowId, null, null, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				retVal = new DownloadHistory();
				retVal.fillWithCursor(c);
			}
			c.close();
		}
		return retVal;		
	}
	// marks unfinished tasks (state 0 or 1) as failed (-1) with error code -5
	public int changeState2Failed(){
		// Returns the number of rows changed: with two unfinished rows and three others it returns
		// 2 and leaves the three alone.
		String whereClause = COLS.COL_STATE+" = ?"+" OR "+COLS.COL_STATE+" = ?";
		String[] whereArgs ={String.valueOf(0),String.valueOf(1)};
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLS.COL_STATE, -1);
        initialValues.put(COLS.COL_ERROR_CODE, -5);
        return mDb.update(getTableName(), initialValues,whereClause,whereArgs);
	}
	public void clear() throws SQLException {
		mDb.delete(getTableName(), null, null);
	}
	
	/**
	 * Removes only unfinished rows and returns how many were deleted.
	 */
	public int clearDownloadNow() throws SQLException {
		String whereClause = COLS.COL_STATE+" = ?"+" OR "+COLS.COL_STATE+" = ?";
		String[] whereArgs ={String.valueOf(0),String.valueOf(1)};
		
		return mDb.delete(getTableName(), whereClause, whereArgs);
	}
	
	public int clearDownloadHistory() throws SQLException {
		// This is the complement of clearDownloadNow for non-null states. A row whose state is
		// NULL makes every comparison NULL, so neither method deletes it.
		String whereClause = COLS.COL_STATE+" != ?"+" AND "+COLS.COL_STATE+" != ?";
		String[] whereArgs ={String.valueOf(0),String.valueOf(1)};
		
		return mDb.delete(getTableName(), whereClause, whereArgs);
	}
	
	/**
	 * Deletes by _id with a bound argument and returns the number of rows removed, which is 0 when
	 * the id is absent.
	 */
	public int deleteDownLoadHistory(int id){
		
		String whereClause = COLS.COL_ID +" = ?";
		String[] whereArgs ={String.valueOf(id)};
		
		return mDb.delete(getTableName(), whereClause, whereArgs);
		
	}
	
	/**
	 * Collects the local paths of unfinished rows only; the path is the sole selected column, so
	 * it is read at index 0.
	 */
	public List<String> getDownLoadingFilePaths() {
		List<String> retVal = new ArrayList<String>();
		
		String [] columns = new String[]{COLS.COL_PATH};
		String selection = COLS.COL_STATE+" = ?"+" OR "+COLS.COL_STATE+" = ?";
		String[] selectionArgs ={String.valueOf(0),String.valueOf(1)};
		String orderBy = null;
		Cursor c = mDb.query(getTableName(), columns, selection, selectionArgs, null, null, orderBy);
		
		if (c!=null){
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String path = c.getString(0);
				retVal.add(path);
				c.moveToNext();
			}
			c.close();
		}
		return retVal;
	}
	
	@Override
	public void create(SQLiteDatabase db) {
		// New tables already include _parent_id and _error_code, so update only has to add them to
		// tables created at version 1. The time column is TEXT holding the formatted string.
		String sqlCreateTask = String.format("create table if not exists %s (%s INTEGER primary key autoincrement,%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)",
				getTableName(),
				COLS.COL_ID, COLS.COL_FILE_ID,COLS.COL_PARENT_ID, COLS.COL_PATH, COLS.COL_SIZE, COLS.COL_PROGRESS,
				COLS.COL_DOWNLOAD_TIME, COLS.COL_TYPE,COLS.COL_STATE, COLS.COL_TASK_ID ,COLS.COL_ERROR_CODE);
	    db.execSQL(sqlCreateTask);
	
	}
	
	@Override
	public void destroy(SQLiteDatabase db) {
		String sqlDropTask = "DROP TABLE IF EXISTS " + getTableName();
		db.execSQL(sqlDropTask);		
	}
	
	@Override 
	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled; any other pair of versions leaves the
		// table as it is.
		if ((newVersion == 2) && (oldVersion == 1)) {
			String sqlAddErrorCode = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER",getTableName(),COLS.COL_ERROR_CODE);
			db.execSQL(sqlAddErrorCode);
			
			String sqlAddParentId = String.format("ALTER TABLE %s ADD COLUMN %s TEXT",getTableName(),COLS.COL_PARENT_ID);
			db.execSQL(sqlAddParentId);
		}
	}
	
	@Override
	protected String getTableName() {
		return _TABLE_DOWN_HISTORY;
	}

	@Override
	protected ContentValues createContentValues(String file_id,String parent_id,String local_path, long file_size, long progress,
			Date begin_time, int type,int state,int task_id ,int error_code) {
		// The format is built once and kept in the shared mFormat field for later rows.
		if (mFormat == null) {
			mFormat = new SimpleDateFormat(mFormatString);
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLS.COL_FILE_ID, file_id);
		initialValues.put(COLS.COL_PARENT_ID, parent_id);
		initialValues.put(COLS.COL_PATH, local_path);
		initialValues.put(COLS.COL_SIZE, file_size);
		initialValues.put(COLS.COL_PROGRESS, progress);
		// begin_time must be a Date, because formatting null throws instead of storing an empty
		// time.
		initialValues.put(COLS.COL_DOWNLOAD_TIME, mFormat.format(begin_time));
		initialValues.put(COLS.COL_TYPE, type);
		initialValues.put(COLS.COL_STATE,state);
		initialValues.put(COLS.COL_TASK_ID,task_id);
		initialValues.put(COLS.COL_ERROR_CODE, error_code);
		
		return initialValues;
	}
}
