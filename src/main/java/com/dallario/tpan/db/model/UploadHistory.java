/*
 * Holds one upload record, implementing the HistoryItem accessors with plain fields and filling
 * itself from a cursor row such as those UploadHistoryAdapter queries. fillWithCursor reads every
 * column that adapter selects, mapping _progress to the transfer size and parsing _upload_time
 * text with the yyyy-MM-dd HH:mm:ss pattern. The getters and setters only read and write the
 * fields.
 */
package com.dallario.tpan.db.model;

import android.database.Cursor;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadHistory extends HistoryItem {
	private int mId;
	private String mFileId;
	private String mParentId;
	private String mPath;
	private long mSize;
	private long mUploadSize;
	private Date mUploadTime;
	private int mType;
	private int mState;
	private int mTaskId;
	private int mErrorCode;

	/**
	 * Pattern for the stored time text; mFormat is built from it on the first fillWithCursor call
	 * and reused afterwards.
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
		return mUploadSize;
	}

	@Override
	public void setTransferSize(long upload_size) {
		mUploadSize = upload_size;
	}

	@Override
	public Date getTransferTime() {
		return mUploadTime; 
	}

	@Override
	public void setTransferTime(Date up_time) {
		mUploadTime = up_time;
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public void setType(int up_type) {
		mType = up_type;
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
	 * The cursor must already sit on a row, as fetchAll and fetchOne ensure before calling. Fields
	 * are set in order inside one try block: when any read or the time parse throws, the exception
	 * is dropped silently, so fields before the failure hold the row's values and the rest keep
	 * what they had, which on a fresh object means 0 or null.
	 */
	public void fillWithCursor(Cursor crs) {
		if (null == mFormat)
			mFormat = new SimpleDateFormat(mFormatString);
		
		try {
			mId = crs.getInt(crs.getColumnIndex("_id"));
			mFileId = crs.getString(crs.getColumnIndex("_file_id"));
			mPath = crs.getString(crs.getColumnIndex("_path"));
			mSize = crs.getLong(crs.getColumnIndex("_size"));
			mUploadSize = crs.getLong(crs.getColumnIndex("_progress"));
			String upload_time = crs.getString(crs.getColumnIndex("_upload_time"));
			// parseObject returns Object, hence the cast; text not laid out as the pattern throws
			// ParseException and stops the fill at this point, leaving _type onward unread.
			mUploadTime = (Date) mFormat.parseObject(upload_time);
			mType = crs.getInt(crs.getColumnIndex("_type"));
			mState = crs.getInt(crs.getColumnIndex("_state"));
			mTaskId = crs.getInt(crs.getColumnIndex("_task_id"));
			mErrorCode = crs.getInt(crs.getColumnIndex("_error_code"));
			mParentId = crs.getString(crs.getColumnIndex("_parent_id"));
		} catch (Exception e) {
		}
	}

}
