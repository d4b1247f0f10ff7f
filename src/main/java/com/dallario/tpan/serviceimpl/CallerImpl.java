/*
 * Serves the ICaller binder interface and routes each client request either through the service's
 * Handler or straight to a manager. Posting calls such as login, list, upload_file or delete read
 * the current session from the hosting TpanService, pack their arguments into a Bundle tagged with
 * this caller's id under TpanService.MSG.SENDER, and post a TpanService.MSG message; the do*
 * methods read back exactly those keys and pass them to LoginManager, AppManager, FudManager or
 * ScanPicManager. Synchronous calls and cancels skip the Handler and call FudManager on the binder
 * thread. Managers are created lazily and share one callback bridge.
 */
package com.dallario.tpan.serviceimpl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dallario.tpan.db.adapter.NewImagesAdapter;
import com.dallario.tpan.logic.AppManager;
import com.dallario.tpan.logic.FudManager;
import com.dallario.tpan.logic.ICallBackForLogic;
import com.dallario.tpan.logic.LoginManager;
import com.dallario.tpan.logic.ScanPicManager;
import com.dallario.tpan.logic.TaskManager;
import com.dallario.tpan.service.CallBackBridge;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.service.TpanService;

import java.util.HashMap;
import java.util.Map;

public class CallerImpl extends ICaller.Stub {

	private static final String TAG = "TpanServ.CallerImpl";
	/**
	 * Identifies this caller in every posted message; it stays null with the two-argument
	 * constructor until setId is called.
	 */
	private String mId;
	private Handler mHandler;
	private Context mContext;
	private LoginManager mLoginMgr;
	private AppManager mAppMgr;
	private ScanPicManager mScanPicMgr;
	private FudManager mFudMgr;
	private TaskManager mTaskMgr;
	/**
	 * Result sink handed to every manager created below except ScanPicManager; it is null with the
	 * two-argument constructor, and those managers are then built with null.
	 */
	private ICallBackForLogic mCallBack;
	
	NewImagesAdapter mNewImagesDBHelper;

	/**
	 * Most methods cast the context to TpanService, so it must be that service or those calls
	 * throw ClassCastException.
	 */
	public CallerImpl(Handler handler, Context context) {
		mHandler = handler;
		mContext = context;
	}

	public CallerImpl(String id, Handler handler, ICallBack callback, Context context) {
		this(handler, context);
		mId = id;
		// Managers receive this bridge around the client's ICallBack rather than the client
		// callback itself.
		mCallBack = new CallBackBridge(context, callback);
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getPublicCacheFolder() throws RemoteException {
		Log.d(TAG, "CallerImpl.getPublicCacheFolder()");
		// Runs on the binder thread and returns the path at once; no message is posted.
		TpanService s = (TpanService) mContext;
		return s.getPublicCacheFolder().getAbsolutePath();
	}
	
	@Override
	public String getUserCacheFolder() throws RemoteException {
		Log.d(TAG, "CallerImpl.getUserCacheFolder()");
		TpanService s = (TpanService) mContext;
		return s.getUserCacheFolder().getAbsolutePath();
	}
	
	@Override
	public String getUserStorageFolder() throws RemoteException {
		Log.d(TAG, "CallerImpl.getUserStorageFolder()");
		TpanService s = (TpanService) mContext;
		return s.getUserStorageFolder().getAbsolutePath();
	}
	
	@Override
	public void login(String email, String password) throws RemoteException{
		Log.d(TAG, "CallerImpl.login(): " + email);
		TpanService s = (TpanService) mContext;
		// The username is stored on the service at call time, before the posted login is handled;
		// the password travels only in the Bundle.
		s.setUsername(email);
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_LOGIN);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putString("email", email);
		data.putString("password", password);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void relogin(String session, String username) throws RemoteException {
		Log.d(TAG, "CallerImpl.relogin(): " + session);
		TpanService s = (TpanService) mContext;
		// Session and username are set on the service immediately, so calls made right after this
		// read the new session even before the relogin result arrives.
		s.setSessionId(session);
		s.setUsername(username);
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_RELOGIN);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putString("session", session);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	@Override
	public void logout() throws RemoteException {
		Log.d(TAG, "CallerImpl.logout()");
		TpanService s = (TpanService) mContext;
		// The username is cleared before the logout is handled, while the session is only read
		// here and left on the service.
		s.setUsername(null);
		String session_id = s.getSessionId();
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_LOGOUT);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putString("session", session_id);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void register(String username, String password, String password2)
			throws RemoteException {
		Log.d(TAG, "CallerImpl.register(): " + username);
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_REGISTER);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putString("username", username);
		data.putString("password", password);
		data.putString("password2", password2);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	@Override
	public void getspace() {
		Log.d(TAG, "CallerImpl.getspace()");
		TpanService s = (TpanService) mContext;
		// As in the other posting methods, the session is sampled now, so a message posted before
		// a relogin carries the old session when it is handled.
		String session_id = s.getSessionId();
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_GETSPACE);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putString("session", session_id);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void list(String folder_id) throws RemoteException {
        Log.d(TAG, "CallerImpl.list(): " + folder_id);
        TpanService s = (TpanService) mContext;
        String session_id = s.getSessionId();
        Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_LIST_FILE);
        Bundle data = new Bundle();
        data.putString(TpanService.MSG.SENDER, mId);
        data.putString("session", session_id);
        data.putString("folder_id", folder_id);
        // Always 0 from this entry point; doList reads it back and passes it to
        // AppManager.getList.
        data.putInt("cached", 0);
        msg.setData(data);
        msg.sendToTarget();
	}

	@Override
	public void download_file(int request_code, String parent_id,String file_id, String file_path, int thumb_type) throws RemoteException {
		Log.d(TAG, "CallerImpl.download_file(): " + file_path + "; " + thumb_type);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_DOWNLOAD_FILE);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putInt("request_code", request_code);
		data.putString("session", session_id);
		data.putString("parent_id", parent_id);
		data.putString("file_path", file_path);
		data.putString("file_id", file_id);
		data.putInt("thumb_type", thumb_type);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public int download_file_sync(int request_code, String parent_id,String file_id, String file_path, int thumb_type) throws RemoteException {
		Log.d(TAG, "CallerImpl.download_file_sync(): " + request_code + "; " + file_path);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		FudManager fudMgr = getFudMgr();
		// Runs on the client's binder thread and blocks it until FudManager returns; that return
		// code goes straight back to the client.
		int retCode = fudMgr.download_sync(request_code, session_id, parent_id, file_path, file_id, thumb_type);
		return retCode;
	}

	@Override
	public void cancel_download(int request_code) throws RemoteException {
		Log.d(TAG, "CallerImpl.cancel_download(): " + request_code);
		FudManager fudMgr = getFudMgr();
		// Calls FudManager directly instead of posting, so a cancel is not queued behind messages
		// still waiting in the Handler.
		fudMgr.cancel_download(request_code);
	}

	@Override
	public void upload_file(int request_code, String parent_id, String file_path) throws RemoteException {
		Log.d(TAG, "CallerImpl.upload_file(): " + file_path);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_UPLOAD_FILE);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putInt("request_code", request_code);
		data.putString("session", session_id);
		data.putString("parent_id", parent_id);
		data.putString("file_path", file_path);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void cancel_upload(int request_code) throws RemoteException {
		Log.d(TAG, "CallerImpl.cancel_upload(): " + request_code);
		FudManager fudMgr = getFudMgr();
		fudMgr.cancel_upload(request_code);
	}

	@Override
	public void delete(int request_code, String file_id, int option)
			throws RemoteException {
		Log.d(TAG, "CallerImpl.delete(): " + file_id);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_DELETE_FILE);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putString("session", session_id);
		data.putString("file_id", file_id);
		data.putInt("option", option);
		data.putInt("request_code",request_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void mkdir(String parent_id, String folder_name) throws RemoteException {
		Log.d(TAG, "CallerImpl.mkdir(): " + folder_name);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
        Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_MKDIR);
        Bundle data = new Bundle();
        data.putString(TpanService.MSG.SENDER, mId);
        data.putString("parent_id", parent_id);
        data.putString("folder_name", folder_name);
        data.putString("session", session_id);
        msg.setData(data);
        msg.sendToTarget();
	}
	
	@Override
	public int download_thumb_sync(String file_id, String target_path,int thumb_type)throws RemoteException {
		Log.d(TAG, "CallerImpl.download_thumb_sync():" + thumb_type + "; " + target_path);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		FudManager fudMgr = getFudMgr();
		int retCode = fudMgr.download_thumb_sync(session_id, file_id, target_path, thumb_type);
		
		return retCode;
	}

	@Override
	public void download_thumbs(int request_code, Map files_info, String target_folder, int thumb_type) throws RemoteException {
		Log.d(TAG, "CallerImpl.download_thumbs():" + request_code + "; " + target_folder + "; " + thumb_type);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_DOWNLOAD_THUMBS);
		Bundle data = new Bundle();
		data.putString(TpanService.MSG.SENDER, mId);
		data.putInt("request_code", request_code);
		data.putString("session", session_id);
		// The cast requires the Map to be a HashMap at runtime, or it throws ClassCastException;
		// putSerializable then stores it for doDownloadThumbs, which casts it back.
		data.putSerializable("file_ids", (HashMap) files_info);
		data.putString("target_folder", target_folder);
		data.putInt("thumb_type", thumb_type);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	@Override
	public int download_thumbs_sync(Map files_info, String target_folder, int thumb_type) {
		Log.d(TAG, "CallerImpl.download_thumbs_sync():" + target_folder + "; " + thumb_type);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		// Entries are treated as String keys and values without any check; a differently typed
		// entry would fail only when read.
		HashMap<String, String> _infos = (HashMap)files_info;
		FudManager fudMgr = getFudMgr();
		int retCode = fudMgr.download_thumbs_sync(session_id, _infos, target_folder, thumb_type);
		return retCode;
	}
	
	@Override
	public String getFileUriString(String parent_id,String file_id, String file_path, int thumb_type) throws RemoteException {
		Log.d(TAG, "CallerImpl.getFileUriString(): " + file_path + "; " + thumb_type);
		TpanService s = (TpanService) mContext;
		String session_id = s.getSessionId();
		FudManager fudMgr = getFudMgr();
		// Computed through FudManager on the binder thread and returned directly; no message is
		// posted.
		return fudMgr.getFileUriString(session_id, parent_id, file_id, file_path, thumb_type);
	}
	
	@Override
	public void scan_newImages() throws RemoteException {
		Log.d(TAG, "CallerImpl.scan_newImages(): ");
        // The message carries only the sender id; doScanNewImage performs the scan.
        Message msg = Message.obtain(mHandler, TpanService.MSG.MSG_ID_SCAN_NEW_IMAGE);
        Bundle data = new Bundle();
        data.putString(TpanService.MSG.SENDER, mId);
        msg.setData(data);
        msg.sendToTarget();
	}
	
	/**
	 * Handles the scan message; ScanPicManager is created with the context alone, without the
	 * callback bridge the other managers get.
	 */
	public void doScanNewImage() {
		ScanPicManager scanPicMgr = getScanPicManager();
		scanPicMgr.scanNewImages();
	}

	/**
	 * Reads the keys written by login; a missing key yields null from getString.
	 */
	public void doLogin(Bundle data) {
		String email = data.getString("email");
		String password = data.getString("password");
		LoginManager loginMgr = getLoginMgr();
		loginMgr.login(email, password);
	}
	
	public void doReLogin(Bundle data) {
		String session_id = data.getString("session");
		LoginManager loginMgr = getLoginMgr();
		loginMgr.relogin(session_id);
	}
	
	public void doLogout(Bundle data) {
		String session_id = data.getString("session");
		LoginManager loginMgr = getLoginMgr();
		loginMgr.logout(session_id);
	}

	public void doRegister(Bundle data) {
		String username = data.getString("username");
		String password = data.getString("password");
		String password2 = data.getString("password2");
		LoginManager loginMgr = getLoginMgr();
		loginMgr.register(username, password, password2);
	}

	public void doGetSpace(Bundle data) {
		String session_id = data.getString("session");
		AppManager appMgr = getAppMgr();
		appMgr.getspace(session_id);
	}
	
	public void doList(Bundle data) {
		String session_id = data.getString("session");
		String folder_id = data.getString("folder_id");
		// getInt returns 0 for an absent key, the same value list always writes.
		int cached = data.getInt("cached");
		AppManager appMgr = getAppMgr();
		appMgr.getList(session_id, folder_id, cached);
	}
	
	public void doDownload(Bundle data) {
		int request_code = data.getInt("request_code");
		String session_id = data.getString("session");
		String parent_id = data.getString("parent_id");
		String file_path = data.getString("file_path");
		String file_id = data.getString("file_id");
		int thumb_type = data.getInt("thumb_type");
		FudManager fudMgr = getFudMgr();
		fudMgr.download(request_code, session_id, parent_id, file_path, file_id, thumb_type);
	}
	
	public void doUpload(Bundle data) {
		int request_code = data.getInt("request_code");
		String session_id = data.getString("session");
		String parent_id = data.getString("parent_id");
		String file_path = data.getString("file_path");
		FudManager fudMgr = getFudMgr();
		fudMgr.upload(request_code, session_id, parent_id, file_path);
	}

	public void doDelete(Bundle data) {
		String session_id = data.getString("session");
		String file_id = data.getString("file_id");
		int option = data.getInt("option");
		int request_code = data.getInt("request_code");
		AppManager appMgr = getAppMgr();
		appMgr.delete(request_code, session_id, file_id, option);
	}
	
	public void doMkDir(Bundle data) {
	  String session_id = data.getString("session");
	  String parent_id = data.getString("parent_id");
	  String folder_name = data.getString("folder_name");
	  AppManager appMgr = getAppMgr();
	  appMgr.mkdir(session_id, parent_id, folder_name);
	}
	
	public void doDownloadThumbs(Bundle data) {
		int request_code = data.getInt("request_code");
		String session_id = data.getString("session");
		// Casts back the map stored by download_thumbs; a message built without "file_ids" gives
		// null here.
		HashMap<String, String> file_ids = (HashMap) data.getSerializable("file_ids");
		String target_folder = data.getString("target_folder");
		int thumb_type = data.getInt("thumb_type");
		FudManager fudMgr = getFudMgr();
		fudMgr.download_thumbs(request_code, session_id, file_ids, target_folder, thumb_type);
	}

	public void setId(String id) {
		mId = id;
	}

	/**
	 * Created on first use and kept for this caller's lifetime, so login, relogin, logout and
	 * register all share one LoginManager.
	 */
	private LoginManager getLoginMgr() {
		if (mLoginMgr == null) {
			mLoginMgr = new LoginManager(mContext, mCallBack);
		}
		return mLoginMgr;
	}
	
	private AppManager getAppMgr() {
		if (mAppMgr == null) {
			mAppMgr = new AppManager(mContext, mCallBack);
		}
		return mAppMgr;
	}

	/**
	 * The only synchronized getter: FudManager is reached from binder calls (sync downloads,
	 * cancels, getFileUriString), which may run concurrently, and from doDownload, doUpload and
	 * doDownloadThumbs; the lock makes all of them share a single instance.
	 */
	private synchronized FudManager getFudMgr() {
		if (mFudMgr == null) {
			mFudMgr = new FudManager(mContext, mCallBack);
		}
		return mFudMgr;
	}
	
	private TaskManager getTaskMgr() {
		if (mTaskMgr == null) {
			mTaskMgr = new TaskManager(mContext, mCallBack);
		}
		return mTaskMgr;
	}
	
	private ScanPicManager getScanPicManager() {
		if(mScanPicMgr == null) {
			mScanPicMgr = new ScanPicManager(mContext);
		}
		return mScanPicMgr;
	}
}
