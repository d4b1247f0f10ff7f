/*
 * Runs the app's entry screen: it connects to the remote service through the application object,
 * registers a caller whose callbacks arrive on MyHandler, runs an update check, then either logs
 * in automatically from saved preferences or shows the username and password form. Setup starts in
 * initData. If no proxy exists yet, onConnected later registers the caller and starts the update
 * check, and the update result decides whether auto login runs. Login and relogin results come
 * back as handler messages that save credentials, the session and the last-login time, then open
 * MasterActivity, or re-enable the form and show the failure dialog.
 */
package com.dallario.tpan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.service.ITransfer;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.ui.ctrl.CheckUpdate;
import com.dallario.tpan.util.CommonUtil;
import com.dallario.tpan.util.NetworkUtil;
import com.dallario.tpan.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;

/**
 * Implements the connection observer, click listener and update callback so that the service
 * connection, button taps and update check all report back to this one activity.
 */
public class LoginActivity extends BaseActivity implements TpanApplication.IConnectObserver, View.OnClickListener,
		CheckUpdate.IUpliveCallback {
	/**
	 * Dialog ids passed to showMyDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ID_LOGIN_FAILED = 0x1001;
	private static final int DIALOG_ID_LOGIN_NONETWORK = 0x1002;
	private static final int DIALOG_ID_LOGIN_UNKNOWN = 0x1003;

	private static final int DIALOG_ID_RESEND_VERIFYSMS_SUCCESS = 0x1004;
	private static final int DIALOG_ID_RESEND_VERIFYSMS_FAILED = 0x1005;
	/**
	 * Local handler message ids, handled by MyHandler alongside the CBMSG ids delivered through
	 * CallBackImpl.
	 */
	private static final int MSG_ID_RESEND_VERIFY_SMS_FINISH = 0x3001;

	private static final int MSG_ID_UPLIVE_FINISH = 0x3002;

	/**
	 * Compared case-insensitively with the host of the launching intent's data URI; a match jumps
	 * straight to RegisterActivity when registration is allowed.
	 */
	private static final String REGISTER_HOST = "register.netdisk.example";

	private static final long MINIMUM_HEAP_SIZE = 6 * 1024 * 1024;
	private static final float TARGET_HEAP_UTILIZATION = 0.8f;

	/**
	 * Looked up lazily in several methods because onConnected and onDestroy can run without
	 * initData having set it first.
	 */
	private TpanApplication m_App = null;
	/**
	 * Registered with the proxy and used for every login, relogin and resend call; while it is
	 * null those calls throw and land in their catch blocks.
	 */
	private ICaller mCaller = null;
	/**
	 * Target of both CallBackImpl messages and local messages, so all result handling and UI
	 * updates funnel through handleMessage.
	 */
	private Handler mHandler = null;
	/**
	 * Kept as a field so MSG_ID_UPLIVE_FINISH can read getCanRegister from the same check that
	 * reported back.
	 */
	private CheckUpdate update = null;

	/**
	 * Held so onDestroy can recycle the decoded bitmap.
	 */
	private Bitmap m_BackgroundBitmap;
	private ProgressBar m_ProgressBar = null;
	private TextView m_ProgressDesc = null;
	private LinearLayout m_UserInfoArea = null;
	private EditText m_UserNameCtrl = null;
	private EditText m_PasswordCtrl = null;
	private Button m_LoginCtrl = null;
	private Button m_RegisterCtrl = null;

	/**
	 * Credentials of the latest attempt or read from preferences; the resend-SMS button reuses
	 * them, and a successful login saves them.
	 */
	private String m_UserName;
	private String m_Password;

	/**
	 * Set only in the login and relogin success branches; onDestroy uses it to choose between
	 * keeping the service and ending the process.
	 */
	private boolean m_isLoginSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		MobclickAgent.setDefaultReportPolicy(this, 0);
		MobclickAgent.onError(this);

		m_BackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_background);
		BitmapDrawable bd = new BitmapDrawable(m_BackgroundBitmap);
		// Mirrored tiling in both directions fills screens larger than the bitmap without visible
		// seams at the tile edges.
		bd.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		bd.setDither(true);

		View root = findViewById(R.id.login_frame_root);
		if (root != null)
		{
			root.setBackgroundDrawable(bd);
		}

		// initCtrls must run first, because initData may immediately show the progress bar or the
		// form through the views it finds.
		initCtrls();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Recycling frees the pixel memory at once; nulling the field keeps the recycled bitmap
		// from being used again.
		if (m_BackgroundBitmap != null && !m_BackgroundBitmap.isRecycled())
		{
			m_BackgroundBitmap.recycle();
			m_BackgroundBitmap = null;
		}

		if (m_App == null) {
			m_App = (TpanApplication) this.getApplication();
		}

		// After a successful login the service stays connected for MasterActivity; only this
		// activity's caller is unregistered so no callbacks target a destroyed handler.
		if (m_isLoginSuccess) {
			ICallProxy proxy = m_App.getProxy();
			try {
				proxy.unregisterCaller(mCaller.getId());
				mCaller = null;
				mHandler = null;
			} catch (Exception e) {
				Log.w(TAG, "unregisterCaller Exception", e);
			}

			super.onDestroy();
		} else {
			// Leaving without logging in disconnects the service and, after super.onDestroy, ends
			// the whole process with System.exit.
			m_App.disconnectService();

			super.onDestroy();

			System.exit(-1);
		}
	}

	@Override
	public void onBackPressed() {
		// Finishing leads to onDestroy, so Back on this screen exits the process unless a login
		// succeeded.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// -1 marks an unknown id, which makes the method return null.
		int title_resId = -1;
		int message_resId = -1;

		switch (id) {
		case DIALOG_ID_LOGIN_FAILED:
			title_resId = R.string.login_title_error;
			// A placeholder message; the real text for DIALOG_ID_LOGIN_FAILED is chosen per error
			// code in onPrepareDialog.
			message_resId = R.string.empty_string;
			break;

		case DIALOG_ID_LOGIN_NONETWORK:
			title_resId = R.string.login_title_network_error;
			message_resId = R.string.login_message_network_error;
			break;

		case DIALOG_ID_LOGIN_UNKNOWN:
			title_resId = R.string.login_title_unknown_error;
			message_resId = R.string.login_message_unknown_error;
			break;

		case DIALOG_ID_RESEND_VERIFYSMS_SUCCESS:
			title_resId = R.string.resend_verify_sms_finish;
			message_resId = R.string.resend_verify_sms_finish_content;
			break;

		case DIALOG_ID_RESEND_VERIFYSMS_FAILED:
			title_resId = R.string.dialog_error_normal;
			message_resId = R.string.resend_verify_sms_failed_content;
			break;
		}

		Dialog ret = null;
		if (title_resId != -1) {
			// Each dialog gets one button whose listener does nothing, so a tap only dismisses it.
			AlertDialog dlg = new AlertDialog.Builder(LoginActivity.this).setTitle(title_resId).setMessage(message_resId)
					.setPositiveButton(R.string.btn_iknown, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Ignore.
						}
					}).create();

			ret = dlg;
		}

		return ret;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_ID_LOGIN_FAILED: {
			AlertDialog alert = (AlertDialog) dialog;
			// the dialog is kept between failures: a button set for an earlier code must not stay
			String positive_text = getString(R.string.btn_iknown);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, positive_text, (DialogInterface.OnClickListener) null);

			// Codes come from the service's result bundle, or are -2 when login or relogin threw
			// locally.
			int error_code = args.getInt("error_code");
			String message = null;

			Resources resources = getResources();
			// -3 maps to the version-mismatch text and -2 to the service-error text; 3000 and 3017
			// share the account-error text.
			if (error_code == -3) {
				message = resources.getString(R.string.login_message_version_not_match);
			} else if (error_code == -2) {
				message = resources.getString(R.string.login_message_service_error);
			} else if (error_code == 3000 || error_code == 3017) {
				message = resources.getString(R.string.login_message_account_error);
			} else if (error_code == 3001) {
				message = resources.getString(R.string.login_message_account_not_active);

				// 如果用户名为手机号码，则显示重新获取短信验证码激活用户的功能
				boolean isMobileNum = StringUtil.isMobileNum(m_UserName);
				// The resend button appears only for mobile-number usernames. It calls register
				// again with the stored password for both password arguments, and MyHandler
				// handles MSG_ID_REGISTER_FINISHED like a finished resend.
				if (isMobileNum) {
					String resend_btn_text = resources.getString(R.string.btn_resend_validate_sms);
					positive_text = resend_btn_text;
					alert.setButton(DialogInterface.BUTTON_POSITIVE, resend_btn_text, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								mCaller.register(m_UserName, m_Password, m_Password);
							} catch (RemoteException re) {
								Log.e(TAG, "ReSendSMSForActiveUser RemoteException", re);

								// On failure, a local MSG_ID_RESEND_VERIFY_SMS_FINISH with
								// error_code -2 is posted so the handler shows the resend-failed
								// dialog; both catch branches send the same message.
								Message msg = Message.obtain();
								msg.what = MSG_ID_RESEND_VERIFY_SMS_FINISH;
								Bundle extras = new Bundle();
								extras.putInt("error_code", -2);
								extras.putString("message", "");
								msg.setData(extras);
								mHandler.sendMessage(msg);
							} catch (Exception e) {
								Log.w(TAG, "ReSendSMSForActiveUser Exception", e);

								Message msg = Message.obtain(mHandler, MSG_ID_RESEND_VERIFY_SMS_FINISH);
								Bundle extras = new Bundle();
								extras.putInt("error_code", -2);
								extras.putString("message", "");
								msg.setData(extras);
								msg.sendToTarget();
							}
						}
					});
				}
			} else if (error_code == 3016) {
				// For 3016 the button starts a forced update check (DoUplive(true)); the new
				// CheckUpdate replaces the field, so its result is the one MSG_ID_UPLIVE_FINISH
				// reads.
				message = resources.getString(R.string.login_message_lower_app_version);
				String upgrade_btn_text = resources.getString(R.string.btn_upgrade_now);
				positive_text = upgrade_btn_text;
				alert.setButton(DialogInterface.BUTTON_POSITIVE, upgrade_btn_text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						update = new CheckUpdate(LoginActivity.this, LoginActivity.this);
						update.DoUplive(true);
					}
				});
			} else {
				// All other codes get their text from CommonUtil when NetworkUtil reports a
				// network, and the network-error text otherwise.
				boolean has_network = NetworkUtil.getNetWorkStatus(this, false, -1);
				if (has_network) {
					message = CommonUtil.getErrorMessageByCode(this, error_code);
				} else {
					message = resources.getString(R.string.login_message_network_error);
				}
			}

			alert.setTitle(R.string.login_title_error);
			alert.setMessage(message);
			// once created, the dialog shows its first label until the button itself is given the new one
			Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if (positive != null) positive.setText(positive_text);
		}
			break;

		default:
			// Do nothing.
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_login:
			login();
			break;

		case R.id.login_btn_register:
			showRegisterActivity();
			break;

		default:
			Log.i(TAG, "Can't found the Clicked Control: " + v.getId());
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-finds the views and reruns data setup; when a proxy already exists, initData tries
		// auto login again.
		super.onConfigurationChanged(newConfig);

		initCtrls();
		initData();
	}

	@Override
	public void onConnected(boolean bSuccess) {
		Log.d(TAG, "ConnectObserver.onConnected()");

		if (m_App == null) {
			m_App = (TpanApplication) this.getApplication();
		}

		if (mHandler == null) {
			mHandler = new MyHandler();
		}

		ICallProxy proxy = m_App.getProxy();
		ICallBack callback = new CallBackImpl(mHandler);

		try {
			mCaller = proxy.registerCaller(callback);
		} catch (Exception e) {
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}

		// If registration threw, mCaller stays null, the update check never starts and the
		// progress bar keeps showing.
		if (mCaller != null) {
			try {
				String publicCache = mCaller.getPublicCacheFolder();
				m_App.setPublicCacheDir(new File(publicCache));

				// Check uplive
				update = new CheckUpdate(this, this);
				update.DoUplive(false);
			} catch (Exception e) {
				Log.e(TAG, "Remote Call Exception", e);
			}
		}
	}

	@Override
	public void onUpliveFinish(boolean bSuccess) {
		// Forwards the update result through mHandler, so the register-button choice and auto
		// login run in handleMessage; mHandler is already set because the check starts only after
		// it is created.
		Message msg = Message.obtain();
		msg.what = MSG_ID_UPLIVE_FINISH;

		Bundle data = new Bundle();
		data.putBoolean("is_success", bSuccess);
		msg.setData(data);

		mHandler.sendMessage(msg);
	}

	@Override
	protected void initCtrls() {
		m_ProgressBar = (ProgressBar) this.findViewById(R.id.loading_progress_bar);
		m_ProgressDesc = (TextView) this.findViewById(R.id.loading_progress_text);

		m_UserNameCtrl = (EditText) this.findViewById(R.id.login_username);
		m_PasswordCtrl = (EditText) this.findViewById(R.id.login_password);
		m_LoginCtrl = (Button) this.findViewById(R.id.login_btn_login);
		m_LoginCtrl.setOnClickListener(this);

		m_RegisterCtrl = (Button) this.findViewById(R.id.login_btn_register);
		// Hidden until the update result or showUserInfoArea decides whether registration is
		// allowed.
		m_RegisterCtrl.setVisibility(View.INVISIBLE);
		m_RegisterCtrl.setOnClickListener(this);

		// 未注销时不显示用户信息输入区域
		m_UserInfoArea = (LinearLayout) this.findViewById(R.id.user_info_show_frame);

		// A "logout" extra shows the form at once; otherwise the logo stays visible while loading.
		boolean isLogout = this.getIntent().getBooleanExtra("logout", false);
		if (isLogout) {
			showUserInfoArea();
		} else {
			hideUserInfoArea();
		}

		hideProgressBar();
	}

	private void initData() {
		if (m_App == null) {
			m_App = (TpanApplication) this.getApplication();
		}

		if (mHandler == null) {
			mHandler = new MyHandler();
		}

		ICallProxy proxy = m_App.getProxy();
		// With no proxy, the flow continues in onConnected and then in the update result. With a
		// proxy, auto login is tried immediately and no update check runs.
		if (proxy == null) {
			// 显示正在初始化数据的进度条，然后连接远程服务
			showProgressBar(R.string.login_prompt_initing_data);

			m_App.connectService(this);
		} else {
			if (mCaller == null) {
				try {
					ICallBack callback = new CallBackImpl(mHandler);
					mCaller = proxy.registerCaller(callback);
				} catch (Exception e) {
					Log.e(TAG, "Caller.registerCaller Exception", e);
				}
			}

			boolean isAutoLogin = auto_login();
			if (!isAutoLogin) {
				hideProgressBar();

				// 显示输入用户名和密码的区域
				showUserInfoArea();
			}
		}
	}

	/**
	 * 显示用户输入用户名和密码的区域
	 */
	private void showUserInfoArea() {
		LinearLayout logoArea = (LinearLayout) findViewById(R.id.logo_area);
		logoArea.setVisibility(View.GONE);
		
		LinearLayout logoArea2 = (LinearLayout) findViewById(R.id.logo_area2);
		logoArea2.setVisibility(View.VISIBLE);
		
		m_UserInfoArea.setVisibility(View.VISIBLE);
		m_LoginCtrl.setVisibility(View.VISIBLE);

		if (m_App == null) {
			m_App = (TpanApplication) this.getApplication();
		}

		// The flag comes from the application, which MSG_ID_UPLIVE_FINISH sets from the update
		// result; jumping to registration returns before the fields are filled.
		boolean canRegister = m_App.isCanRegister();
		if (canRegister) {
			// 应用拉活时，如果需要跳转到注册页面，则直接跳转，否则显示注册按钮
			Intent intent = getIntent();
			Uri uri = intent.getData();
			if (uri != null) {
				String host = uri.getHost();
				if (host != null && host.equalsIgnoreCase(REGISTER_HOST)) {
					showRegisterActivity();
					return;
				}
			}

			m_RegisterCtrl.setVisibility(View.VISIBLE);
		} else {
			m_RegisterCtrl.setVisibility(View.GONE);
		}

		// 显示用户名和密码在控件上
		m_UserNameCtrl.setText(m_UserName);
		m_PasswordCtrl.setText(m_Password);
	}

	/**
	 * 隐藏用户输入用户名和密码的区域
	 */
	private void hideUserInfoArea() {
		LinearLayout logoArea = (LinearLayout) findViewById(R.id.logo_area);
		logoArea.setVisibility(View.VISIBLE);
		
		LinearLayout logoArea2 = (LinearLayout) findViewById(R.id.logo_area2);
		logoArea2.setVisibility(View.GONE);
		m_UserInfoArea.setVisibility(View.GONE);
		m_LoginCtrl.setVisibility(View.GONE);
		m_RegisterCtrl.setVisibility(View.GONE);
	}

	private void showProgressBar(int tip_id) {
		m_ProgressBar.setVisibility(View.VISIBLE);
		m_ProgressDesc.setVisibility(View.VISIBLE);
		m_ProgressDesc.setText(tip_id);
	}

	private void hideProgressBar() {
		m_ProgressBar.setVisibility(View.INVISIBLE);
		m_ProgressDesc.setVisibility(View.INVISIBLE);
	}

	/***
	 * 登录
	 */
	private void login() {
		// Tries to hide the keyboard through the password field's window token, falling back to
		// the username field's token if that throws.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(m_PasswordCtrl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e(TAG, "hideInputError<password>", e);

			try {
				imm.hideSoftInputFromWindow(m_UserNameCtrl.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e2) {
				Log.e(TAG, "hideInputError<username>", e2);
			}
		}

		// The username is trimmed, but the password is sent exactly as typed; a whitespace-only
		// password such as "  " is still rejected by the trim check below.
		String username = m_UserNameCtrl.getText().toString().trim();
		String password = m_PasswordCtrl.getText().toString();

		if (username == null || username.length() == 0) {
			Toast.makeText(this, R.string.login_prompt_username_not_allowed_empty, Toast.LENGTH_LONG).show();
			m_UserNameCtrl.requestFocus();
		} else if (password == null || password.trim().length() == 0) {
			Toast.makeText(this, R.string.login_prompt_password_not_allowed_empty, Toast.LENGTH_LONG).show();
			m_PasswordCtrl.requestFocus();
		} else {
			login(username, password);
		}
	}

	private void login(String username, String password) {
		// Stored before the call so the success handler can save them and the resend button can
		// reuse them.
		m_UserName = username;
		m_Password = password;

		// The inputs stay disabled until a result message or the catch block re-enables them.
		m_LoginCtrl.setClickable(false);
		m_RegisterCtrl.setClickable(false);
		m_UserNameCtrl.setEnabled(false);
		m_PasswordCtrl.setEnabled(false);

		showProgressBar(R.string.login_prompt_loginning_now);

		try {
			// The call returns before the outcome is known; the result is handled when
			// CBMSG.MSG_ID_LOGIN_FINISH reaches MyHandler.
			mCaller.login(username, password);
			// 个人统计：用户以手机号码登录，和用户以普通用户名登录
			boolean isMobileNumber = StringUtil.isMobileNum(username);
			if (isMobileNumber) {
				MobclickAgent.onEvent(this, "Login_Type", "IsMobileNumber");
			} else {
				MobclickAgent.onEvent(this, "Login_Type", "NormalUser");
			}
		} catch (Exception e) {
			Log.e(TAG, "login Exception", e);

			hideProgressBar();
			m_LoginCtrl.setClickable(true);
			m_RegisterCtrl.setClickable(true);
			m_UserNameCtrl.setEnabled(true);
			m_PasswordCtrl.setEnabled(true);

			Bundle extras = new Bundle();
			// -2 makes onPrepareDialog show the service-error message.
			extras.putInt("error_code", -2);
			showMyDialog(DIALOG_ID_LOGIN_FAILED, extras);
		}
	}

	/**
	 * Reuses a saved session instead of the password; note that mCaller.relogin takes the session
	 * first and the username second.
	 */
	private void relogin(String username, String session) {
		m_LoginCtrl.setClickable(false);
		m_RegisterCtrl.setClickable(false);
		m_UserNameCtrl.setEnabled(false);
		m_PasswordCtrl.setEnabled(false);

		showProgressBar(R.string.login_prompt_loginning_now);

		try {
			mCaller.relogin(session, username);
			// 个人统计：用户以手机号码登录，和用户以普通用户名登录
			boolean isMobileNumber = StringUtil.isMobileNum(username);
			if (isMobileNumber) {
				MobclickAgent.onEvent(this, "ReLogin_Type", "IsMobileNumber");
			} else {
				MobclickAgent.onEvent(this, "ReLogin_Type", "NormalUser");
			}
		} catch (Exception e) {
			Log.e(TAG, "login Exception", e);

			hideProgressBar();
			m_LoginCtrl.setClickable(true);
			m_RegisterCtrl.setClickable(true);
			m_UserNameCtrl.setEnabled(true);
			m_PasswordCtrl.setEnabled(true);

			Bundle extras = new Bundle();
			extras.putInt("error_code", -2);
			showMyDialog(DIALOG_ID_LOGIN_FAILED, extras);
		}
	}

	/***
	 * 自动登录
	 */
	private boolean auto_login() {
		String username = null;
		String password = null;
		Boolean autologin = false;
		
		// Credentials saved by registration win only when both name and password exist; otherwise
		// the last login stored in the app preferences is used, with "" defaults.
		SharedPreferences register_pref = getSharedPreferences(CONST.PREFERENCE_REGISTER_INFO, Context.MODE_PRIVATE);
		String register_name = register_pref.getString(CONST.PREFERENCE_KEY_USERNAME, null);
		String register_password = register_pref.getString(CONST.PREFERENCE_KEY_PASSWORD, null);
		Boolean register_autologin = register_pref.getBoolean(CONST.PREFERENCE_KEY_AUTOLOGIN, false);
		
		//从注册获取到的帐号自动登录
		if(register_name!=null && register_password!=null){
			username = register_name;
			password = register_password;
			autologin = register_autologin;
		//获取用户最后一次登录的帐号自动登录
		}else{
			SharedPreferences prefs = m_App.getTPanPreferences();
			username = prefs.getString(CONST.PREFERENCE_KEY_USERNAME, "");
			password = prefs.getString(CONST.PREFERENCE_KEY_PASSWORD, "");
			autologin = prefs.getBoolean(CONST.PREFERENCE_KEY_AUTOLOGIN, false);
		}

		boolean ret = false;
		
		// Auto login needs the flag set and a non-blank username and password; otherwise the form
		// is shown.
		if (autologin && username != null && username.trim().length() > 0 && password != null && password.trim().length() > 0) {
			hideUserInfoArea();

			// Each user has a preferences file named after the username, holding "session" and
			// "last_login".
			SharedPreferences user_pref = getSharedPreferences(username, Context.MODE_PRIVATE);

			String session = user_pref.getString("session", "");
			Long last_login_time = user_pref.getLong("last_login", 0);
			Long today = System.currentTimeMillis();
			// Whole days since the last login, using integer division: 29.9 days gives 29, so
			// relogin with the saved session; 30 days or more, or a missing last_login of 0, gives
			// a full password login.
			if (((today - last_login_time) / (24 * 60 * 60 * 1000)) < 30) {
				m_UserName = username;
				m_Password = password;
				
				// 尝试重新登录
				relogin(username, session);
			} else {
				// 调用后台服务执行登录操作
				login(username, password);
			}

			ret = true;
		} else {
			// Stored even without auto login so showUserInfoArea can pre-fill the form.
			m_UserName = username;
			m_Password = password;

			ret = false;
		}

		return ret;
	}

	/**
	 * Reads the username the login-finish branch has just written to the app preferences, so the
	 * session lands in that user's file; "unknown" names the file when none is stored.
	 */
	private SharedPreferences getCurrentUserPreferences() {
		String username = m_App.getTPanPreferences().getString(CONST.PREFERENCE_KEY_USERNAME, "unknown");

		SharedPreferences user_pref = getSharedPreferences(username, Context.MODE_PRIVATE);

		return user_pref;
	}

	/**
	 * The transition is applied after startActivity and finish so it animates the switch to
	 * MasterActivity.
	 */
	private void showMainActivity() {
		Intent i = new Intent(this, MasterActivity.class);

		startActivity(i);

		this.finish();

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void showRegisterActivity() {
		Intent i = new Intent(this, RegisterActivity.class);

		startActivity(i);
	}

	/**
	 * Created on first need in initData or onConnected; handles both service callbacks and the
	 * local resend and update messages.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 领取验证码短信的回来结果
			case CBMSG.MSG_ID_REGISTER_FINISHED:
			case MSG_ID_RESEND_VERIFY_SMS_FINISH: {
				// Expects the message to carry a bundle with error_code.
				Bundle args = msg.peekData();
				int error_code = args.getInt("error_code");
				if (error_code == 0) {
					showMyDialog(DIALOG_ID_RESEND_VERIFYSMS_SUCCESS, args);
				} else {
					showMyDialog(DIALOG_ID_RESEND_VERIFYSMS_FAILED, args);
				}
			}
				break;

			case MSG_ID_UPLIVE_FINISH: {
				boolean canRegister = update.getCanRegister();
				m_App.setCanRegister(canRegister);

				if (canRegister) {
					// 应用拉活时，如果需要跳转到注册页面，则直接跳转，否则显示注册按钮
					Intent intent = getIntent();
					Uri uri = intent.getData();
					if (uri != null) {
						String host = uri.getHost();
						if (host != null && host.equalsIgnoreCase(REGISTER_HOST)) {
							showRegisterActivity();
							// Going to registration returns before the auto-login step below.
							return;
						}
					}

					m_RegisterCtrl.setVisibility(View.VISIBLE);
				} else {
					m_RegisterCtrl.setVisibility(View.GONE);
				}

				// A failed update check stops here: the spinner is hidden, but the error text
				// stays visible and the form is never shown.
				Bundle data = msg.peekData();
				boolean is_success = data.getBoolean("is_success");
				if (is_success) {
					boolean isAutoLogin = auto_login();
					if (!isAutoLogin) {
						hideProgressBar();

						// 显示输入用户名和密码的区域
						showUserInfoArea();
					}
				} else {
					Toast.makeText(LoginActivity.this, R.string.uplive_error_and_cannt_continue, Toast.LENGTH_LONG).show();

					m_ProgressBar.setVisibility(View.INVISIBLE);
					m_ProgressDesc.setVisibility(View.VISIBLE);
					m_ProgressDesc.setText(R.string.uplive_error_and_cannt_continue);
				}
			}
				break;

			case CBMSG.MSG_ID_LOGIN_FINISH: {
				Bundle data = msg.peekData();

				int error_code = data.getInt("error_code");
				if (error_code == 0) {
					// 标记登录成功
					m_isLoginSuccess = true;

					// 删除注册时缓存的帐号和密码
					SharedPreferences register_pref = getSharedPreferences(CONST.PREFERENCE_REGISTER_INFO, Context.MODE_PRIVATE);
					SharedPreferences.Editor register_editor = register_pref.edit();
					register_editor.remove(CONST.PREFERENCE_KEY_USERNAME);
					register_editor.remove(CONST.PREFERENCE_KEY_PASSWORD);
					register_editor.commit();
					
					// 缓存并记住自动登录标记
					SharedPreferences prefs = m_App.getTPanPreferences();

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(CONST.PREFERENCE_KEY_USERNAME, m_UserName);
					editor.putString(CONST.PREFERENCE_KEY_PASSWORD, m_Password);
					editor.putBoolean(CONST.PREFERENCE_KEY_AUTOLOGIN, true);
					editor.commit();

					// 保存会话和最后登录时间
					SharedPreferences user_pref = getCurrentUserPreferences();
					SharedPreferences.Editor user_edit = user_pref.edit();
					// The service's session and the current time feed the 30-day relogin check in
					// auto_login.
					user_edit.putString("session", data.getString("session"));
					user_edit.putLong("last_login", System.currentTimeMillis());
					user_edit.commit();

					// Binds the transfer service only if the application does not already hold
					// one.
					ITransfer transfer = m_App.getTransfer();
					if (transfer == null) {
						m_App.bindTransfer(null);
					}

					hideProgressBar();

					showMainActivity();
				} else {
					// On failure, the inputs are re-enabled and the form is shown, and the same
					// result bundle feeds the failure dialog.
					m_LoginCtrl.setClickable(true);
					m_RegisterCtrl.setClickable(true);
					m_UserNameCtrl.setEnabled(true);
					m_PasswordCtrl.setEnabled(true);

					hideProgressBar();

					showUserInfoArea();

					Bundle args = msg.peekData();
					showMyDialog(DIALOG_ID_LOGIN_FAILED, args);
				}
			}
				break;

			case CBMSG.MSG_ID_RELOGIN_FINISH: {
				Bundle data = msg.peekData();

				int error_code = data.getInt("error_code");
				// A successful relogin only refreshes last_login, and the stored session is kept;
				// a failure shows the form and dialog without retrying with the password.
				if (error_code == 0) {
					// 标记登录成功
					m_isLoginSuccess = true;

					// 更新最后登录时间
					SharedPreferences user_pref = getCurrentUserPreferences();
					SharedPreferences.Editor user_edit = user_pref.edit();
					user_edit.putLong("last_login", System.currentTimeMillis());
					user_edit.commit();

					ITransfer transfer = m_App.getTransfer();
					if (transfer == null) {
						m_App.bindTransfer(null);
					}

					hideProgressBar();

					showMainActivity();
				} else {
					m_LoginCtrl.setClickable(true);
					m_RegisterCtrl.setClickable(true);
					m_UserNameCtrl.setEnabled(true);
					m_PasswordCtrl.setEnabled(true);

					hideProgressBar();

					showUserInfoArea();

					Bundle args = msg.peekData();
					showMyDialog(DIALOG_ID_LOGIN_FAILED, args);
				}
			}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
}
