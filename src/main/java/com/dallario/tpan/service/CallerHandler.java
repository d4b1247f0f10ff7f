/*
 * Routes each request message to the caller registered under the sender id stored in the message's
 * data bundle, choosing the operation from msg.what and passing that same bundle along. A sender
 * must be registered through putCaller before its messages do anything; messages from an unknown
 * sender are ignored.
 */
package com.dallario.tpan.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dallario.tpan.serviceimpl.CallerImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches incoming request messages to the caller registered under the
 * message's sender id.
 */
public class CallerHandler extends Handler {
	private static final String TAG = "TpanServ.CallerHandler";

	/**
	 * Holds callers supplied through putCaller, keyed by sender id; it creates none itself.
	 */
	private Map<String, ICaller> mCallerFactory;
	
	public CallerHandler() {
		mCallerFactory = new HashMap<String, ICaller>();
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.peekData();
		String call_id = data.getString(TpanService.MSG.SENDER);
		// Every registered caller must be a CallerImpl, since the do operations are invoked on
		// that type.
		CallerImpl caller = (CallerImpl) mCallerFactory.get(call_id);
		if (caller != null)
			switch (msg.what) {
			// login
			case TpanService.MSG.MSG_ID_LOGIN:
				caller.doLogin(data);
				break;
			// logout
			case TpanService.MSG.MSG_ID_LOGOUT:
				caller.doLogout(data);
				break;
			// relogin
			case TpanService.MSG.MSG_ID_RELOGIN:
				caller.doReLogin(data);
				break;
			// register
			case TpanService.MSG.MSG_ID_REGISTER:
				caller.doRegister(data);
				break;
			// list
			case TpanService.MSG.MSG_ID_LIST_FILE:
				caller.doList(data);
				break;
			// download
			case TpanService.MSG.MSG_ID_DOWNLOAD_FILE:
				caller.doDownload(data);
				break;
			// download thumbnails
			case TpanService.MSG.MSG_ID_DOWNLOAD_THUMBS:
				caller.doDownloadThumbs(data);
				break;
			// upload
			case TpanService.MSG.MSG_ID_UPLOAD_FILE:
				caller.doUpload(data);
				break;
			// delete
			case TpanService.MSG.MSG_ID_DELETE_FILE:
				caller.doDelete(data);
				break;
			// get space
			case TpanService.MSG.MSG_ID_GETSPACE:
				caller.doGetSpace(data);
				break;
			// mkdir
			case TpanService.MSG.MSG_ID_MKDIR:
				caller.doMkDir(data);
				break;
			// scan for new images
			case TpanService.MSG.MSG_ID_SCAN_NEW_IMAGE:
				caller.doScanNewImage();
				break;
			default:
				// Unknown message codes go to the base Handler, whose default handleMessage does
				// nothing.
				super.handleMessage(msg);
			}
	}
	
	public void putCaller(String id, ICaller caller){
		// First registration wins: a second put with the same id keeps the earlier caller.
		if (!mCallerFactory.containsKey(id))
			mCallerFactory.put(id, caller);
	}
	
	public ICaller removeCaller(String id) {
		// Returns the removed caller, or null when the id was not registered.
		return mCallerFactory.containsKey(id) ? mCallerFactory.remove(id) : null;
	}
}
