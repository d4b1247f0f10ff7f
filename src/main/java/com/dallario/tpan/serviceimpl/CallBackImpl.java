/*
 * Receives service results as an ICallBack binder stub and turns each callback into an
 * android.os.Message for the Handler given at construction. Each method obtains a Message tagged
 * with one CBMSG id, copies its arguments into a Bundle under fixed string keys, and posts it with
 * sendToTarget, so the result moves off the binder thread onto the handler's looper thread. The
 * only logic beyond copying is in onLogin, which folds the return code and user status into one
 * error code, and in onRegister, which fills in a default message for known failure codes.
 * Receivers must read back the same keys written here.
 */
package com.dallario.tpan.serviceimpl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.dallario.tpan.service.ICallBack;

public class CallBackImpl extends ICallBack.Stub {
	
	/**
	 * Message ids posted to the handler, all between 0x2001 and 0x2012 and below MSG_MAX_ID at
	 * 0x3000. They are not declared in numeric order (MSG_ID_REFRESH is 0x2012 yet sits before
	 * 0x200E), so a new id must be checked against the whole list to avoid a clash.
	 */
	public static class CBMSG {
		public static final int MSG_MAX_ID      = 0x3000;
		
		public static final int MSG_ID_LOGIN_FINISH         = 0x2001; // 请求登陆        -> 登陆结果
		public static final int MSG_ID_LOGOUT_FINISH        = 0x2002; // 请求登出        -> 成功登出
		public static final int MSG_ID_REGISTER_FINISHED    = 0x2003; // 请求注册        -> 注册结果
		public static final int MSG_ID_LIST_FINISH          = 0x2004; // 请求目录列表    -> 列表内容
		public static final int MSG_ID_DOWNLOAD_FINISH      = 0x2005; // 请求下载文件    -> 下载结果
		public static final int MSG_ID_DOWNLOAD_PROGRESS    = 0x2006; // 请求下载文件    -> 下载过程中的进度更新
		public static final int MSG_ID_UPLOAD_FINISH        = 0x2007; // 请求上传文件    -> 上传结果
		public static final int MSG_ID_UPLOAD_PROGRESS      = 0x2008; // 请求上传文件    -> 上传过程中的进度更新
		public static final int MSG_ID_DELETE_FINISH        = 0x2009; // 请求删除文件/文夹 -> 删除结果
		public static final int MSG_ID_MKDIR_FINISH         = 0x200A; // 请求创建文件夹   -> 创建结果
		public static final int MSG_ID_DOWNLOAD_THUMBS_FINISH = 0x200B; // 请求下载缩略图   -> 下载结果
		public static final int MSG_ID_TASK_COMPLETED         = 0x200C;
		public static final int MSG_ID_GETSPACE_FINISH         = 0x200D;
		public static final int MSG_ID_REFRESH         = 0x2012;
		public static final int MSG_ID_RELOGIN_FINISH         = 0x200E;
		public static final int MSG_ID_DOWNLOAD_START      = 0x200F; // 请求下载文件    -> 下载开始
		public static final int MSG_ID_UPLOAD_START        = 0x2010; // 请求上传文件    -> 上传开始
		public static final int MSG_ID_DOWNLOAD_THUMBS_PROGRESS = 0x2011;
		
	}
	
	/**
	 * Target of every message built below; it must be non-null, because each callback delivers
	 * through it with sendToTarget.
	 */
	private Handler mHandler;
	public CallBackImpl(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void onLogin(int ret_code, String session_id, String sid, String passport, int userStatus) throws RemoteException {
		// Worked cases: ret_code 5 gives 5 whatever the status; ret_code 0 with status 10 gives
		// -3; ret_code 0 with status 25 stays 0. The session, sid and passport are sent in every
		// case, so receivers must check error_code before using them.
		int error_code = 0;
		// a user status below 20 is reported as an account error (-3)
		if(ret_code != 0 || (userStatus < 20))
			if(ret_code != 0)
				error_code = ret_code;
			else
				error_code = -3;
			
		
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_LOGIN_FINISH);
		Bundle data = new Bundle();
		data.putInt("error_code", error_code);
		data.putString("session", session_id);
		data.putString("sid", sid);
		data.putString("passport", passport);
		msg.setData(data);
		msg.sendToTarget();
		
	}
	
	@Override
	public void onReLogin(int ret_code) throws RemoteException{
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_RELOGIN_FINISH);
		Bundle data = new Bundle();
		data.putInt("error_code", ret_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onLogout(boolean bLogoutSuccess) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_LOGOUT_FINISH);
		Bundle data = new Bundle();
		data.putBoolean("logout_success", bLogoutSuccess);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onRegister(int ret_code, String message) throws RemoteException {
		// A default text is filled in only when the call failed and the service sent no message,
		// so a non-empty message from the service is kept. A code not in this list, such as -5,
		// leaves message as it arrived, possibly null or empty.
		if (ret_code != 0
				&& (message == null || message.length() == 0)) {
			if (ret_code == -3) {
				message = "帐号已存在";
			} else if (ret_code == -6) {
				message = "手机号不存在或格式错误";
			} else if (ret_code == -7) {
				message = "密码格式错误";
			} else if (ret_code == -8) {
				message = "两次密码不相同";
			} else if (ret_code == -9) {
				message = "短信发送失败";
			} else if (ret_code == -10) {
				message = "当天发送次数超出了限制";
			} else if (ret_code == -11) {
				message = "系统错误，请重试(生成手机验证码多次重复)";
			} else if (ret_code == -12) {
				message = "已关闭注册";
			} else if (ret_code == -32) {
				message = "帐号长度错误";
			} else if (ret_code == -33) {
				message = "帐号包含非法关键字，禁止注册";
			}
		}
		// error_code is passed through unchanged; only the message text may have been replaced
		// above.
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_REGISTER_FINISHED);
		Bundle data = new Bundle();
		data.putInt("error_code", ret_code);
		data.putString("message", message);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onList(byte[] data) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_LIST_FINISH);
		Bundle bundle = new Bundle();
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void onGetSpace(int error_code, byte[] data) {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_GETSPACE_FINISH); 
		Bundle bundle = new Bundle();
		bundle.putInt("error_code", error_code);
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onDownload(int ret_code, String file_path, int request_code,int thumb_type)
			throws RemoteException {
		// The request code goes under "task_id" here and in the progress, start and upload
		// messages, while onDelete and onDownloadThumbsFinish put it under "request_code", so a
		// receiver must choose the key by message id.
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_DOWNLOAD_FINISH); 
		Bundle data = new Bundle();
		data.putInt("error_code", ret_code);
		data.putString("path", file_path);
		data.putInt("task_id", request_code);
		data.putInt("thumb_type", thumb_type);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onDownloadProgress(long block_size, long download_size,
			long total_size, int request_code,int thumb_type) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_DOWNLOAD_PROGRESS); 
		Bundle data = new Bundle();
		// The three sizes are copied as longs without any check; nothing here guards against a
		// total_size of zero.
		data.putLong("block_size", block_size);
		data.putLong("download_size", download_size);
		data.putLong("total_size", total_size);
		data.putInt("task_id", request_code);
		data.putInt("thumb_type", thumb_type);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onDownloadStart(int  request_code) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_DOWNLOAD_START);
		Bundle data = new Bundle();
		data.putInt("task_id", request_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onUpload(int ret_code, byte[] data, int request_code) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_UPLOAD_FINISH); 
		Bundle bundle = new Bundle();
		bundle.putInt("error_code", ret_code);
		bundle.putInt("task_id", request_code);
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void onUploadProgress(long block_size, long uploaded_size, long total_size, int request_code) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_UPLOAD_PROGRESS); 
		Bundle data = new Bundle();
		// Same layout as the download progress message, except the running total is under
		// "uploaded_size" and no thumb_type is sent.
		data.putLong("block_size", block_size);
		data.putLong("uploaded_size", uploaded_size);
		data.putLong("total_size", total_size);
		data.putInt("task_id", request_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onUploadStart(int request_code) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_UPLOAD_START);
		Bundle data = new Bundle();
		data.putInt("task_id", request_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onDelete(int ret_code, String file_id,int request_code) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_DELETE_FINISH);
		Bundle data = new Bundle();
		data.putInt("error_code", ret_code);
		data.putString("file_id", file_id);
		data.putInt("request_code", request_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onMkDir(int ret_code, byte[] data) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_MKDIR_FINISH);
		Bundle bundle = new Bundle();
		bundle.putInt("error_code", ret_code);
		bundle.putByteArray("data", data);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void onDownloadThumbsProgress() throws RemoteException {
		// No Bundle is attached, so msg.what is the only information the receiver gets.
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_DOWNLOAD_THUMBS_PROGRESS);
		msg.sendToTarget();
	}
	
	@Override
	public void onDownloadThumbsFinish(int result, int request_code) throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_DOWNLOAD_THUMBS_FINISH);
		Bundle data = new Bundle();
		data.putInt("error_code", result);
		data.putInt("request_code", request_code);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void onCompleteTask(int result, int task_id)
			throws RemoteException {
		Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_TASK_COMPLETED);
		Bundle data = new Bundle();
		data.putInt("error_code", result);
		// The task id is stored under the key "taks_id", which a receiver must use exactly as
		// written.
		data.putInt("taks_id", task_id);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	
}
