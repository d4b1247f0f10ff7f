/*
 * Opens the per-user transfer database and hands out one adapter per table, all sharing the same
 * SQLiteDatabase. Callers get the single instance through Instance and must call open before using
 * any adapter, because each adapter's handle stays null until open passes it on. Schema creation
 * and upgrade are delegated to the adapters. close drops the cached instance, so the next Instance
 * call builds a new one.
 */
package com.dallario.tpan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.db.adapter.DownloadHistoryAdapter;
import com.dallario.tpan.db.adapter.NewImagesAdapter;
import com.dallario.tpan.db.adapter.UploadHistoryAdapter;

public class TransferDBHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "transform.db";
	private static final int DATABASE_VERSION = 2;
	
	private DownloadHistoryAdapter mDownloadAdapter;
	private UploadHistoryAdapter mUploadAdapter;
	private NewImagesAdapter mImageAdapter;
	private static TransferDBHelper mInstance;
	
	/**
	 * The user name is read only when the instance is first built, so after a different user logs
	 * in, close must run before the new name takes effect.
	 */
	public static TransferDBHelper Instance(Context context) {
		if (mInstance == null) {
			TpanApplication app = ((TpanApplication)context.getApplicationContext());
			String user_name = app.getTPanPreferences().getString("com.dallario.tpan.login.username", ""); 
			mInstance = new TransferDBHelper(context,user_name);
		}
		return mInstance;
	}
	
	private TransferDBHelper(Context context,String db_pre) {
		// The file name is the user name, an underscore and the base name, so user name "u1" gives
		// "u1_transform.db".
		super(context,db_pre+"_"+DATABASE_NAME,null,DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DownloadAdapter().create(db);
		UploadAdapter().create(db);
		ImageAdapter().create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The image table is not upgraded here, and its adapter's update does nothing either way.
		DownloadAdapter().update(db, oldVersion, newVersion);
		UploadAdapter().update(db, oldVersion, newVersion);		
	}

	@Override
	public synchronized void close() {
		super.close();
		
		// Clearing the static reference makes the next Instance call create a fresh helper and
		// read the user name again.
		mInstance = null;
	}

	public DownloadHistoryAdapter DownloadAdapter() {
		if (mDownloadAdapter == null) { 
			mDownloadAdapter = new DownloadHistoryAdapter(); 
		}
		
		return mDownloadAdapter;
	}
	
	public UploadHistoryAdapter UploadAdapter() {
		if (mUploadAdapter == null) { 
			mUploadAdapter = new UploadHistoryAdapter(); 
		}
		return mUploadAdapter;
	}

	public NewImagesAdapter ImageAdapter() {
		if (mImageAdapter == null) { 
			mImageAdapter = new NewImagesAdapter(); 
		}
		return mImageAdapter;
	}
	
	/**
	 * Must be called before the adapters run any query; calling it again rebinds all three
	 * adapters to the handle returned now.
	 */
	public void open(boolean isWriteable) {		
		SQLiteDatabase db;
		
		if (isWriteable) {
			db = getWritableDatabase();
		}
		else {
			db = getReadableDatabase();
		}
		
		DownloadAdapter().open(db);
		UploadAdapter().open(db);	
		ImageAdapter().open(db);
	}
}
