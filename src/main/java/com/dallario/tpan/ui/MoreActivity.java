/*
 * Shows the More tab, with the signed-in user's name, storage usage, an auto-check toggle, and
 * rows for help, activities, About, update check, cache clearing and quitting. onCreate binds the
 * rows through initUI. Each onResume registers a fresh caller with the application's proxy,
 * wrapping a new MyHandler in a CallBackImpl, then fills in the name and asks the caller for space
 * usage. The space reply arrives later as a message on MyHandler, which parses it and updates the
 * space views. Quitting is routed through MyHandler, and onDestroy unregisters the caller and,
 * after a quit, calls killMe.
 */
package com.dallario.tpan.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.ui.ctrl.CheckUpdate;
import com.dallario.tpan.ui.ctrl.FeedBack;
import com.dallario.tpan.util.CommonUtil;
import com.dallario.tpan.util.FileUtil;

import java.io.File;

/**
 * It implements View.OnClickListener for most rows and CheckUpdate.IUpliveCallback so it can be
 * handed to the update check as its callback.
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener,CheckUpdate.IUpliveCallback {

	/**
	 * These ids are passed to showDialog and matched in onCreateDialog; with managed dialogs, each
	 * id's dialog is built on first show and reused afterwards.
	 */
	private static final int DIALOG_ID_ABOUT = 0x9201;
	private static final int DIALOG_ID_LOGOUT_CONFIRM = 0x9202;
	private static final int DIALOG_ID_FEEDBACK = 0x9203;
	private static final int DIALOG_ID_CLEAR_CACHE = 0x9204;
	private static final int DIALOG_ID_QUIT_CONFIRM = 0x9205;
	
	/**
	 * This is posted to mHandler by the quit confirmation and handled in MyHandler next to the
	 * callback messages.
	 */
	private static final int MSG_ID_EXIT = 0x3001;
	
	private LinearLayout mAcountLayout;
	private TextView mAcountText;
	private LinearLayout mSpaceLayout;
	private TextView mSpaceText;
	private ProgressBar mSpaceProgressBar;
	private TextView mSpacePercentText;
	private LinearLayout mActivitiesLayout;
	private LinearLayout mClearLayout;
	private TextView mClearText;
	private LinearLayout mHelpLayout;
	private LinearLayout mAboutLayout;
	private TextView mAboutText;
	private LinearLayout mCheckUpdateLayout;
	private LinearLayout mFeedBackLayout;
	private LinearLayout mLogoutLayout;
	private LinearLayout mExitLayout;
	private LinearLayout mAutoCheckNewImageLayout;
	private CheckBox mAutoCheckNewImageCheckBox;

	/**
	 * This is registered with the proxy in onResume. Its id is needed to unregister it in onResume
	 * and onDestroy, and it stays null until a registration succeeds.
	 */
	private ICaller mCaller;
	private TpanApplication mApp;
	private Handler mHandler;
	/**
	 * This is the application context, set in onCreate and used to open the preference files.
	 */
	private Context mContext;
	private CheckUpdate update=null;
	/**
	 * It is set only by MSG_ID_EXIT, just before finish, so onDestroy knows to call killMe rather
	 * than only closing this screen.
	 */
	private boolean bIsExitApp = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		mContext = getApplicationContext();
		
		initCtrls();
		
		initUI();
	}

	@Override
	protected void onDestroy() {
		// mApp is assigned only in onResume, so teardown is skipped if the screen was never
		// resumed.
		if(mApp!=null){
			mApp = (TpanApplication) getApplication();
			ICallProxy proxy = mApp.getProxy();
			
			// A failure here, including a null mCaller after a failed registration, is logged and
			// teardown continues.
			try {
				proxy.unregisterCaller(mCaller.getId());
			
				mCaller = null;
				mHandler = null;
			} catch (Exception e) {
				Log.w(TAG, "unregisterCaller Exception", e);
			}
		}
		super.onDestroy();
		// This runs after super.onDestroy, so the caller is unregistered and the Activity torn
		// down before killMe is called.
		if(bIsExitApp){
			mApp.killMe();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(R.string.tab_more);
		hideLeftButtonOfTitle();
		hideRightButtonOfTitle();
		
		// A fresh handler and caller are registered on every resume, replacing the previous
		// mCaller, which is unregistered first.
		mHandler = new MyHandler();
		
		mApp = (TpanApplication) getApplication();
		ICallProxy proxy = mApp.getProxy();
		
		ICallBack callback = new CallBackImpl(mHandler);
		// Unregistering before registering keeps one caller per screen across pause and resume; if
		// registration throws, mCaller is not replaced.
		try {
			if (mCaller != null) {
				proxy.unregisterCaller(mCaller.getId());
			}
			mCaller = proxy.registerCaller(callback);
		} catch (Exception e) {
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}
		
		// These run after registration because setSpaceInfo needs mCaller.
		setAcountInfo();
		setSpaceInfo();
		
	}
	
	/**
	 * This must run after setContentView, since every lookup depends on the act_setting layout. It
	 * also reads the per-user preference, which needs mContext set first.
	 */
	void initUI(){
		
		mAcountLayout = (LinearLayout) findViewById(R.id.setting_acount_info);
		mAcountText = (TextView) findViewById(R.id.setting_acount_info_text);
		mSpaceLayout = (LinearLayout) findViewById(R.id.setting_space_info);
		mSpaceText = (TextView) findViewById(R.id.setting_space_info_text);
		mSpaceProgressBar = (ProgressBar) findViewById(R.id.setting_space_progressBar);
		mSpacePercentText = (TextView) findViewById(R.id.setting_space_info_percent_text);
		
		mActivitiesLayout = (LinearLayout) findViewById(R.id.setting_activities);
		mActivitiesLayout.setOnClickListener(this);
		
		mClearLayout = (LinearLayout) findViewById(R.id.setting_clear_caches);
		mClearLayout.setOnClickListener(this);
		mClearText = (TextView) findViewById(R.id.setting_clear_caches_text);
		
		mExitLayout = (LinearLayout) findViewById(R.id.setting_exit);
		mExitLayout.setOnClickListener(this);
		
		mHelpLayout = (LinearLayout) findViewById(R.id.setting_help);
		mHelpLayout.setOnClickListener(this);
		
		mAboutLayout = (LinearLayout) findViewById(R.id.setting_about);
		mAboutLayout.setOnClickListener(this);
		mAboutText = (TextView) findViewById(R.id.setting_about_text);
		
		mCheckUpdateLayout=(LinearLayout) findViewById(R.id.setting_checkupdate);
		mCheckUpdateLayout.setOnClickListener(this);
		
		mAutoCheckNewImageLayout=(LinearLayout) findViewById(R.id.setting_check_newimage);
		mAutoCheckNewImageCheckBox=(CheckBox) findViewById(R.id.setting_check_new_image_checkbox);
		// The saved value is applied before the listener is attached, so restoring it does not
		// write the preference back.
		mAutoCheckNewImageCheckBox.setChecked(isAutoCheckNewImage());
		mAutoCheckNewImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each toggle is saved to the current user's preference file and committed
				// synchronously.
				SharedPreferences pre=getCurrentUserPreferences();
				SharedPreferences.Editor editor=pre.edit();
				editor.putBoolean(CONST.PREFERENCE_AUTO_CHECK_NEWIMAGE, isChecked);
				editor.commit();
			}
		});
		
		// Tapping anywhere on the row flips the checkbox, which fires the listener above and saves
		// the new value.
		mAutoCheckNewImageLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mAutoCheckNewImageCheckBox.isChecked()){
					mAutoCheckNewImageCheckBox.setChecked(false);
				}else{
					mAutoCheckNewImageCheckBox.setChecked(true);
				}
			}
		});
	}
	
	void setAcountInfo(){
		// The name comes from the application-wide preferences; "<unknown>" is shown when none is
		// stored.
		TpanApplication app = (TpanApplication) getApplicationContext();
		String username = app.getTPanPreferences().getString(
				CONST.PREFERENCE_KEY_USERNAME, "<unknown>");
		mAcountText.setText(username);
	}
	
	/**
	 * When mCaller is null, the resulting exception is caught and logged, and the space views keep
	 * their previous contents.
	 */
	void setSpaceInfo(){
		try {
			// Asynchronous. The result arrives in MyHandler as MSG_ID_GETSPACE_FINISH.
			mCaller.getspace();
		} catch (RemoteException re) {
			Log.e(TAG, "mCaller.getspace RemoteException", re);
		} catch (Exception e) {
			Log.e(TAG, "mCaller.getspace Exception", e);
		}
	}

	private boolean isAutoCheckNewImage(){
		SharedPreferences user_pre=getCurrentUserPreferences();
		boolean bRet=user_pre.getBoolean(CONST.PREFERENCE_AUTO_CHECK_NEWIMAGE, false);
		return bRet;
	}
	
	/**
	 * Per-user settings live in a separate preference file named after the username stored in the
	 * application-wide file, so each account keeps its own toggle. With no stored name, a file
	 * named "unknown" is used.
	 */
	private SharedPreferences getCurrentUserPreferences(){
		SharedPreferences pref=mContext.getSharedPreferences(TpanApplication.TPAN_PREFS_NAME, MODE_PRIVATE);
		SharedPreferences user_pref=mContext.getSharedPreferences(pref.getString(CONST.PREFERENCE_KEY_USERNAME, "unknown"), MODE_PRIVATE);
		return user_pref;
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id){
		case R.id.setting_checkupdate:
			// This Activity is passed as both the context and the IUpliveCallback that receives
			// onUpliveFinish.
			update=new CheckUpdate(this,this);
			update.DoUplive(true);
			break;
		case R.id.setting_about:
			// Show the About dialog.
			showDialog(DIALOG_ID_ABOUT);
			break;
		case R.id.setting_help:
            Intent i = new Intent(this, PresentationActivity.class);
            startActivity(i);
            break;
		case R.id.setting_activities:
			Intent intent1 = new Intent();
			intent1.setClass(this, LotteryActivity.class);
			startActivity(intent1);
			break;
		case R.id.setting_exit:
			showDialog(DIALOG_ID_QUIT_CONFIRM);
			break;
		case R.id.setting_clear_caches:
			showDialog(DIALOG_ID_CLEAR_CACHE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * It is created in onResume on the UI thread, so it can update views directly. It receives the
	 * CBMSG messages for callback results as well as MSG_ID_EXIT.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CBMSG.MSG_ID_GETSPACE_FINISH: // space query result
				Bundle bundle = msg.peekData();
				int error_code = bundle.getInt("error_code");
				// Any non-zero error_code leaves the space views as they were.
				if (error_code == 0) {
					byte[] data = bundle.getByteArray("data");
					try {
						// The data bytes are a serialized protobuf GetSpaceResponse; a parse or
						// formatting failure is swallowed below and leaves the views unchanged.
						Appsvr.GetSpaceResponse response = 
								Appsvr.GetSpaceResponse.parseFrom(data);
						Common.UserInfo3 user = response.getUser();
						long total_space = user.getTotalPersistSpace();
						long used_space = user.getUsedPersistSpace();
						String used_space_friend_format = 
								CommonUtil.convert2HumanFormat(used_space, 2);
						String total_space_friend_format = 
								CommonUtil.convert2HumanFormat(total_space, 2);
						// The percentage is computed in double so small usage survives. For
						// example, 512,000 used of 10,737,418,240 total gives about 0.0048, which
						// is below 0.01. So 0.01 is added, making 0.0148, and the label reads
						// "0.01%" rather than "0.00%" for a non-empty account.
						double percent_format = used_space * 100.0 / total_space; 
						if(used_space>0 && percent_format < 0.01){
							percent_format += 0.01;
						}
						String format = getString(
								R.string.mainview_space_used_info);
						// The format string takes the used amount first, then the total.
						String space_desc = String.format(format, 
								used_space_friend_format, 
								total_space_friend_format);
						if(mSpaceText!=null){
							mSpaceText.setText(space_desc);
						}
						
						String percent_desc = String.format(
								"%.2f%%", 
								percent_format);
						if(mSpacePercentText!=null){
							mSpacePercentText.setText(percent_desc);
						}
						// This is applied after the text is set, so it affects only the bar. Any
						// non-zero usage under 3 is drawn as 3 to stay visible, so 0.0148 becomes
						// 3, while 45.67 is truncated to 45 by the int cast.
						if(percent_format > 0 && percent_format < 3){
							percent_format = 3;
						}
						mSpaceProgressBar.setProgress((int)percent_format);
					} catch (Exception e) {
						// Nothing to do
					}
				}		
				break;
			// Setting the flag before finish lets the later onDestroy end the application.
			case MSG_ID_EXIT:
				bIsExitApp = true;
				MoreActivity.this.finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		// Confirming only posts MSG_ID_EXIT; the flag and finish happen in MyHandler.
		case DIALOG_ID_QUIT_CONFIRM:
            dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_quit_confirm_title)
						.setMessage(R.string.dialog_quit_confirm_msg)
						.setPositiveButton(R.string.btn_confirm, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										mHandler.sendEmptyMessage(MSG_ID_EXIT);
									}
								}
								)
						.setNegativeButton(R.string.btn_cancel, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// User clicked Cancel.
									}
								})
						.create();
			break;
		case DIALOG_ID_CLEAR_CACHE:
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_clear_cache)
						.setMessage(R.string.dialog_prompt_clear_cache)
						.setCancelable(true)
						.setPositiveButton(R.string.btn_confirm, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Both the cache directory and the folder returned by
										// getCacheFolder are deleted on the UI thread, with no
										// result shown to the user.
										TpanApplication app = (TpanApplication) getApplication();
										File inner_cache = app.getCacheDir();
										FileUtil.delete(inner_cache);
										File external_cache = app.getCacheFolder();
										FileUtil.delete(external_cache);
									}
								}
								)
						.setNegativeButton(R.string.btn_cancel, 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// User clicked Cancel.
									}
								})
						.create();
			break;
		case DIALOG_ID_FEEDBACK:
			FeedBack feedback = new FeedBack(this);
			feedback.setTitle(R.string.feedback_title);
			dialog = feedback;
			break;
		case DIALOG_ID_ABOUT:
			dialog = new AboutDialog(this);
			break;
		case DIALOG_ID_LOGOUT_CONFIRM:
            dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_logout_confirm_title)
                        .setMessage(R.string.dialog_logout_confirm_msg)
                        .setPositiveButton(R.string.btn_confirm, 
                        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										TpanApplication app = 
												(TpanApplication) getApplication();
										SharedPreferences prefs = 
												app.getTPanPreferences();
										SharedPreferences.Editor editor 
												= prefs.edit();
										// This removes the stored password and auto-login flag but
										// keeps the username. It then opens LoginActivity with the
										// logout extra set and closes this screen.
										editor.remove(CONST.PREFERENCE_KEY_PASSWORD);
										editor.remove(CONST.PREFERENCE_KEY_AUTOLOGIN);
										editor.commit();
										Intent i = 
												new Intent(MoreActivity.this, 
														LoginActivity.class);
										i.putExtra("logout", true);
										startActivity(i);
										MoreActivity.this.finish();
									}
				                }
                        )
                        .setNegativeButton(R.string.btn_cancel, 
                        		new DialogInterface.OnClickListener() {
                                    @Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
                                        // User clicked Cancel.
                                    }
                                }
                        )
                        .create();
            break;
		}
		return dialog;
	}
	/**
	 * CheckUpdate calls this when the check started from the update row completes; the outcome
	 * does not change this screen.
	 */
	@Override
	public void onUpliveFinish(boolean bSuccess) {
		
		
	}
}
