/*
 * Stores upload records in the up_history SQLite table and reads them back as UploadHistory
 * objects. create builds the table, update adds the _error_code and _parent_id columns when moving
 * from schema 1 to 2, and destroy drops it; these use the SQLiteDatabase passed in, while the
 * query, update and delete methods use the mDb field. Rows are grouped by _state: values 0 and 1
 * form the current set, which clearUploadNow deletes and changeState2Failed marks failed, while
 * clearUploadHistory deletes every other state. createContentValues builds the column map for
 * writes, storing the start time as formatted text.
 */
package com.dallario.tpan.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dallario.tpan.db.model.UploadHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UploadHistoryAdapter extends BaseDBAdapter implements IDBAdapter {

	private static final String _TABLE_UP_HISTORY = "up_history";

	/**
	 * Returns every row with all eleven columns, in whatever order the query yields since no
	 * ordering is given; an empty table or a null cursor gives an empty list, never null.
	 */
	public List<UploadHistory> fetchAll() {

		List<UploadHistory> records = new ArrayList<UploadHistory>();
		Cursor crs = mDb.query(getTableName(), new String[] {
				"_id", "_file_id", "_parent_id", "_path", "_size", "_progress", "_upload_time", "_type",
				"_state", "_task_id", "_error_code"}, null, null,
				null, null, null);
		if (null != crs) {
			// On an empty cursor isAfterLast is already true after moveToFirst, so the loop body
			// never runs.
			crs.moveToFirst();
			while (!crs.isAfterLast()) {
				UploadHistory obj = new UploadHistory();
				obj.fillWithCursor(crs);
				records.add(obj);
				crs.moveToNext();
			}
			
			crs.close();
		}
		return records;
	}

	/**
	 * Looks up one row by primary key; returns null when no row matches or the cursor is null,
	 * otherwise the first matching row mapped through fillWithCursor.
	 */
	public UploadHistory fetchOne(long id) throws SQLException {
		Cursor crs = mDb.query(true, getTableName(), new String[] { 
				"_id", "_file_id", "_parent_id", "_path", "_size", "_progress", "_upload_time", "_type",
				"_state", "_task_id", "_error_code"}, "_id="
				+ id, null, null, null, null, null);

		UploadHistory obj = null;
		if (null != crs) {
			if (crs.moveToFirst()) {
				obj = new UploadHistory();
				obj.fillWithCursor(crs);
			}
			crs.close();
		}

		return obj;
	}
	
	// Marks every upload still in state 0 or 1 as failed (-1) with error code -5
	public int changeState2Failed() {
		String where = "_state = ? OR _state = ?";
		String[] arg = new String[] { String.valueOf(0),
				String.valueOf(1) };

		ContentValues datas = new ContentValues();
		datas.put("_state", -1);
		datas.put("_error_code", -5);
		return mDb.update(getTableName(), datas, where, arg);
		
	}
	/**
	 * Deletes all rows whatever their state.
	 */
	public void clear() throws SQLException {
		mDb.delete(getTableName(), null, null);
	}

	/**
	 * Deletes the rows in state 0 or 1 and returns how many were removed.
	 */
	public int clearUploadNow() throws SQLException {
		String where = "_state = ? OR _state = ?";
		String[] arg = new String[] { String.valueOf(0),
				String.valueOf(1) };
		return mDb.delete(getTableName(), where, arg);
	}

	public int clearUploadHistory() throws SQLException {
		// Deletes every row whose state is neither 0 nor 1, such as the -1 set by
		// changeState2Failed; a row with a null _state matches neither this condition nor the one
		// in clearUploadNow.
		String where = "_state != ? AND _state != ?";
		String[] arg = new String[] { String.valueOf(0),
				String.valueOf(1) };
		return mDb.delete(getTableName(), where, arg);
	}
	
	@Override
	public void create(SQLiteDatabase db) {
		// _id auto-increments and _upload_time is TEXT holding the formatted date; "if not exists"
		// makes a repeat call do nothing.
		String sql = String
				.format("create table if not exists %s (%s INTEGER primary key autoincrement,"
						+ "%s TEXT,%s TEXT,%s TEXT,%s INTEGER,%s INTEGER,%s TEXT,%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER" + ")",
						getTableName(), "_id", "_file_id", "_parent_id", "_path", "_size", "_progress", "_upload_time",
						"_type", "_state", "_task_id", "_error_code");
		db.execSQL(sql);
	}

	@Override
	public void destroy(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());

	}

	@Override
	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only the exact step from version 1 to 2 adds columns; any other version pair leaves the
		// table unchanged, and execSQL throws if either column already exists.
		if (2 == newVersion && 1 == oldVersion) {
			String sql =
				String.format("ALTER TABLE %s  ADD COLUMN %s INTEGER", getTableName(),
					"_error_code");
			db.execSQL(sql);
			
			sql =
					String.format("ALTER TABLE %s  ADD COLUMN %s TEXT", getTableName(),
						"_parent_id");
				db.execSQL(sql);
		}
	}

	@Override
	protected ContentValues createContentValues(String file_id, String parentId, String local_path, long file_size,
			long progress, Date begin_time, int local_file_type, int state, int task_id, int error_code) {
		// The formatter is built on first use and reused for later calls.
		if (null == mFormat)
			mFormat = new SimpleDateFormat(mFormatString);
		
		// _id is not set here, leaving it to the autoincrement key when a row is inserted;
		// begin_time is formatted directly, so it must not be null.
		ContentValues initialValues = new ContentValues();
		initialValues.put("_file_id", file_id);
		initialValues.put("_path", local_path);
		initialValues.put("_size", file_size);
		initialValues.put("_progress", progress);
		initialValues.put("_upload_time", mFormat.format(begin_time));
		initialValues.put("_type", local_file_type);
		initialValues.put("_state", state);
		initialValues.put("_task_id", task_id);
		initialValues.put("_error_code", error_code);
		initialValues.put("_parent_id", parentId);
		return initialValues;
	}

	@Override
	protected String getTableName() {
		return _TABLE_UP_HISTORY;
	}

}
