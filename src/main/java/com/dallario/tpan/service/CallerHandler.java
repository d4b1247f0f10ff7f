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
	 * Maps a sender id to its caller. Every value is cast to CallerImpl on dispatch.
	 */
	private Map<String, ICaller> mCallerFactory;
	
	public CallerHandler() {
		mCallerFactory = new HashMap<String, ICaller>();
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message must carry a Bundle with "sender_id". peekData returns null instead of
		// creating an empty Bundle.
		Bundle data = msg.peekData();
		String call_id = data.getString("sender_id");
		CallerImpl caller = (CallerImpl) mCallerFactory.get(call_id);
		// Messages from an unregistered sender are dropped without reaching super.handleMessage.
		if (caller != null)
			switch (msg.what) {
			// login
			case 4097:
				caller.doLogin(data);
				break;
			// logout
			case 4098:
				caller.doLogout(data);
				break;
			// relogin
			case 4108:
				caller.doReLogin(data);
				break;
			// register
			case 4099:
				caller.doRegister(data);
				break;
			// list
			case 4100:
				caller.doList(data);
				break;
			// download
			case 4101:
				caller.doDownload(data);
				break;
			// download thumbnails
			case 4105:
				caller.doDownloadThumbs(data);
				break;
			// upload
			case 4102:
				caller.doUpload(data);
				break;
			// delete
			case 4103:
				caller.doDelete(data);
				break;
			// get space
			case 4107:
				caller.doGetSpace(data);
				break;
			// mkdir
			case 4104:
				caller.doMkDir(data);
				break;
			// scan for new images
			case 4111:
				caller.doScanNewImage();
				break;
			default:
				super.handleMessage(msg);
			}
	}
	
	/**
	 * The first registration for an id wins; a later caller with the same id is ignored, not
	 * replaced.
	 */
	public void putCaller(String id, ICaller caller){
		if (!mCallerFactory.containsKey(id))
			mCallerFactory.put(id, caller);
	}
	
	/**
	 * Returns null when the id was never registered.
	 */
	public ICaller removeCaller(String id) {
		return mCallerFactory.containsKey(id) ? mCallerFactory.remove(id) : null;
	}
}
