/*
 * Process-wide holder for state shared across screens: the user cache and storage folders, a
 * cached update-check URL, a registration flag and in-memory upload and download task counts. It
 * also manages two bindings to TpanService, a general call proxy whose service is started before
 * it is bound and a transfer interface that is only bound, each reporting through its own stored
 * IConnectObserver. isReady() gates work on the proxy and both folders being set. killMe() marks
 * transfer history as failed in the database, releases whatever bindings are connected and ends
 * the process.
 */
package com.dallario.tpan;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ITransfer;
import com.dallario.tpan.service.TpanService;
import com.dallario.tpan.util.StringUtil;

import java.io.File;
import java.util.HashMap;

/**
 * TPan属性类
 * */
public class TpanApplication extends Application {

	/**
	 * Name of the private preferences file that getTPanPreferences opens.
	 */
	public static final String TPAN_PREFS_NAME = "main_pref";
	
	//用户缓存文件夹
	private File mCacheDir;
	//用户存储目录
	private File mStorageDir;
	/**
	 * The two mHasBind flags are set only once a connection callback arrives and are cleared on
	 * disconnect, so killMe releases only bindings that were actually connected.
	 */
	private File mPublicCacheDir;
	private ICallProxy mCallProxy;
	private ITransfer mTransfer;
	private boolean mHasBindService;
	private boolean mHasBindTransfer;
	private ServiceConnection mConnection;
	private ServiceConnection mTransferConnection;
	private IConnectObserver mConnectObserver;
	private IConnectObserver mTransferConnectObserver;
	private static final String TAG = "TpanApp";
	private String mUpdateURL;
	private boolean mCanRegister;
	/**
	 * Keyed by "UploadCount" and "DownloadCount", created on the first save; held only in memory,
	 * so the counts are lost when the process ends.
	 */
	private HashMap<String,Integer> mTransferState;

	public void setCacheFolder(File cache_dir) {
		mCacheDir = cache_dir;
	}

	public File getCacheFolder() {
		return mCacheDir;
	}

	public void setStorageFolder(File storage_dir) {
		mStorageDir = storage_dir;
	}

	public File getStorageFolder() {
		return mStorageDir;
	}
	
	
	
	public void setPublicCacheDir(File cache_dir) {
		mPublicCacheDir = cache_dir;
	}

	public File getPublicCacheDir() {
		return mPublicCacheDir;
	}

	/**
	 * Built once and then reused, so every caller in this process sees the same rnd value appended
	 * from StringUtil.randomNumericString(3).
	 */
	public String getUpdateURL(){
		if (mUpdateURL == null){
			mUpdateURL = String.format("%s?rnd=%s", CONST.UPDATE_URL, StringUtil.randomNumericString(3));
		}
		return mUpdateURL;
	}

	/**
	 * 默认不能注册账号
	 * **/
	public void setCanRegister(boolean isCanRegister) {
		mCanRegister = isCanRegister;
	}
	
	public boolean isCanRegister() {
		return mCanRegister;
	}
	
	public void saveUploadTaskCount(int uploadCount) {
		if (mTransferState == null)
			mTransferState = new HashMap<String, Integer>();
		mTransferState.put("UploadCount", uploadCount);
	}
	
	/**
	 * Never returns null: 0 when nothing has been saved yet, either because the map was never
	 * created or because the key is absent.
	 */
	public Integer getUploadTaskCount() {
		Integer uploadCount = 0;
		if (mTransferState == null)
			uploadCount = 0;
		else {
			uploadCount = mTransferState.get("UploadCount");
			if (uploadCount == null)
				uploadCount = 0;
		}
		return uploadCount;
	}
	
	public void saveDownloadTaskCount(int downloadCount) {
		if (mTransferState == null)
			mTransferState = new HashMap<String, Integer>();
		mTransferState.put("DownloadCount", downloadCount);
	}
	
	public Integer getDownloadTaskCount() {
		Integer downloadCount = 0;
		if (mTransferState == null)
			downloadCount = 0;
		else {
			downloadCount = mTransferState.get("DownloadCount");
			if (downloadCount == null)
				downloadCount = 0;
		}
		return downloadCount;
	}
	
	public interface IConnectObserver{
		public void onConnected(boolean isConnected);
	}
	
	/**
	 * The first call creates the connection and both starts and binds the service; later calls
	 * only replace the observer, and if the proxy is already connected they report true at once.
	 */
	public void connectService(IConnectObserver observer){
		mConnectObserver = observer;
		if (mConnection == null){
			mConnection = new TPanServiceConnection();
			Intent i = new Intent(this, TpanService.class);
			// The same Intent is reused: startService is sent with the FOREGROUND action, then the
			// action is switched before binding, so the bind carries NORMAL_CALLER.
			i.setAction("com.1tpan.com.FOREGROUND");
			startService(i);
			i.setAction("com.1tpan.com.NORMAL_CALLER");
			boolean bRet = bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "bindService Returned: " + bRet);
			if (bRet == false){
				if (mConnectObserver != null)
					mConnectObserver.onConnected(false);
			}
		}else if (mCallProxy != null){
			// A bind still pending tells the latest observer once it connects.
			Log.d(TAG, "bindService is running");
			if (mConnectObserver != null)
				mConnectObserver.onConnected(true);
		}
	}
	
	/**
	 * Needs a prior connectService call, because mConnection must be set; the service was started
	 * as well as bound, so it is stopped explicitly, since unbinding alone does not stop a started
	 * service.
	 */
	public void disconnectService(){
		unbindService(mConnection);
		Intent i = new Intent(this, TpanService.class);
		stopService(i);
	}
	
	/**
	 * Same pattern as connectService, but with no startService, so this binding alone does not
	 * keep the service in the started state.
	 */
	public void bindTransfer(IConnectObserver observer) {
		mTransferConnectObserver = observer;
		if (mTransferConnection == null) {
			mTransferConnection = new TransferConnection();
			Intent i = new Intent(this, TpanService.class);
			i.setAction("com.1tpan.com.TRANSFER_CALLER");
			boolean bRet = bindService(i, mTransferConnection, Context.BIND_AUTO_CREATE);
			Log.d(TAG, "bindService Transfer Returned: " + bRet);
			if (bRet == false)
				if (mTransferConnectObserver != null)
					mTransferConnectObserver.onConnected(false);
			Log.d(TAG, "mTransfer is null: " + (mTransfer == null));
		}else if (mTransfer != null) {
			Log.d(TAG, "bindService Transfer is running");
			if (mTransferConnectObserver != null)
				mTransferConnectObserver.onConnected(true);
		}
	}
	
	/**
	 * Needs a prior bindTransfer call, because mTransferConnection must be set.
	 */
	public void unbindTransfer(){
		unbindService(mTransferConnection);
	}
	
	public ICallProxy getProxy(){
		return mCallProxy;
	}
	
	public ITransfer getTransfer() {
		return mTransfer;
	}
	
	public SharedPreferences getTPanPreferences(){
		return getSharedPreferences(TPAN_PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * History is marked failed first, since System.exit ends the process and no later step would
	 * run; each unbind is guarded by its flag.
	 */
	public void killMe(){
		changeHistoryStateFailed();
		if (mHasBindService)
			disconnectService();
		if (mHasBindTransfer)
			unbindTransfer();
		System.exit(-1);
	}
	
	private void clearHistory(){
		TransferDBHelper dbHelper = TransferDBHelper.Instance(this);
		dbHelper.UploadAdapter().clearUploadNow();
		dbHelper.DownloadAdapter().clearDownloadNow();
	}
	
	/**
	 * Marks upload and download records as failed through their database adapters before the
	 * process exits.
	 */
	private void changeHistoryStateFailed(){
		TransferDBHelper dbHelper = TransferDBHelper.Instance(this);
		dbHelper.UploadAdapter().changeState2Failed();
		dbHelper.DownloadAdapter().changeState2Failed();
	}
	
	private class TPanServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Log.i(TAG, "TPanServiceConnection-->onServiceConnected(): "
					+ className.toString());
			// Stub.asInterface wraps the raw binder in the ICallProxy interface; the observer is
			// told before mHasBindService is set.
			mCallProxy = ICallProxy.Stub.asInterface(service);
			if (mConnectObserver != null)
				mConnectObserver.onConnected(true);
			mHasBindService = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "TPanServiceConnection-->onServiceDisconnected(): "
					+ className.toString());
			// The ServiceConnection is kept, so with BIND_AUTO_CREATE the system reconnects it and
			// calls onServiceConnected again if the service comes back.
			mCallProxy = null;
			mHasBindService = false;
		}
		
	}
	
	private class TransferConnection  implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "TransferConnection-->onServiceConnected(): "
					+ className.toString());
			// Stub.asInterface wraps the raw binder in the ITransfer interface; the observer is
			// told before mHasBindTransfer is set.
			mTransfer = ITransfer.Stub.asInterface(service);
			if (mTransferConnectObserver != null)
				mTransferConnectObserver.onConnected(true);
			mHasBindTransfer = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "TransferConnection-->onServiceDisconnected(): "
					+ className.toString());
			mTransfer = null;
			mHasBindTransfer = false;
		}
		
	}
	
	/**
	 * Returns false if the proxy or either folder is still null; the folders only exist once
	 * setCacheFolder and setStorageFolder have been called.
	 */
	public Boolean isReady(){
		Log.d(TAG, "iService is null: " + (mCallProxy == null) + "; mStorageDir is null: " + (mStorageDir == null) + "; mCacheDir is null: " + (mCacheDir == null));
		if (mCallProxy == null || mStorageDir == null || mCacheDir == null)
			return false;
		return true;
	}
	
}
