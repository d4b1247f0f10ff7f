/*
 * Holds one download record in memory, implementing the HistoryItem accessors with plain fields,
 * and fills itself from a database cursor row. fillWithCursor reads each column by name; the
 * transfer size comes from _progress and the time from a _down_time text column parsed with the
 * yyyy-MM-dd HH:mm:ss pattern. The getters and setters only read and write the fields, with no
 * checks.
 */
package com.dallario.tpan.db.model;

import android.database.Cursor;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadHistory extends HistoryItem {
	private int mId;
	private String mFileId;
	private String mParentId;
	private String mPath;
	private long mSize;
	private long mDownloadSize;
	private Date mDownloadTime;
	private int mType;
	private int mState;
	private int mTaskId;
	private int mErrorCode;

	/**
	 * Pattern for parsing stored time text; mFormat is created from it on the first fillWithCursor
	 * call and kept for later rows.
	 */
	private String mFormatString = "yyyy-MM-dd HH:mm:ss";
	private Format mFormat;

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public void setId(int id) {
		mId = id;
	}

	@Override
	public String getFileId() {
		return mFileId;
	}

	@Override
	public void setFileId(String file_id) {
		mFileId = file_id;
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public void setPath(String path) {
		mPath = path;
	}

	@Override
	public long getSize() {
		return mSize;
	}

	@Override
	public void setSize(long size) {
		mSize = size;
	}

	@Override
	public long getTransferSize() {
		return mDownloadSize;
	}

	@Override
	public void setTransferSize(long download_size) {
		mDownloadSize = download_size;
	}

	@Override
	public Date getTransferTime() {
		return mDownloadTime;
	}

	@Override
	public void setTransferTime(Date down_time) {
		mDownloadTime = down_time;
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public void setType(int down_type) {
		mType = down_type;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public void setState(int state) {
		mState = state;
	}

	@Override
	public int getTaskId() {
		return mTaskId;
	}

	@Override
	public void setTaskId(int task_id) {
		mTaskId = task_id;
	}

	@Override
	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}
	
	@Override
	public String getParentId() {
		return mParentId;
	}

	@Override
	public void setParentId(String parent_id) {
		mParentId = parent_id;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position the cursor first. Columns are
	 * read in the listed order inside one try block: if any read or the time parse throws, the
	 * exception is dropped, the fields already set keep the row's values and every later field
	 * keeps its earlier value. For example, a parse failure on the time leaves mType through
	 * mParentId unchanged, which on a fresh object means 0 or null.
	 */
	public void fillWithCursor(Cursor crs) {
		if (null == mFormat)
			mFormat = new SimpleDateFormat(mFormatString);
		
		try {
			mId = crs.getInt(crs.getColumnIndex("_id"));
			mFileId = crs.getString(crs.getColumnIndex("_file_id"));
			mPath = crs.getString(crs.getColumnIndex("_path"));
			mSize = crs.getLong(crs.getColumnIndex("_size"));
			// The _progress column feeds the value returned by getTransferSize.
			mDownloadSize = crs.getLong(crs.getColumnIndex("_progress"));
			String download_time = crs.getString(crs.getColumnIndex("_down_time"));
			mDownloadTime = (Date) mFormat.parseObject(download_time);
			mType = crs.getInt(crs.getColumnIndex("_type"));
			mState = crs.getInt(crs.getColumnIndex("_state"));
			mTaskId = crs.getInt(crs.getColumnIndex("_task_id"));
			mErrorCode = crs.getInt(crs.getColumnIndex("_error_code"));
			mParentId = crs.getString(crs.getColumnIndex("_parent_id"));
		} catch (Exception e) {
		}
	}

}
