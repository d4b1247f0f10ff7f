/*
 * Wraps the AppAction server requests for listing a folder, querying space, deleting and creating
 * folders, and reports each result both as a return value and through the ICallBackForLogic given
 * at construction. Every method follows one pattern: it sends the request, takes any nonzero error
 * code from the response, turns a BadRequestException into its own error code and any other
 * exception into -1, then calls the matching callback once before returning the same code. Zero
 * means success.
 */
package com.dallario.tpan.logic;

import android.content.Context;
import android.util.Log;

import com.dallario.tpan.action.AppAction;
import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.model.protos.Appsvr;

import java.util.Date;

public class AppManager {

	// ===========================================================
	// Constants
	// ===========================================================
	private static final String TAG = "TpanServ.AppManager";

	// ===========================================================
	// Fields
	// ===========================================================
	private ICallBackForLogic m_Callback; // 回调接口
	private AppAction m_AppAction; // 执行command类
	
	// ===========================================================
	// Constructors
	// ===========================================================
	public AppManager(Context context,ICallBackForLogic callback) {
		
		m_Callback = callback;
		m_AppAction = new AppAction();
		
	}

	// ====================================================
	// 以回调方式与外部交互
	// ====================================================

	public int getList(String session_id, String folder_id,int cached) {
		int retCode = 0;
		Appsvr.ListResponse response = null;
		try {
			// The list request is always sent with start index -1; only the session, folder and
			// cached flag vary between calls.
			long start_index = -1;
			response = m_AppAction.list(session_id, folder_id, start_index,cached);
			//通过respone中的errorcode判断是否成功
			int resCode = response.getError().getCode();
			if (resCode != 0) {
				retCode = resCode;
			} 
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(),bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		// The callback fires on failure too; response is null when the request threw, or non-null
		// but carrying the nonzero code.
		m_Callback.onList(retCode, response);
		return retCode;
	}

	public int getspace(String session_id) {
		int retCode = 0;
		Appsvr.GetSpaceResponse response = null;
		try {
			response = m_AppAction.getspace(session_id);
			//通过respone中的errorcode判断是否成功			
			int resCode = response.getError().getCode();
			if (resCode != 0) {
				retCode = resCode;
			} 
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(),bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		m_Callback.onGetSpace(retCode, response);
		return retCode;
	}
	
	public int delete(int request_code,String session_id, String file_id,int option) {
		int retCode = 0;
		try {
			// The delete response itself is dropped; only its code reaches the callback, paired
			// with file_id and request_code so the caller can match the result to its request.
			int errorCode = m_AppAction.delete(session_id, file_id,option).getError().getCode();
			if(errorCode != 0) {
				retCode = errorCode;
			}
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(),bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		m_Callback.onDelete(retCode, file_id, request_code);
		return retCode;
	}
	
	public int mkdir(String session_id, String parent_id, String folder_name) {
		int retCode = 0;
		Appsvr.MkDirResponse response = null;
		try {
			// The creation time sent is the device clock in milliseconds since the epoch.
			Date creatime = new Date();
			response = m_AppAction.mkdir(session_id, parent_id, folder_name, creatime.getTime());
			int errorCode = response.getError().getCode();
			if(errorCode != 0) {
				retCode = errorCode;
			}
		} catch (BadRequestException bre) {
			Log.e(TAG, bre.getMessage(),bre);
			retCode = bre.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(),e);
			retCode = -1;
		}
		// The mkdir result is handed over as serialized protobuf bytes, or null when the request
		// threw before a response arrived.
		m_Callback.onMkDir(retCode, response == null ? null : response.toByteArray());
		return retCode;
	}
}
