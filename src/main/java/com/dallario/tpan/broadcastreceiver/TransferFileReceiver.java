/*
 * Turns transfer broadcasts into calls on the ITransfer held by the application object. Each
 * action reads its arguments from a nested bundle under "tpan.intent.extra.bundle" and passes them
 * to the matching download, upload, cancel or retry method. Any exception from that call is logged
 * rather than rethrown. Upload actions call the service once per source path, and only the plain
 * upload branch reports a task count back through the broadcast result.
 */
package com.dallario.tpan.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.service.ITransfer;

import java.io.File;
import java.util.ArrayList;

public class TransferFileReceiver extends BroadcastReceiver {
	private static final String TAG = "TpanApp.TransformFileReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context must be a TpanApplication, or this cast fails.
		TpanApplication app = (TpanApplication)context.getApplicationContext();
		ITransfer transfer = app.getTransfer();

		String action = intent.getAction();
		if ("tpan.intent.action.DOWNLOAD_FILES".equals(action)) {
			// The nested bundle and its extras are read before the try block, so only exceptions
			// thrown by the transfer call itself are caught and logged.
			Bundle extra = intent.getBundleExtra("tpan.intent.extra.bundle");
			String file_id = extra.getString("tpan.intent.extra.file_id");
			String parent_id = extra.getString("tpan.intent.extra.parent_id");
			String target_path = extra.getString("tpan.intent.extra.target_path");
			// Missing type and size extras fall back to 0 instead of failing.
			int file_type = extra.getInt("tpan.intent.extra.file_type",0);
			long file_size = extra.getLong("tpan.intent.extra.file_size",0l);

			Log.i(TAG, "Receive Download Broadcast: "+file_id+" : "+parent_id+" : "+target_path+" : "+file_type);
			try {
				transfer.download_file(parent_id, file_id, target_path, file_size,file_type);
			}
			catch (RemoteException re) {
				Log.w(TAG, "download_file RemoteException", re);
			}
			catch (Exception e) {
				Log.w(TAG, "download_file Exception", e);

			}
		}
		else if ("tpan.intent.action.UPLOAD_FILES".equals(action)) {
			Bundle extra = intent.getBundleExtra("tpan.intent.extra.bundle");
			String parent_id = extra.getString("tpan.intent.extra.parent_id");
			// Each source path becomes its own upload call with the same parent_id.
			ArrayList<String> src_paths = extra.getStringArrayList("tpan.intent.extra.paths");
			Log.i(TAG, "Receive Upload Broadcast: "+src_paths.size());
			for (String file_path : src_paths) {
				try {
					// File.length() returns 0 for a path that does not exist, so such a path is
					// still passed on with size 0.
					long file_size = new File(file_path).length();
					transfer.upload_file(parent_id,file_path,file_size);
				}
				catch (RemoteException re) {
					Log.w(TAG, "upload_file RemoteException", re);
				}
				catch (Exception e) {
					Log.w(TAG, "upload_file Exception", e);
				}
			}
			// The count is the number of paths received, not the number accepted: three paths with
			// one call throwing still report 3. The result extras reach the sender only when the
			// broadcast was sent as an ordered broadcast.
			Bundle result = new Bundle();
			result.putInt("tpan.intent.extra.task_count", src_paths.size());
			setResultExtras(result);
		}
		else if ("tpan.intent.action.CANCEL_DOWNLOAD".equals(action)) {
			Bundle extra = intent.getBundleExtra("tpan.intent.extra.bundle");
			// An absent request code reads as 0, which is then passed to cancel_download
			// unchanged.
			int request_code = extra.getInt("tpan.intent.extra.request_code");
			try {
				transfer.cancel_download(request_code);
				
			}
			catch (RemoteException re) {
				Log.w(TAG, "cancel_download RemoteException", re);
			}
			catch (Exception e) {
				Log.w(TAG, "cancel_download Exception", e);
			}
		}
		else if ("tpan.intent.action.CANCEL_UPLOAD".equals(action)) {
			Bundle extra = intent.getBundleExtra("tpan.intent.extra.bundle");
			int request_code = extra.getInt("tpan.intent.extra.request_code");
			try {
				transfer.cancel_upload(request_code);
			}
			catch (RemoteException re) {
				Log.w(TAG, "cancel_upload RemoteException", re);
			}
			catch (Exception e) {
				Log.w(TAG, "cancel_upload Exception", e);
			}
		}
		else if ("tpan.intent.action.RE_DOWNLOAD_FILES".equals(action)) {
			Bundle extra = intent.getBundleExtra("tpan.intent.extra.bundle");
			// Takes the same fields as a fresh download plus row_id, which is passed first to
			// re_download_file.
			int row_id = extra.getInt("tpan.intent.extra.row_id");
			String file_id = extra.getString("tpan.intent.extra.file_id");
			String parent_id = extra.getString("tpan.intent.extra.parent_id");
			String target_path = extra.getString("tpan.intent.extra.target_path");
			int file_type = extra.getInt("tpan.intent.extra.file_type",0);
			long file_size = extra.getLong("tpan.intent.extra.file_size",0l);

			Log.i(TAG, "Receive reDownload Broadcast: "+file_id+" : "+parent_id+" : "+target_path+" : "+file_type);
			try {
				transfer.re_download_file(row_id,parent_id, file_id, target_path, file_size,file_type);
			}
			catch (RemoteException re) {
				Log.w(TAG, "download_file RemoteException", re);
			}
			catch (Exception e) {
				Log.w(TAG, "download_file Exception", e);

			}
		}
		else if ("tpan.intent.action.RE_UPLOAD_FILES".equals(action)) {
			Bundle extra = intent.getBundleExtra("tpan.intent.extra.bundle");
			int row_id = extra.getInt("tpan.intent.extra.row_id");
			String parent_id = extra.getString("tpan.intent.extra.parent_id");
			ArrayList<String> src_paths = extra.getStringArrayList("tpan.intent.extra.paths");
			Log.i(TAG, "Receive Upload Broadcast: "+src_paths.size());
			// Every path in the list is sent with the same row_id; unlike the plain upload branch,
			// no task count is returned.
			for (String file_path : src_paths) {
				try {
					long file_size = new File(file_path).length();
					transfer.re_upload_file(row_id,parent_id,file_path,file_size);
				}
				catch (RemoteException re) {
					Log.w(TAG, "upload_file RemoteException", re);
				}
				catch (Exception e) {
					Log.w(TAG, "upload_file Exception", e);
				}
			}			
		}
		else {
			// Unrecognised actions are only logged.
			Log.i(TAG, action);
		}
	}

}
