/*
 * Acts as the tabbed home screen: once a caller is registered with the application's service
 * proxy, it asks the service for the user's top-level folder list and builds one tab per folder
 * from the reply. Startup runs directly in onCreate when the proxy already exists, or later in
 * onConnected after connectService; both paths register the receivers, show the first-run
 * presentation and call initData. The list reply comes back through CallBackImpl as a message to
 * MyHandler, which parses it, calls initTabs and dismisses the waiting dialog. Upload and download
 * broadcasts adjust two counters that MyHandler shows as a title bar badge and saves to the
 * application. The last selected tab and the first-run flag are kept in a preferences file named
 * after the stored user.
 */
package com.dallario.tpan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.service.ITransfer;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.ui.ctrl.AnimTabHost;
import com.dallario.tpan.ui.ctrl.FeedBack;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.Iterator;

/* 首页
 * 包含了5个Activity，分别显示降档内容 
 * */
public class MasterActivity extends TabActivity implements TpanApplication.IConnectObserver {

	/**
	 * Ids for managed dialogs passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_ID_LOGOUT_CONFIRM = 0x9202;
	private static final int DIALOG_ID_FEEDBACK = 0x9203;
	protected static final int DIALOG_ID_NORMAL_PROGRESS = 0x9204;

	private static final String TAG = "TpanApp.Master";

	/**
	 * Local message ids handled by MyHandler in the same switch as the service's CBMSG ids; both
	 * count ids lead to the same badge refresh.
	 */
	private static final int MSG_ID_SHOW_STUDY_STEP = 0x3001;
	private static final int MSG_ID_UPDATE_DOWNLOAD_COUNT = 0x3002;
	private static final int MSG_ID_UPDATE_UPLOAD_COUNT = 0x3003;

	/**
	 * Request code used when the first-run presentation screen is started for a result.
	 */
	private static final int ACTIVITY_CODE_STUDY_STEP = 0x1902;

 
	/*
	 * Reference Services
	 */

	private ICaller mCaller = null;
	/**
	 * Application object holding the service proxy, folders and saved task counts; MyHandler
	 * reassigns it if it is still null.
	 */
	private TpanApplication m_App;
	/**
	 * Opened once in onResume and kept for the activity's life.
	 */
	private TransferDBHelper mDbHelper;
	/**
	 * Main-thread handler, replaced by each startup path and again in registerBroadcastReceiver,
	 * so count messages go to the latest instance.
	 */
	private Handler mHandler = null;
	/**
	 * Set by BackupPhotoBroadcastReceiver and cleared once the backup-finished toast is shown
	 * after uploads drain to zero.
	 */
	private Boolean mIsBackupPhotoTask = false;

	private BroadcastReceiver mTaskFinishReceiver;
	private BackupPhotoBroadcastReceiver mBackupPhotoReceiver;

	private ProgressDialog mNormalWaitingDialog;

	/**
	 * Armed by the first back release; a second release 300 to 2000 ms later finishes the
	 * activity. Any other key release or a tab change disarms it.
	 */
	private boolean bExitNow = false;
	private long mLast_Time_BackPressed;
	/**
	 * Pending task counts fed by broadcasts, never decremented below zero; their sum drives the
	 * badge.
	 */
	private int mUploadTaskCount = 0;
	private int mDownloadTaskCount = 0;

	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.master);
		this.m_App = (TpanApplication) this.getApplication();
		ICallProxy proxy = m_App.getProxy();
		// Without a proxy, the service is bound first and the rest of startup waits for
		// onConnected; otherwise the same steps run here, except the public cache folder and
		// transfer binding that only onConnected does.
		if (proxy == null) {
			m_App.connectService(this);
		} else {
			mHandler = new MyHandler();
			// Service callbacks arrive as messages to this handler, so the list reply is processed
			// on the main thread.
			ICallBack mCallback = new CallBackImpl(mHandler);
			try {
				mCaller = proxy.registerCaller(mCallback);
			} catch (Exception e) {
				Log.e(TAG, "Caller.registerCaller Exception", e);
			}

			SharedPreferences pref = getCurrentUserPreferences();
			// The flag defaults to true for a user with no preferences yet; MyHandler clears it
			// before opening the presentation.
			boolean is_first_run = pref.getBoolean("is_first_run", true);
			if (is_first_run) {
				mHandler.sendEmptyMessage(MSG_ID_SHOW_STUDY_STEP);
			}

			// Created only after startup reaches this point; dispatchTouchEvent checks for null
			// until then.
			mGestureDetector = new GestureDetector(new MyGestureDetector());

			registerBroadcastReceiver();
			// Requests the folder list; tabs appear only when the reply reaches MyHandler.
			initData();
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// 准备工作
		if (mDbHelper == null){
			// Created lazily on the first resume and reused on later resumes.
			mDbHelper = TransferDBHelper.Instance(this);
			mDbHelper.open(true);
		}
	}
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		// Saving on every pause keeps the tab restored by initTabs equal to the one last shown,
		// even if onDestroy never runs.
		saveCurrentTabId();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		Log.d("DEBUG-TPAN", "onDestory");
		// The receivers are registered only once the caller is set up, so they may be missing.
		if (mTaskFinishReceiver != null) {
			unregisterReceiver(mBackupPhotoReceiver);
			unregisterReceiver(mTaskFinishReceiver);
		}
		try {
			m_App.getProxy().unregisterCaller(mCaller.getId());
		} catch (Exception e) {
			// A caller that was never registered is only logged.
			Log.w(TAG, "unregisterCaller Exception", e);
		}
		saveCurrentTabId();
		super.onDestroy();
		// killMe runs after super.onDestroy, and only when the back-key exit flag is still armed
		// at destruction.
		if (bExitNow) {
			TpanApplication app = (TpanApplication) getApplication();
			app.killMe();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		int repCnt = event.getRepeatCount();
		// Back presses with repeat count 0 or 1 are tracked and consumed so that onKeyUp sees
		// isTracking; longer holds go to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && (repCnt == 0 || repCnt == 1)) {
			event.startTracking();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
				&& !event.isCanceled()) {

			// Example: the first release shows the toast and stamps the time. A release 800 ms
			// later falls in the 300 to 2000 window and finishes. One after 150 ms only re-stamps,
			// without a toast. One after 3000 ms toasts again and restarts the window.
			long diff_time = System.currentTimeMillis() - mLast_Time_BackPressed;
			if (bExitNow && (diff_time >= 300) && diff_time <= 2000) {
				finish();
			} else {
				Log.i(TAG, "Will Exit when KeyBack Pressed Again");
				if (diff_time >= 300) {
					Toast.makeText(this, R.string.exit_warning,
							Toast.LENGTH_SHORT).show();
				}
				bExitNow = true;
				mLast_Time_BackPressed = System.currentTimeMillis();
			}
		} else {
			// Any other key release, or a back release that is untracked or canceled, disarms the
			// pending exit.
			bExitNow = false;
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids reuse the string resource ids, so onOptionsItemSelected switches on the
		// same constants.
		menu.add(0, R.string.tab_upload, 0, R.string.tab_upload).setIcon(
				R.drawable.tab_item_upload_sel);
		menu.add(0, R.string.tab_download, 0, R.string.tab_download).setIcon(
				R.drawable.tab_item_download_sel);
		menu.add(0, R.string.menu_logout, 0, R.string.menu_logout).setIcon(
				R.drawable.setting_logout);
		menu.add(0, R.string.menu_feedback, 0, R.string.menu_feedback).setIcon(
				R.drawable.setting_feedback);
		menu.add(0, R.string.tab_more, 0, R.string.tab_more).setIcon(
				R.drawable.tab_item_more_sel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		switch (item.getItemId()) {
		case R.string.tab_upload:
			intent = new Intent(this, UploadActivity.class);
			startActivity(intent);
			break;
		case R.string.tab_download:
			intent = new Intent(this, DownloadActivity.class);
			startActivity(intent);
			break;
		case R.string.tab_more:
			intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			break;
		case R.string.menu_logout:
			this.showDialog(DIALOG_ID_LOGOUT_CONFIRM);
			break;
		case R.string.menu_feedback:
			this.showDialog(DIALOG_ID_FEEDBACK);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the detector reports a handled fling, the event is turned into ACTION_CANCEL before
		// dispatch, so child views drop the gesture instead of treating it as a tap.
		if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_LOGOUT_CONFIRM:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_logout_confirm_title)
					.setMessage(R.string.dialog_logout_confirm_msg)
					.setPositiveButton(R.string.btn_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									TpanApplication app = (TpanApplication) getApplication();
									/* 登出时清空保存的密码和自动登录设置 */
									SharedPreferences pref = app.getTPanPreferences();
									SharedPreferences.Editor editor = pref
											.edit();
									editor.remove(CONST.PREFERENCE_KEY_PASSWORD);
									editor.remove(CONST.PREFERENCE_KEY_AUTOLOGIN);
									editor.commit();
									// The login screen is started with a logout extra, and this
									// activity finishes so that login is left in front.
									Intent i = new Intent(MasterActivity.this,
											LoginActivity.class);
									i.putExtra("logout", true);
									startActivity(i);
									MasterActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_ID_FEEDBACK:
			FeedBack feedback = new FeedBack(this);
			feedback.setTitle(R.string.feedback_title);
			dialog = feedback;
			break;
		case DIALOG_ID_NORMAL_PROGRESS: {
			// Kept in a field so MyHandler can dismiss it when the list reply arrives; it cannot
			// be canceled, so only that path closes it.
			mNormalWaitingDialog = new ProgressDialog(MasterActivity.this);
			mNormalWaitingDialog.setMessage(getString(R.string.loading_list_prompt));
			mNormalWaitingDialog.setCancelable(false);
			mNormalWaitingDialog.setCanceledOnTouchOutside(false);
			mNormalWaitingDialog.setIndeterminate(true);
			dialog = mNormalWaitingDialog;
		}
			break;

		default:
			break;
		}
		return dialog;
	}



	private void initData() {
		try {
			// The folders are fetched from the service and stored on the application before the
			// list request; any failure is logged and skips the remaining steps, including the
			// waiting dialog.
			String cache_path = mCaller.getUserCacheFolder();
			String storage_path = mCaller.getUserStorageFolder();
			m_App.setCacheFolder(new File(cache_path));
			m_App.setStorageFolder(new File(storage_path));
			// The reply is handled by a message on this same thread, so the dialog shown next is
			// up before MyHandler tries to dismiss it.
			mCaller.list(null);
			showDialog(DIALOG_ID_NORMAL_PROGRESS);
		} catch (RemoteException re) {
			Log.e(TAG, "restoreCacheDir or restoreStorageDir from service Error", re);
		} catch (Exception e) {
			Log.e(TAG, "restoreCacheDir or restoreStorageDir from service Error", e);
		}
	}

	private void initTabs(Appsvr.ListResponse response) {
		// -1 marks a missing or unparsable reply; any nonzero code is logged and no tabs are
		// built.
		int error_code = -1;
		if (response != null) {
			error_code = response.getError().getCode();
			if (error_code == 0) {
				final AnimTabHost tabHost = (AnimTabHost) getTabHost();
				final Activity activity = this;
				// A tab switch disarms the back-key exit and records the tab id as an analytics
				// event.
				tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) {
						bExitNow = false;
						MobclickAgent.onEvent(activity, "Master_Tab", tabId);
					}
				});
				tabHost.setAnimationEnable(true);

				TabIndicatorCreator indicator_creator = new TabIndicatorCreator(
						this);
				TabHost.TabSpec tab;
				Intent intent;
				Common.FileInfo3 dir_fi;
				// For Photo
				tab = tabHost.newTabSpec("Photo");
				tab.setIndicator(indicator_creator.create(R.layout.tab_indicator,
						R.drawable.tab_indicator_photo,
						R.string.folder_short_name_picture));
				// Each tab's content is a child activity started with the matching folder's
				// FileInfo3, serialized under the parent extra.
				intent = new Intent(this, MyPhotoActivity.class);
				dir_fi = getFileInfoFromResponse(response, "picture");
				intent.putExtra("parent", dir_fi.toByteArray());
				tab.setContent(intent);
				tabHost.addTab(tab);

				// For Video
				tab = tabHost.newTabSpec("Video");
				tab.setIndicator(indicator_creator.create(R.layout.tab_indicator,
						R.drawable.tab_indicator_video,
						R.string.folder_short_name_video));
				intent = new Intent(this, MyVideoActivity.class);
				dir_fi = getFileInfoFromResponse(response, "video");
				intent.putExtra("parent", dir_fi.toByteArray());
				tab.setContent(intent);
				tabHost.addTab(tab);

				// For Music
				tab = tabHost.newTabSpec("Music");
				tab.setIndicator(indicator_creator.create(R.layout.tab_indicator,
						R.drawable.tab_indicator_music,
						R.string.folder_short_name_music));
				intent = new Intent(this, MyMusicActivity.class);
				dir_fi = getFileInfoFromResponse(response, "music");
				intent.putExtra("parent", dir_fi.toByteArray());
				tab.setContent(intent);
				tabHost.addTab(tab);

				// For File
				tab = tabHost.newTabSpec("File");
				tab.setIndicator(indicator_creator.create(R.layout.tab_indicator,
						R.drawable.tab_indicator_file, R.string.folder_short_name_file));
				intent = new Intent(this, MyFileActivity.class);
				dir_fi = getFileInfoFromResponse(response, "file");
				intent.putExtra("parent", dir_fi.toByteArray());
				tab.setContent(intent);
				tabHost.addTab(tab);

				// For Document
				dir_fi = getFileInfoFromResponse(response, "document");
				if (dir_fi != null){
					tab = tabHost.newTabSpec("Document");
					tab.setIndicator(indicator_creator.create(R.layout.tab_indicator,
							R.drawable.tab_indicator_document,
							R.string.folder_short_name_document));
					intent = new Intent(this, MyDocumentActivity.class);

					intent.putExtra("parent", dir_fi.toByteArray());
					tab.setContent(intent);
					tabHost.addTab(tab);
				}
				// Restores the tag saved by saveCurrentTabId, defaulting to Photo on first use.
				SharedPreferences pref = getCurrentUserPreferences();
				String last_tag = pref.getString("LastTag", "Photo");
				tabHost.setCurrentTabByTag(last_tag);
				return;
			}
		}
		Log.i(TAG, "Get File List Error: " + error_code);
	}

	private Common.FileInfo3 getFileInfoFromResponse(
			Appsvr.ListResponse response, String name) {
		// Linear scan returning the first entry whose name matches regardless of case, so Picture
		// matches picture, or null when none does.
		Iterator<Common.FileInfo3> iter = response.getFileListList().iterator();
		while (iter.hasNext()) {
			Common.FileInfo3 fi = iter.next();
			if (fi.getName().equalsIgnoreCase(name))
				return fi;
		}
		return null;
	}

	private SharedPreferences getCurrentUserPreferences() {
		SharedPreferences pref = m_App.getTPanPreferences();
		// Per-user preferences live in a file named after the stored username, or unknown when
		// none is stored, so different accounts keep separate tabs and first-run flags.
		String username = pref.getString(CONST.PREFERENCE_KEY_USERNAME, "unknown");
		SharedPreferences user_pref = getSharedPreferences(username, Context.MODE_PRIVATE);
		return user_pref;
	}

	private void saveCurrentTabId() {
		AnimTabHost tabHost = (AnimTabHost) getTabHost();
		// Stores the current tag under LastTag in the per-user file; called from both onPause and
		// onDestroy.
		String tag = tabHost.getCurrentTabTag();
		SharedPreferences user_pref = getCurrentUserPreferences();
		SharedPreferences.Editor editor = user_pref.edit();
		editor.putString("LastTag", tag);
		editor.commit();
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Thresholds in pixels and pixels per second: horizontal travel over 240, vertical drift
		 * at most 200 and horizontal speed over 200.
		 */
		private static final int SWIPE_MIN_DISTANCE = 240;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		/**
		 * Swipes start from the tab shown and wrap: with 5 tabs the maximum index is 4, a
		 * right-to-left swipe at 4 goes to 0, and a left-to-right swipe at 0 goes to 4.
		 */
		private int mCurrentViewIndex = 0;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			AnimTabHost tabHost = (AnimTabHost) getTabHost();
			// The index is re-read from the tab host on every fling, so tab switches made by taps
			// are respected.
			int max_tab_index = tabHost.getTabCount() - 1;
			mCurrentViewIndex = tabHost.getCurrentTab();
			// Any exception inside the checks is swallowed and the fling reports false, letting
			// the touch dispatch normally.
			try {
				// Mostly vertical drags are ignored; a vertical drift of 250 pixels returns false
				// even after a long horizontal move.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return result;
				}
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// Example: x moving from 600 to 300 at 500 px/s travels 300, which is over
					// 240, so the next tab is selected.
					if (mCurrentViewIndex == max_tab_index) {
						mCurrentViewIndex = 0;
					} else {
						mCurrentViewIndex++;
					}
					tabHost.setCurrentTab(mCurrentViewIndex);
					result = true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mCurrentViewIndex == 0) {
						mCurrentViewIndex = max_tab_index;
					} else {
						mCurrentViewIndex--;
					}
					tabHost.setCurrentTab(mCurrentViewIndex);
					result = true;
				}
			} catch (Exception e) {
				// nothing
			}
			return result;
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CBMSG.MSG_ID_LIST_FINISH: // file list response from the service
				// The service puts the serialized ListResponse under data. Any parse or other
				// failure calls initTabs with null so the error is logged, and the dialog is
				// dismissed either way.
				Bundle bundle = msg.peekData();
				try {
					byte[] data = bundle.getByteArray("data");
					Appsvr.ListResponse response = Appsvr.ListResponse.parseFrom(data);
					initTabs(response);
				} catch (InvalidProtocolBufferException ipbe) {
					Log.e(TAG, "InvalidProtocolBufferException", ipbe);
					initTabs(null);
				}catch (Exception e) { 
					Log.e(TAG, e.getMessage(), e);
					initTabs(null);
				}
				if(mNormalWaitingDialog != null)
					mNormalWaitingDialog.dismiss();
				break;
			case MSG_ID_SHOW_STUDY_STEP:
				// The first-run flag is cleared before the presentation opens, so it is shown once
				// per user.
				SharedPreferences user_pref = getCurrentUserPreferences();
				SharedPreferences.Editor editor = user_pref.edit();
				editor.putBoolean("is_first_run", false);
				editor.commit();
				Intent i = new Intent(MasterActivity.this,
						PresentationActivity.class);
				startActivityForResult(i, ACTIVITY_CODE_STUDY_STEP);
				break;
			case MSG_ID_UPDATE_DOWNLOAD_COUNT:
			case MSG_ID_UPDATE_UPLOAD_COUNT:
				TextView txt_task_count = (TextView) findViewById(R.id.titlebar_button_right_task_count);
				if (txt_task_count != null) {
					// The badge shows the combined count, capped as a plus sign: 3 uploads and 2
					// downloads show 5, 7 and 4 show +, and zero hides the badge.
					int current_count = mDownloadTaskCount + mUploadTaskCount;
					if (current_count == 0) {
						txt_task_count.clearAnimation();
						txt_task_count.setVisibility(View.INVISIBLE);
					} else {
						String count_txt;
						if (current_count >= 10){
							count_txt = "+";
						}else{
							count_txt = current_count + "";
						}
						txt_task_count.setText(count_txt);
						// The flashing animation is attached only when the badge turns visible,
						// not on every count change.
						if (txt_task_count.getVisibility() != View.VISIBLE) {
							txt_task_count.setVisibility(View.VISIBLE);
							Animation anim_alpha_flash = AnimationUtils
									.loadAnimation(MasterActivity.this,
											R.anim.alpha_flash);
							txt_task_count.setAnimation(anim_alpha_flash);
						}
					}
				}
				// save task count to preference
				if (m_App == null)
					m_App = (TpanApplication) getApplication();
				// Counts are written to the application on every update, even when the badge view
				// is absent.
				m_App.saveUploadTaskCount(mUploadTaskCount);
				m_App.saveDownloadTaskCount(mDownloadTaskCount);
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	private class TabIndicatorCreator {

		private Context m_context;

		public TabIndicatorCreator(Context context) {
			m_context = context;
		}

		/**
		 * Inflates an indicator without a parent, uses the title string id as its view id, and
		 * fills in its icon and title.
		 */
		public View create(int layout_id, int icon_id, int text_id) {
			View tab_view = LayoutInflater.from(m_context).inflate(layout_id,
					null);
			tab_view.setId(text_id);
			ImageView indicator_icon = (ImageView) tab_view
					.findViewById(R.id.tab_indicator_icon);
			indicator_icon.setImageResource(icon_id);
			TextView indicator_txt = (TextView) tab_view
					.findViewById(R.id.tab_indicator_title);
			indicator_txt.setText(text_id);
			return tab_view;
		}
	}

	private class TaskFinishBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "TaskFinishBroadcastReceiver receive: " + action);
			if ("tpan.intent.action.DOWNLOAD_FINISH".equals(action)
					|| "tpan.intent.action.CANCEL_DOWNLOAD".equals(action)) {
				// download finished or canceled, update current download task count
				if (mDownloadTaskCount > 0)
					mDownloadTaskCount--;
				// The badge refresh runs on the handler rather than directly in the receiver.
				mHandler.sendEmptyMessage(MSG_ID_UPDATE_DOWNLOAD_COUNT);
			} else if ("tpan.intent.action.UPLOAD_FINISH".equals(action)
					|| "tpan.intent.action.CANCEL_UPLOAD".equals(action)) {
				if (mUploadTaskCount > 0)
					mUploadTaskCount--;
				// When uploads drain to zero during a photo backup, the backup-finished toast is
				// shown.
				if (mUploadTaskCount == 0)
					showBackupPhotoFinsh(mIsBackupPhotoTask);
				mHandler.sendEmptyMessage(MSG_ID_UPDATE_UPLOAD_COUNT);
			} else if ("tpan.intent.action.DOWNLOAD_FILES".equals(action)) {
				mDownloadTaskCount++;
				mHandler.sendEmptyMessage(MSG_ID_UPDATE_DOWNLOAD_COUNT);
			} else if ("tpan.intent.action.UPLOAD_FILES".equals(action)) {
				Log.d(TAG, "CONST.INTENT_ACTION_UPLOAD_FILES 2");
				// The upload count is read from the ordered broadcast's result extras rather than
				// the intent; a missing bundle leaves the count unchanged, and a missing extra
				// adds 0.
				Bundle bundle = getResultExtras(false);
				if (bundle != null) {
					int task_count = bundle
							.getInt("tpan.intent.extra.task_count");
					Log.d(TAG, "receiver task count: " + task_count);
					mUploadTaskCount += task_count;
					mHandler.sendEmptyMessage(MSG_ID_UPDATE_UPLOAD_COUNT);
				}
			} else if ("tpan.intent.action.RE_DOWNLOAD_FILES".equals(action)) {
				mDownloadTaskCount++;
				mHandler.sendEmptyMessage(MSG_ID_UPDATE_DOWNLOAD_COUNT);
			} else if ("tpan.intent.action.RE_UPLOAD_FILES".equals(action)) {
				mUploadTaskCount++;
				mHandler.sendEmptyMessage(MSG_ID_UPDATE_UPLOAD_COUNT);
			}

			Log.i(TAG, "receiver task count" + mUploadTaskCount);
		}
	}

	private void registerBroadcastReceiver() {
		// Replaces the handler assigned by the caller, so count messages from the receivers go to
		// this instance.
		mHandler = new MyHandler();
		// register task finish broadcast receivers
		mTaskFinishReceiver = new TaskFinishBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("tpan.intent.action.DOWNLOAD_FINISH");
		filter.addAction("tpan.intent.action.UPLOAD_FINISH");
		filter.addAction("tpan.intent.action.CANCEL_DOWNLOAD");
		filter.addAction("tpan.intent.action.CANCEL_UPLOAD");
		filter.addAction("tpan.intent.action.DOWNLOAD_FILES");
		filter.addAction("tpan.intent.action.UPLOAD_FILES");
		filter.addAction("tpan.intent.action.RE_DOWNLOAD_FILES");
		filter.addAction("tpan.intent.action.RE_UPLOAD_FILES");
		// High priority places this receiver early when these broadcasts are sent ordered.
		filter.setPriority(999);
		registerReceiver(mTaskFinishReceiver, filter);
		// register backup photo task broadcast receivers
		mBackupPhotoReceiver = new BackupPhotoBroadcastReceiver();
		IntentFilter backUpFilter = new IntentFilter();
		backUpFilter.addAction("tpan.intent.action.BACKUP_PHOTO_TASK");
		registerReceiver(mBackupPhotoReceiver, backUpFilter);
	}

	private class BackupPhotoBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Marks the current uploads as a photo backup; the flag lasts until the upload count
			// drains to zero.
			if ("tpan.intent.action.BACKUP_PHOTO_TASK".equals(action)) {
				mIsBackupPhotoTask = true;
			}
		}
	}

	private void showBackupPhotoFinsh(boolean isBackupPhotoTask) {
		// Toasts only for a backup run, then clears the flag so later uploads do not repeat it.
		if (isBackupPhotoTask) {
			Toast.makeText(this, R.string.backup_photo_task_finish,
					Toast.LENGTH_LONG).show();
			mIsBackupPhotoTask = false;
		}
	}
 
	protected void showLoadProgress() {
		AnimTabHost tabHost = (AnimTabHost) getTabHost();
		// Shows a flashing dot on the current tab's indicator when its layout contains one.
		ImageView dot_progress = (ImageView) tabHost.getCurrentTabView()
				.findViewById(R.id.progress_dot);
		if (dot_progress != null) {
			dot_progress.setVisibility(View.VISIBLE);
			Animation anim_alpha_flash = AnimationUtils.loadAnimation(
					MasterActivity.this, R.anim.alpha_flash);
			dot_progress.setAnimation(anim_alpha_flash);
		}

	}

	@Override
	public void onConnected(boolean done) {
		Log.d(TAG, "ConnectObserver.onConnected()");

		// Runs the startup that onCreate deferred; unlike that path, it also stores the public
		// cache folder and binds the transfer service when none is bound.
		mHandler = new MyHandler();
		ICallProxy proxy = m_App.getProxy();
		ICallBack mCallback = new CallBackImpl(mHandler);
		try {
			mCaller = proxy.registerCaller(mCallback);
		} catch (Exception e) {
			Log.e(TAG, "Caller.registerCaller Exception", e);
		}
		// If registration failed, no receivers, gestures or list request are set up.
		if (mCaller != null) {
			try {
				String cache_dir = mCaller.getPublicCacheFolder();
				m_App.setPublicCacheDir(new File(cache_dir));
				ITransfer transferService = m_App.getTransfer();
				if (transferService == null) {
					m_App.bindTransfer(null);
				}
			} catch (Exception e) {
				Log.e(TAG, "Remote Call Exception", e);
			}
			SharedPreferences pref = getCurrentUserPreferences();
			boolean is_first_run = pref.getBoolean("is_first_run", true);
			if (is_first_run) {
				mHandler.sendEmptyMessage(MSG_ID_SHOW_STUDY_STEP);
			}

			mGestureDetector = new GestureDetector(new MyGestureDetector());

			registerBroadcastReceiver();
			initData();
		}
	}

	protected void hideLoadProgress(String tag) {
		AnimTabHost tabHost = (AnimTabHost) getTabHost();
		// Looks the indicator up by tag, so it can clear the dot on a tab other than the current
		// one.
		ImageView dot_progress = (ImageView) tabHost.getTabByTag(tag)
				.findViewById(R.id.progress_dot);
		if (dot_progress != null) {
			dot_progress.clearAnimation();
			dot_progress.setVisibility(View.GONE);
		}
	}
}
