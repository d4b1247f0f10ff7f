/*
 * Translates each logic-layer event into a call on one remote ICallBack, converting values to
 * forms the remote interface accepts: protobuf responses become serialized byte arrays, a File
 * becomes its absolute path string, and the logout result code becomes a boolean. Login, relogin
 * and logout first update the session id and username in the owning TpanService, and only then
 * notify the remote side. Every forward is wrapped so that a RemoteException or any other
 * exception is logged and swallowed, never thrown back into the logic layer.
 */
package com.dallario.tpan.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.dallario.tpan.logic.ICallBackForLogic;
import com.dallario.tpan.model.protos.Appsvr;

import java.io.File;

/**
 * Forwards logic-layer callbacks to the remote {@link ICallBack}, keeping the
 * service's session state in sync on login, relogin and logout.
 */
public class CallBackBridge implements ICallBackForLogic {
	private static final String TAG = "TpanServ.CallBackBridge";
	
	/**
	 * Must be the TpanService that owns this bridge, because the login, relogin and logout
	 * handlers cast it to that type to change its session state.
	 */
	private Context mContext;
	/**
	 * The single remote listener that receives every forwarded event; it is set once in the
	 * constructor and never replaced.
	 */
	private ICallBack mCallBack;
	
	public CallBackBridge(Context context, ICallBack callback) {
		mContext = context;
		mCallBack = callback;
	}
	
	@Override
	public void onLogin(int result, String sessionId, String sid, String passport, int user_status) {
		Log.i(TAG, "Login Result: " + result + "; Status: " + user_status);
		TpanService s = ((TpanService)mContext);
		// Zero means success and the new session id is stored. Any other code, for example 3,
		// clears both the session id and the username, so the service no longer holds a login.
		if (result == 0) {
			s.setSessionId(sessionId);
		} else {
			s.setSessionId(null);
			s.setUsername(null);
		}
		try {
			// This runs after the state update, so a client reacting to the callback already finds
			// the new session in the service.
			mCallBack.onLogin(result, sessionId, sid, passport, user_status);
		} catch (RemoteException re) {
			Log.e(TAG, "onLogin in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onLogin in Service Exception", e);
		}
	}

	@Override
	public void onRelogin(int result, String sessionId) {
		Log.i(TAG, "Relogin Result: " + result + "; Session: " + sessionId);
		TpanService s = ((TpanService)mContext);
		if (result == 0) {
			s.setSessionId(sessionId);
		} else {
			s.setSessionId(null);
			s.setUsername(null);
		}
		try {
			// Unlike onLogin, only the result code crosses to the remote side; the new session id
			// stays inside the service.
			mCallBack.onReLogin(result);
		} catch (RemoteException re) {
			Log.e(TAG, "onRelogin in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onRelogin in Service Exception", e);
		}
	}

	@Override
	public void onLogout(int result, String message) {
		Log.i(TAG, "Logout Result: " + result);
		TpanService s = ((TpanService)mContext);
		// A failed logout, meaning any non-zero code, leaves the current session id and username
		// untouched.
		if (result == 0) {
			s.setSessionId(null);
			s.setUsername(null);
		}
		try {
			// The remote method takes a boolean, so result 0 becomes true and any failure code
			// becomes false.
			mCallBack.onLogout(result == 0);
		} catch (RemoteException re) {
			Log.e(TAG, "onLogout in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onLogout in Service Exception", e);
		}
	}

	@Override
	public void onRegister(int result, String message) {
		Log.i(TAG, "Register Result: " + result + "--> " + message);
		try {
			mCallBack.onRegister(result, message);
		} catch (RemoteException re) {
			Log.e(TAG, "onRegister in service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onRegister in Service Exception", e);
		}
	}

	@Override
	public void onList(int result, Appsvr.ListResponse response) {
		Log.i(TAG, "List Result: " + result);
		// The result code is only logged here; the remote onList receives just the payload. A null
		// response is still forwarded as null so the remote side gets a reply; otherwise the
		// protobuf message is serialized to bytes for transport.
		if (response != null) {
			try {
				mCallBack.onList(response.toByteArray());
			} catch (RemoteException re) {
				Log.e(TAG, "onList in Service RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "onList in Service Exception", e);
			}
		} else {
			try {
				mCallBack.onList(null);
			} catch (RemoteException re) {
				Log.e(TAG, "onList in Service RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "onList in Service Exception", e);
			}
		}
	}

	@Override
	public void onGetSpace(int result, Appsvr.GetSpaceResponse response) {
		Log.i(TAG, "GetSpace Result: " + result);
		// Same null handling as onList, except that the result code is forwarded alongside the
		// serialized bytes.
		if (response != null) {
			try {
				mCallBack.onGetSpace(result, response.toByteArray());
			} catch (RemoteException re) {
				Log.e(TAG, "onGetSpace in Service RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "onGetSpace in Service Exception", e);
			}
		} else {
			try {
				mCallBack.onGetSpace(result, null);
			} catch (RemoteException re) {
				Log.e(TAG, "onGetSpace in Service RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "onGetSpace in Service Exception", e);
			}
		}
	}

	@Override
	public void onDownload(int result, File target_file, int request_code, int download_type) {
		Log.i(TAG, "Download result:" + result + "; to:" + target_file);
		// The File object itself is not sent across. Its absolute path string is passed instead,
		// or null when the logic layer supplied no target file.
		if (target_file == null) {
			try {
				mCallBack.onDownload(result, null, request_code, download_type);
			} catch (RemoteException re) {
				Log.e(TAG, "onDownload in Service RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "onDownload in Service Exception", e);
			}
		} else {
			try {
				mCallBack.onDownload(result, target_file.getAbsolutePath(), request_code, download_type);
			} catch (RemoteException re) {
				Log.e(TAG, "onDownload in Service RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "onDownload in Service Exception", e);
			}
		}
	}
	
	@Override
	public void onDownloadStart(int request_code) {
		Log.i(TAG, "onDownloadStart: " + request_code);
		try {
			// request_code is passed through unchanged in the start, progress and result forwards,
			// so the remote side receives the same code for each stage of one transfer.
			mCallBack.onDownloadStart(request_code);
		} catch (RemoteException re) {
			Log.e(TAG, "onDownloadStart in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onDownloadStart in Service Exception", e);
		}
	}

	@Override
	public void download_progress(long block_size, long download_size, long total_size, int request_code, int download_type) {
		// Unlike the other forwards, progress events write no info log; only failures to reach the
		// remote side are logged.
		try {
			mCallBack.onDownloadProgress(block_size, download_size, total_size, request_code, download_type);
		} catch (RemoteException re) {
			Log.e(TAG, "download_progress in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "download_progress in Service Exception", e);
		}
	}

	@Override
	public void onUpload(int result, byte[] data, int request_code) {
		Log.i(TAG, "Upload Result: " + result);
		try {
			mCallBack.onUpload(result, data, request_code);
		} catch (RemoteException re) {
			Log.e(TAG, "onUpload in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onUpload in Service Exception", e);
		}
	}
	
	@Override
	public void onUploadStart(int request_code) {
		Log.i(TAG, "onUploadStart: " + request_code);
		try {
			mCallBack.onUploadStart(request_code);
		} catch (RemoteException re) {
			Log.e(TAG, "onUploadStart in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onUploadStart in Service Exception", e);
		}
	}

	@Override
	public void upload_progress(long block_size, long uploaded_size, long total_size, int request_code) {
		try {
			mCallBack.onUploadProgress(block_size, uploaded_size, total_size, request_code);
		} catch (RemoteException re) {
			Log.e(TAG, "upload_progress in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "upload_progress in Service Exception", e);
		}
	}

	@Override
	public void onDelete(int result, String file_id, int request_code) {
		Log.i(TAG, "onDelete Result: " + result);
		try {
			mCallBack.onDelete(result, file_id, request_code);
		} catch (RemoteException re) {
			Log.e(TAG, "onDelete in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onDelete in Service Exception", e);
		}
	}

	@Override
	public void onMkDir(int result, byte[] data) {
		Log.i(TAG, "on MkDir Result: " + result);
		try {
			mCallBack.onMkDir(result, data);
		} catch (RemoteException re) {
			Log.e(TAG, "onMkDir in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onMkDir in Service Exception", e);
		}
	}

	@Override
	public void download_thumbs_progress() {
		Log.i(TAG, "on download_thumbs_progress");
		try {
			mCallBack.onDownloadThumbsProgress();
		} catch (RemoteException re) {
			Log.e(TAG, "onDownloadThumbsProgress in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onDownloadThumbsProgress in Service Exception", e);
		}
	}

	@Override
	public void onDownloadThumbsFinish(int failed_count, int request_code) {
		Log.i(TAG, "on DownloadThumbsFinish Result: " + failed_count);
		try {
			mCallBack.onDownloadThumbsFinish(failed_count, request_code);
		} catch (RemoteException re) {
			Log.e(TAG, "onDownloadThumbsFinish in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onDownloadThumbsFinish in Service Exception", e);
		}
	}

	@Override
	public void onCompleteTask(int resultCode, int taskId) {
		Log.i(TAG, "on CompleteTask Result: " + resultCode + " in Task: " + taskId);
		try {
			mCallBack.onCompleteTask(resultCode, taskId);
		} catch (RemoteException re) {
			Log.e(TAG, "onCompleteTask in Service RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "onCompleteTask in Service Exception", e);
		}
	}
}
