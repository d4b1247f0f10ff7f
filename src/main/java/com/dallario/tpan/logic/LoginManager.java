/*
 * Runs login, relogin, logout and registration through LoginAction and reduces each outcome to one
 * integer code, which is passed to ICallBackForLogic and then returned. The code is 0 on success,
 * the server's nonzero error code, the code of a BadRequestException, or -1 for any other
 * exception. Each call blocks until the request finishes and invokes the callback before
 * returning. The device id sent with login is computed once and cached.
 */
package com.dallario.tpan.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dallario.tpan.action.LoginAction;
import com.dallario.tpan.exception.BadRequestException;
import com.dallario.tpan.model.protos.Loginsvr;
import com.dallario.tpan.util.PhoneUtil;

import org.json.JSONObject;

/**
 * 这个类包装了所有跟登录有关的功能 
 * login:登录
 * relogin：重新登录
 * logout: 退出(登出)
 * register: 注册新用户
 * 每个方法都会调用回调(ICallBackForLogic中定义)，返回精简后的数据和错误码
 */
public class LoginManager {
	/**
	 * Log tag shared by all messages from this class.
	 */
	private static final String TAG = "TpanServ.LoginManager";
	// 执行登录相关HTTP请求的Action
	private LoginAction m_LoginAction = null;

	/**
	 * Receives every result, exactly once per public call.
	 */
	private ICallBackForLogic m_Callback = null;

	/**
	 * Used to read the package version and to build the device id.
	 */
	private Context m_Context = null;
	/**
	 * Null until the first login, then reused for later logins.
	 */
	private String m_DeviceId = null;

	public LoginManager(Context context, ICallBackForLogic callback) {
		m_Context = context;
		m_Callback = callback;

		// 创建LoginAction的实例，可以把LoginAction看成是一个更底层的服务 
		m_LoginAction = new LoginAction();
	}

	// 根据用户名和口令登录,返回错误码
	public int login(String user_name, String user_passwd) {
		int code = 0;
		
		//获取当前应用的版本号
		String app_version = "unknown";
		try {
			PackageInfo pi = m_Context.getPackageManager().getPackageInfo(m_Context.getPackageName(), 0);
			// Combines name and code, e.g. versionName "1.2" and versionCode 5 give "1.2.5"; if
			// the lookup fails the value stays "unknown" and login still proceeds.
			app_version = String.format("%s.%d", pi.versionName, pi.versionCode);	
			Log.i(TAG, "Version:" + app_version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "get Version Failed", e);
		}
		
		String device_id = getDeviceId();
		Loginsvr.LoginResponse login_res = null;
		
		try {
			// 调用LoginAction进行HTTP请求，并得到解析后的response
			login_res = m_LoginAction.login(user_name, user_passwd, device_id,
					app_version);
			// A null response or missing field throws here and is caught below as -1.
			int err_code = login_res.getError().getCode();
			if (err_code != 0)
				code = err_code;
		} catch (BadRequestException e) {
			Log.e(TAG, e.getMessage(), e);
			code = e.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			code = -1;
		}

		// login_res is read only when code is 0, which means the request returned with error code
		// 0. On failure the strings are null and the status is -1.
		if (code != 0) {
			m_Callback.onLogin(code, null, null, null, -1);
		} else {
			// Always 0 at this point, because only a zero server code reaches this branch.
			code = login_res.getError().getCode();
			String session_id = login_res.getSessionId();
			String sid = login_res.getSid();
			String passport = login_res.getPassport();
			// The response status is passed on as the user status.
			m_Callback.onLogin(code, session_id, sid, passport,
					login_res.getStatus());
		}
		return code;
	}

	// 根据服务器提供的SESSION_ID,重登录,返回错误码
	public int relogin(String session_id) {
		int code = 0;
		try {
			// Same code mapping as login; the callback gets the caller's session id, not one from
			// the response.
			int err_code = m_LoginAction.relogin(session_id).getError()
					.getCode();
			if (err_code != 0)
				code = err_code;
		} catch (BadRequestException e) {
			Log.e(TAG, e.getMessage(), e);
			code = e.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			code = -1;
		}
	
		m_Callback.onRelogin(code, session_id);
		return code;
	}

	// 退出登录,返回错误码
	public int logout(String session_id) {
		int code = 0;
		try {
			int err_code = m_LoginAction.logout(session_id).getError()
					.getCode();
			if (err_code != 0)
				code = err_code;
		} catch (BadRequestException e) {
			Log.e(TAG, e.getMessage(), e);
			code = e.getErrorCode();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			code = -1;
		}
		m_Callback.onLogout(code, session_id);
		return code;
	}

	// 注册用户,返回错误码
	public int register(String user_name, String user_passwd,
			String user_confirm_passwd) {
		int code = 0;
		String err_info = "";
		// Stays null if the register request throws, so err_info keeps the exception message.
		JSONObject responseJSON = null;
		try {
			responseJSON = m_LoginAction.register(user_name, user_passwd,
					user_confirm_passwd);
			// getInt throws JSONException when "errno" is absent, which falls into the generic
			// catch as -1.
			if (responseJSON.getInt("errno") != 0)
				code = responseJSON.getInt("errno");
		} catch (BadRequestException e) {
			err_info = e.getMessage();
			code = e.getErrorCode();
			Log.e(TAG, err_info, e);
		} catch (Exception e) {
			err_info = e.getMessage();
			code = -1;
			Log.e(TAG, err_info, e);
		}
		// Any parsed response overrides the exception message with its "error" field, or an empty
		// string if that field is missing.
		if (responseJSON != null)
			err_info = responseJSON.optString("error");
		m_Callback.onRegister(code, err_info);
		return code;
	}

	/**
	 * Lazily builds the device GUID from PhoneUtil on first use.
	 */
	private String getDeviceId() {
		if (m_DeviceId == null) {
			PhoneUtil phone = new PhoneUtil(m_Context);
			m_DeviceId = phone.getDeviceGUID();
		}
		return m_DeviceId;
	}
}
