/*
 * Tracks local image paths, each stamped with the time it was first recorded, in a table with a
 * unique path column. insertRecord skips paths already present. The two time queries list or count
 * images recorded strictly after a given moment by comparing formatted timestamp strings. The
 * class reuses the base class's open, delete and date format fields, but stores only a path and
 * the current time.
 */
package com.dallario.tpan.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dallario.tpan.db.COLS;
import com.dallario.tpan.db.model.NewImageItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewImagesAdapter extends BaseDBAdapter implements IDBAdapter {

	private static final String _TABLE_NEW_IMAGES = "new_images";
	
	public List<NewImageItem> fetchAll() {
		List<NewImageItem> retVal = new ArrayList<NewImageItem>();
		// The insert time column name appears only as a literal here and in the other queries, not
		// in COLS.
		Cursor c = mDb.query(getTableName(), new String[] {
				COLS.COL_ID, COLS.COL_PATH, "_insert_time"
		}, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				NewImageItem rec = new NewImageItem();
				rec.fillWithCursor(c);
				retVal.add(rec);
				c.moveToNext();
			}
			c.close();
		}
		return retVal;
	}
	
	public ArrayList<String> getNewImageItems(Date lastUploadTime) {
		ArrayList<String> retVal = new ArrayList<String>();
		if (mFormat == null) {
			mFormat = new SimpleDateFormat(mFormatString);
		}	
		// The comparison is on text, which works only because the pattern sorts like time. At
		// one-second resolution, an image recorded in the same second as lastUploadTime is not
		// returned.
		String sql = "select * from new_images where _insert_time > '"+mFormat.format(lastUploadTime)+"'";
		
		Cursor cursor = mDb.rawQuery(sql,null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Only the path column is read, looked up by name because the query selects every
				// column.
				retVal.add(cursor.getString(cursor.getColumnIndex(COLS.COL_PATH)));
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return retVal;
	}
	
	/**
	 * Runs the same query as getNewImageItems but returns only the row count.
	 */
	public int getNewImagesCount(Date lastUploadTime) {
		int retVal = 0;
		if (mFormat == null) {
			mFormat = new SimpleDateFormat(mFormatString);
		}	
		String sql = "select * from new_images where _insert_time > '"+mFormat.format(lastUploadTime)+"'";
		
		Cursor cursor = mDb.rawQuery(sql,null);
		if (cursor != null) {
			retVal = cursor.getCount();
			cursor.close();
		}
		return retVal;
	}
	
	@Override
	public void create(SQLiteDatabase db) {
		// UNIQUE on _path makes the database itself reject a second row with the same path.
		String sqlCreateTask = String.format("create table if not exists %s (%s INTEGER primary key autoincrement,%s TEXT UNIQUE,%s TEXT)",
				getTableName(),
				COLS.COL_ID, COLS.COL_PATH, "_insert_time");
	    db.execSQL(sqlCreateTask);
	}

	@Override
	public void destroy(SQLiteDatabase db) {
		String sqlDropTask = "DROP TABLE IF EXISTS " + getTableName();
		db.execSQL(sqlDropTask);		
	}

	/**
	 * The table has the same layout at every version, so there is nothing to change.
	 */
	@Override
	public void update(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	protected String getTableName() {
		return _TABLE_NEW_IMAGES;
	}

	public long insertRecord(String local_path) {
		String sql = "select * from new_images where _path = ?";
		
		Cursor cursor = mDb.rawQuery(sql, new String[]{String.valueOf(local_path)});
		if (cursor != null) {
			// A duplicate path returns 0 without inserting; a new path returns its row id, or -1
			// if the insert fails.
			if (cursor.getCount() > 0) {
				cursor.close();
				return 0;
			}
			else {
				cursor.close();
			}
		}
		
		ContentValues initialValues = createContentValues(local_path);
		return mDb.insert(getTableName(), null, initialValues);
	}
	
	/**
	 * Also resets the insert time to now, so an updated row counts as new in later time queries.
	 */
	public boolean updateRecord(long row_id,String local_path) {
		ContentValues updateValues = createContentValues(local_path);
		return mDb.update(getTableName(),updateValues,COLS.COL_ID+"="+row_id, null) > 0;		
	}
	
	@Override
	public boolean delete(long row_id) {
		return mDb.delete(getTableName(),COLS.COL_ID+"="+row_id, null) == 1;
	}

	private ContentValues createContentValues(String local_path) {
		if (mFormat == null) {
			mFormat = new SimpleDateFormat(mFormatString);
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(COLS.COL_PATH, local_path);
		initialValues.put("_insert_time", mFormat.format(new Date()));
		
		return initialValues;
	}

	@Override
	protected ContentValues createContentValues(String file_id, String parent_id,
			String local_path, long file_size, long progress, Date begin_time,
			int type, int state, int task_id, int error_code) {
		// this table only stores paths, see createContentValues(String)
		return null;
	}
}
