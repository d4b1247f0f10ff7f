/*
 * Scans the DCIM and Camera folders on external storage for image files, inserts each path into
 * the new-images table, and records the result in per-user preferences. scanNewImages first sets
 * scan_state to 0, then rescans; if last_update_time is stored, it sets scan_state to 2 with
 * new_images_count when images are newer than that time, or to 1 when none are. Per-user
 * preferences are a file named after the username kept in main_pref.
 */
package com.dallario.tpan.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.adapter.NewImagesAdapter;
import com.dallario.tpan.util.FileUtil;

import java.io.File;
import java.util.Date;

public class ScanPicManager {
	private static final String TAG = "ScanPicManager";
	/**
	 * Reset to the external storage root on every scan.
	 */
	private File m_currentDir=null;
	private Context mContext=null;
	private static final String SCAN_PATH_DCIM = "DCIM";
	private static final String SCAN_PATH_CAMERA = "Camera";
	/**
	 * Opened lazily by openDBHelper and kept for the object's lifetime.
	 */
	private NewImagesAdapter mNewImagesDBHelper=null;
	public ScanPicManager(Context context){
		mContext=context;
	}
	
	public void scanNewImages(){
		updateNewImageDB();
		
		SharedPreferences user_pref=getCurrentUserPreferences();
		long last_update_time=user_pref.getLong("last_update_time", 0);
		// Without a stored update time the state is left at 0 and no count is written.
		if(last_update_time==0)return;
		
		SharedPreferences.Editor user_editor=user_pref.edit();
		
		int newImageCount=get_newImagesCount(last_update_time);
		if(newImageCount>0){
			user_editor.putInt("scan_state", 2);
			user_editor.putInt("new_images_count", newImageCount);
			user_editor.commit();
		}else{
			user_editor.putInt("scan_state", 1);
			user_editor.commit();
		}
	}	
	
	private SharedPreferences getCurrentUserPreferences(){
		SharedPreferences pref=mContext.getSharedPreferences("main_pref", Context.MODE_PRIVATE);
		// Falls back to "unknown", so all unnamed users share one preferences file.
		String username=pref.getString("com.dallario.tpan.login.username", "unknown");
		SharedPreferences user_pref=mContext.getSharedPreferences(username, Context.MODE_PRIVATE);
		return user_pref;
	}
	
	private void scanFolder(File dir){
		File[] children=dir.listFiles();
		// listFiles() returns null when dir is not a readable directory
		if(children==null)return;
		for(File child:children){
			if(child.canRead()){
				if(child.isDirectory()){
					// Dot-prefixed (hidden) folders are skipped, and recursion follows every other
					// readable folder.
					if(!child.getName().startsWith("."))
						scanFolder(child);
				}else{
					String mime=FileUtil.getMIMEType(child);
					// Files count as images only by MIME type prefix, so an unknown type is not
					// inserted.
					if(mime.startsWith("image")){
						mNewImagesDBHelper.insertRecord(child.getAbsolutePath());
					}
				}
			}
		}
	}
	private void updateNewImageDB(){
		//update the image db
		SharedPreferences user_pref=getCurrentUserPreferences();
		SharedPreferences.Editor user_editor=user_pref.edit();
		user_editor.putInt("scan_state", 0);
		user_editor.commit();
		
		openDBHelper();
		Log.i(TAG,"insert start");
		// All inserts share one transaction; endTransaction in finally commits only if
		// setTransactionSuccessful was reached, so an exception rolls back the whole scan.
		mNewImagesDBHelper.beginTransaction();
		try{
		
		m_currentDir = Environment.getExternalStorageDirectory();
		File dcim=new File(m_currentDir,SCAN_PATH_DCIM);
		if(dcim.exists()){
			scanFolder(dcim);
		}
		
		File camera=new File(m_currentDir,SCAN_PATH_CAMERA);
		if(camera.exists()){
			scanFolder(camera);
		}

		mNewImagesDBHelper.setTransactionSuccessful();
		}finally{
			mNewImagesDBHelper.endTransaction();
		}
		Log.i(TAG, "insert finish");
	}
	
	private void openDBHelper(){
		if(mNewImagesDBHelper==null){
			 TransferDBHelper transferDB=  TransferDBHelper.Instance(mContext);
			 transferDB.open(true);
			 mNewImagesDBHelper=transferDB.ImageAdapter();
		}
	}
	
	private int get_newImagesCount(long current_time){
		openDBHelper();
		// The stored milliseconds are turned into a Date as the cutoff for counting newer images.
		return mNewImagesDBHelper.getNewImagesCount(new Date(current_time));
	}
}
