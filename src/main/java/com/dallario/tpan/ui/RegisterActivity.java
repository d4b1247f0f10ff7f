/*
 * Runs phone-number registration and then polls login until the account works. register()
 * validates input, locks the form and calls ICaller.register. The service answers through
 * CallBackImpl, which posts messages to MyHandler on the main thread. On MSG_ID_REGISTER_FINISHED
 * success, a 60-second resend countdown starts, the credentials are saved, and LoginTimerTask
 * tries a login 5 seconds later. Each failed MSG_ID_LOGIN_FINISH schedules another attempt.
 * Success stores the username, sends MSG_ID_REGISTER_CANLOGIN and shows a button leading to
 * MasterActivity. onDestroy unregisters the caller that initCtrls registered.
 */
package com.dallario.tpan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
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
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.util.PhoneUtil;
import com.dallario.tpan.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.util.Timer;

public class RegisterActivity extends BaseActivity 
	implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
											
		// The decoded bitmap is kept in a field so onDestroy can recycle it. MIRROR tiling fills
		// the root view whatever its size.
		m_BackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_background);
		BitmapDrawable bd = new BitmapDrawable(m_BackgroundBitmap);
		bd.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
		bd.setDither(true);	

		View root = findViewById(R.id.register_frame_root);
		if (root != null) {
			root.setBackgroundDrawable(bd);
		}
		
		PhoneUtil phoneUtil = new PhoneUtil(this);
		// Pre-fills the username with the device's number. initCtrls must run afterwards, because
		// it copies mUsername into the field.
		mUsername = phoneUtil.getPhoneNumber();
		initCtrls();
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
		if (m_BackgroundBitmap != null && (!m_BackgroundBitmap.isRecycled())) {
			m_BackgroundBitmap.recycle();
			m_BackgroundBitmap = null;
		}
		
		if (m_App == null) {
			m_App = ((TpanApplication)getApplication());	
		}
		// Unregisters the caller that initCtrls registered, so the service stops delivering
		// callbacks to this activity's handler. Any failure, including a caller that was never
		// set, is only logged so that super.onDestroy still runs.
		ICallProxy proxy = m_App.getProxy();
		try {
			proxy.unregisterCaller(mCaller.getId());
			mCaller = null;
			mHandler = null;
		} catch (Exception e) {
			Log.w(TAG, "unregisterCaller Exception", e);
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId) {
			case R.id.login_btn_register:
				register();
				break;
			case R.id.re_send_sms:
				// Disabled at once so the user cannot tap again. It is re-enabled by a failed
				// register result or by the end of the countdown.
				mReSendSMSBtn.setEnabled(false);
				register();
				break;
		}
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch(id) {
			case DIALOG_ID_REGISTER_FAILED:
				// Built with an empty message because onPrepareDialog fills in the title and text
				// from the args every time the dialog is shown.
				dlg = new AlertDialog.Builder(RegisterActivity.this)
						.setTitle(R.string.dialog_error_normal)
						.setMessage(R.string.empty_string)
						.setCancelable(true)
	                    .setPositiveButton(R.string.btn_iknown,
	                            new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
	                        }
	                    })
						.create();
				break;
			default:
				dlg = super.onCreateDialog(id, args);
				break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
			case DIALOG_ID_REGISTER_FAILED: {
				AlertDialog dlg = (AlertDialog)dialog;
				int error_code = args.getInt("error_code");
				String error_msg = args.getString("message");
				if (error_msg == null || error_msg.length() == 0) {
					error_msg = getString(R.string.register_failed_msg);
				}
				String format_title = getString(R.string.register_failed_title);
				// The error code is put into the title template. A service exception in register()
				// arrives here as -2. If the message is missing or empty, a generic failure text
				// is shown.
				String title = String.format(format_title, error_code);
				dlg.setTitle(title);
				dlg.setMessage(error_msg);
				} break;
			default:
				super.onPrepareDialog(id, dialog, args);
				break;
		}
	}	
	
	@Override
	protected void initCtrls() {
		// Registration must happen before any button works, because register() and LoginTimerTask
		// both call mCaller. If it throws, mCaller stays null.
		m_App = ((TpanApplication)getApplication());	
		mHandler = new MyHandler();
		ICallProxy proxy = m_App.getProxy();
		ICallBack callback = new CallBackImpl(mHandler); 
		try {
			mCaller = proxy.registerCaller(callback);
		} catch (Exception e) {
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}
		
		mRegisterUsernameCtrl = (EditText)findViewById(R.id.register_username);
		if (mUsername != null) {
			mRegisterUsernameCtrl.setText(mUsername);
		}
		mRegisterPasswordCtrl = (EditText)findViewById(R.id.register_password);
		if (mPassword != null) {
			mRegisterPasswordCtrl.setText(mPassword);
		}
		mRegisterPasswordAgainCtrl = (EditText)findViewById(R.id.register_password_again);
		if (mPasswordAgain != null) {
			mRegisterPasswordAgainCtrl.setText(mPasswordAgain);
		}
		
		mProgressBar = (ProgressBar)findViewById(R.id.register_progress_bar);
		mProgressTipsCtrl = (TextView)findViewById(R.id.register_progress_text);

		mRegisterBtn = (Button)findViewById(R.id.login_btn_register);
		mRegisterBtn.setOnClickListener(this);
		
		mReSendSMSBtn = (Button)findViewById(R.id.re_send_sms);
		// Starts disabled. Resending only becomes possible after a failed register or after the
		// countdown ends.
		mReSendSMSBtn.setEnabled(false);
		mReSendSMSBtn.setOnClickListener(this);
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case CBMSG.MSG_ID_LOGIN_FINISH: {
					Bundle args = msg.peekData();
					int error_code = args.getInt("error_code");
					// A login result of 0 means the account is active. The username is stored in
					// the application's own preferences, the transfer is bound if none exists, and
					// the handler is sent MSG_ID_REGISTER_CANLOGIN.
					if (error_code == 0) {
						SharedPreferences.Editor editor = m_App.getTPanPreferences().edit();
						editor.putString(CONST.PREFERENCE_KEY_USERNAME, mUsername);
						editor.commit();
						if (m_App.getTransfer() == null) {
							m_App.bindTransfer(null);
						}
						mHandler.sendEmptyMessage(MSG_ID_REGISTER_CANLOGIN);
					} else {
						/** Auto Login */
						m_LoginTask = new LoginTimerTask();
						// Any non-zero result schedules one more login 5 seconds later on a new
						// Timer. Login is therefore retried until it succeeds or the activity goes
						// away.
						Timer timer = new Timer();
						timer.schedule(m_LoginTask, 5000);
					}
				} break;
				case MSG_ID_REGISTER_CANLOGIN: {
					// Stops the resend countdown. Because the task is cancelled, AsyncTask skips
					// onPostExecute and the resend button does not come back.
					m_TimerTask.cancel(true);
					mReSendSMSBtn.setVisibility(View.GONE);
					Button finishRegisterBtn = (Button)findViewById(R.id.finish_register);
					if (finishRegisterBtn != null) {
						finishRegisterBtn.setVisibility(View.VISIBLE);
						finishRegisterBtn.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								showMainActivity();
							}
						});
					}
				} break;
				case CBMSG.MSG_ID_REGISTER_FINISHED: {
					// Unlocks the form whatever the outcome, undoing what register() locked.
					mProgressTipsCtrl.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					mRegisterBtn.setClickable(true);
					mRegisterUsernameCtrl.setEnabled(true);
					mRegisterPasswordCtrl.setEnabled(true);
					mRegisterPasswordAgainCtrl.setEnabled(true);
					Bundle args = msg.peekData();
					int error_code = args.getInt("error_code");
					if (error_code == 0) {
						LinearLayout register_info_collect_layout = 
							(LinearLayout)findViewById(R.id.register_info_collect_layout);
						LinearLayout register_success_layout = (LinearLayout)findViewById(R.id.register_success_layout);
						if (register_info_collect_layout != null) {
							register_info_collect_layout.setVisibility(View.GONE);
						}
						if (register_success_layout != null) {
							register_success_layout.setVisibility(View.VISIBLE);
						}
						/** Timer **/
						m_TimerTask = new TimerAsyncTask();
						// The countdown task and the login attempt start together. The first login
						// is tried 5 seconds into the 60-second countdown.
						m_TimerTask.execute(new Void[]{null});
						
						m_LoginTask = new LoginTimerTask();
						mMyTimer.schedule(m_LoginTask, 5000);
						mReSendSMSBtn.setEnabled(false);
						
						/** Save info */
						SharedPreferences.Editor editor = getSharedPreferences(CONST.PREFERENCE_REGISTER_INFO, MODE_PRIVATE).edit();
						// The password is saved together with an autologin flag in private
						// preferences separate from the application preferences.
						editor.putString(CONST.PREFERENCE_KEY_USERNAME, mUsername);
						editor.putString(CONST.PREFERENCE_KEY_PASSWORD, mPassword);
						editor.putBoolean(CONST.PREFERENCE_KEY_AUTOLOGIN, true);
						editor.commit();
					} else {
						/** Re-send SMS verification code */
						mReSendSMSBtn.setEnabled(true);
						// The args carry error_code and message straight through to
						// onPrepareDialog.
						showMyDialog(DIALOG_ID_REGISTER_FAILED, args);
					}
				} break;
			}
		}
	}
	
	private class LoginTimerTask extends java.util.TimerTask {
		@Override
		public void run() {
			try {
				// Runs on a Timer thread, not the main thread. The result comes back only through
				// the callback as MSG_ID_LOGIN_FINISH.
				mCaller.login(mUsername, mPassword);
			} catch (RemoteException re) {
				Log.e(TAG, "login RemoteException", re);
			} catch (Exception e) {
				Log.e(TAG, "login Exception", e);
			}
		}
		
	}

	private class TimerAsyncTask extends AsyncTask<Void, String, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			int iLoop = 0;
			String format = getString(R.string.register_resend_verify_sms);
			// Sleeps one second per pass and publishes the remaining seconds. After the first
			// second the text shows 59, and after the sixtieth it shows 0.
			while(iLoop<60) {
				if (this.isCancelled()) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					 break;
				}
				iLoop++;
				String text = String.format(format, (60-iLoop));
				publishProgress(text);
			}
			// Published even after a cancel or interrupt breaks the loop.
			String text = getString(R.string.register_resend_verify_sms_2);
			publishProgress(text);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			updateReSendSMSBtnText(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs only when the task was not cancelled, so the resend button comes back only
			// after a full countdown or an interrupt.
			mReSendSMSBtn.setEnabled(true);
		}
		
	}
	
	public void updateReSendSMSBtnText(String text) {
		Log.i(TAG, text);
		mReSendSMSBtn.setText(text);
	}

	private void register() {
		Editable username = mRegisterUsernameCtrl.getText();
		Editable password = mRegisterPasswordCtrl.getText();
		Editable password_again = mRegisterPasswordAgainCtrl.getText();
		// Checks run in order and the first failure shows a toast and returns, so only one problem
		// is reported at a time.
		if (username.length() == 0 || password.length() == 0 || password_again.length()==0) {
			Toast.makeText(this, R.string.register_info_cannt_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// The number must be 11 or 12 characters long and also pass StringUtil.isMobileNum. For
		// example, a 10-digit entry is rejected before that check runs.
		if (username.length() < 11 || username.length() > 12 || !StringUtil.isMobileNum(username.toString())) {
			Toast.makeText(this, R.string.register_input_eligible_number, Toast.LENGTH_LONG).show();
			return;
		}
		// The length is counted in chars, so the password must have 6 to 50.
		if (password.length() < 6 || password.length() > 50) {
			Toast.makeText(this, R.string.register_password_not_eligible, Toast.LENGTH_LONG).show();
			return;
		}
		if (!password.toString().equals(password_again.toString())) {
			Toast.makeText(this, R.string.register_password_not_same, Toast.LENGTH_LONG).show();
			return;
		}
		// Kept in fields because the success handler saves them and LoginTimerTask logs in with
		// mUsername and mPassword.
		mUsername = username.toString();
		mPassword = password.toString();
		mPasswordAgain = password_again.toString();
		register(mUsername, mPassword, mPasswordAgain);
	}
	
	private void register(String username, String password, String password_again) {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		try {
			// If hiding the keyboard through the password field's window token throws, the
			// username field's token is tried instead.
			imm.hideSoftInputFromWindow(mRegisterPasswordCtrl.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e(TAG, "hideInputError<password>", e);
			try {
				imm.hideSoftInputFromWindow(mRegisterUsernameCtrl.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e2) {
				Log.e(TAG, "hideInputError<username>", e2);
			}
		}
		mRegisterBtn.setClickable(false);
		mRegisterUsernameCtrl.setEnabled(false);
		mRegisterPasswordCtrl.setEnabled(false);
		mRegisterPasswordAgainCtrl.setEnabled(false);
		
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressTipsCtrl.setVisibility(View.VISIBLE);
		// Any failure of the call is turned into a local MSG_ID_REGISTER_FINISHED with code -2.
		// The handler then unlocks the form and shows the failure dialog just as it does for a
		// failure reported by the service.
		try {
			mCaller.register(username, password, password_again);
		} catch(RemoteException re) {
			Log.e(TAG, "register RemoteException", re);
			Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_REGISTER_FINISHED);
			Bundle args = new Bundle();
			args.putInt("error_code", -2);
			args.putString("message", "服务异常");
			msg.setData(args);
			msg.sendToTarget();
		} catch (Exception e) {
			Log.e(TAG, "register Exception", e);
			Message msg = Message.obtain(mHandler, CBMSG.MSG_ID_REGISTER_FINISHED);
			Bundle args = new Bundle();
			args.putInt("error_code", -2);
			args.putString("message", "服务异常");
			msg.setData(args);
			msg.sendToTarget();
		}
	}
	
	private void showMainActivity() {
		Intent i = new Intent(this, MasterActivity.class);
		startActivity(i);
		// Finishing removes the registration screen, so going back from MasterActivity does not
		// return to it.
		finish();
	}
	
	/**
	 * Null if registerCaller threw. The calls in register() and LoginTimerTask then fall into
	 * their catch blocks.
	 */
	private ICaller 	    		mCaller;
	private MyHandler       		mHandler;
	private TpanApplication 		m_App;
	private Bitmap          		m_BackgroundBitmap;
	private Button          		mReSendSMSBtn;
	private Button          		mRegisterBtn;
	private ProgressBar     		mProgressBar;
	private EditText        		mRegisterUsernameCtrl;
	private EditText        		mRegisterPasswordCtrl;
	private EditText        		mRegisterPasswordAgainCtrl;
	private TextView        		mProgressTipsCtrl;
	private String 					mUsername;
	private String 			 		mPassword;
	private String 					mPasswordAgain;
	private LoginTimerTask  		m_LoginTask;
	private TimerAsyncTask  		m_TimerTask;
	
	/**
	 * Sent to the same handler as the CBMSG ids, so it must differ from all of them.
	 */
	private final int MSG_ID_REGISTER_CANLOGIN = 0x1002;
	private final int DIALOG_ID_REGISTER_FAILED   = 0x1101;
	/**
	 * Used only for the first login after a successful register. Later retries each create their
	 * own Timer.
	 */
	private final Timer mMyTimer = new Timer();
}
