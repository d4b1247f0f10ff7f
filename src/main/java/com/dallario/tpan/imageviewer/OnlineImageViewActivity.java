/*
 * Shows the entries of one remote folder as swipeable pages. For each entry it fetches a 144x144
 * thumbnail, a 1024x768 preview or the original file into local folders that mirror the remote
 * path. onCreate derives those folders from the folder stack in the intent, onResume registers a
 * caller and requests the listing, and MyHandler passes the reply to fillData, which filters and
 * sorts the entries and builds the pager. Missing files are queued by addTask into three id lists,
 * each drained by its own AsyncTask loader, and the loaders' results return on the UI thread
 * through refreshSwitcher and setAdapter. mCurrentIndex, the parallel mDatas and mDataExtends
 * lists and the task lists are shared between the UI thread and the loaders, and the task lists
 * are only touched under the activity's lock.
 */
package com.dallario.tpan.imageviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dallario.tpan.CONST;
import com.dallario.tpan.R;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICallBack;
import com.dallario.tpan.service.ICallProxy;
import com.dallario.tpan.service.ICaller;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.ui.BaseActivity;
import com.dallario.tpan.ui.ctrl.MyPagerAdapter;
import com.dallario.tpan.util.FileInfoComparator;
import com.dallario.tpan.util.ImageUtil;
import com.dallario.tpan.util.NetworkUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OnlineImageViewActivity extends BaseActivity implements
		ViewSwitcher.ViewFactory {
	// ---- Common Members ----
	private int mTotalImage;

	/**
	 * Index into mDatas of the page being shown. It is restored from saved state, returned to the
	 * caller on back, and moved only by getNextImage and getPreviousImage.
	 */
	private int mCurrentIndex;

	/**
	 * Folders parsed from the intent extras stack_0, stack_1 and so on; the last entry is the
	 * folder that loadData lists, so the intent must carry at least one.
	 */
	private List<Common.FileInfo3> mFolderStack;

	/**
	 * Local folder for downloaded originals: the app storage folder with each stack name appended
	 * in order.
	 */
	private File mCurrentStorageFolder;

	/**
	 * Cache folder for 144x144 thumbnails, built as the "small" cache folder plus the same stack
	 * names.
	 */
	private File mCurrentCacheDir;
	
	/**
	 * Cache folder for 1024x768 previews, built as the "big" cache folder plus the same stack
	 * names.
	 */
	private File mBigpicDir;
	
	/**
	 * The sorted listing; a list index here is the page position and the task id used by every
	 * loader.
	 */
	private List<Common.FileInfo3> mDatas;
	
	/**
	 * Per-page paths handed to MyPagerAdapter; null marks a page with nothing to draw yet.
	 */
	private List<String> mListViewPath;
	
	/**
	 * Holds one DataExtendInfo per mDatas entry at the same index, written by the loaders from
	 * background threads.
	 */
	private List<DataExtendInfo> mDataExtends;

	/**
	 * Pending ids for the preview loader; this list and the two below are changed only under the
	 * activity's lock.
	 */
	private List<Integer> mPreviewTaskList;

	private List<Integer> mThumbnailTaskList;

	private List<Integer> mNormalTaskList;

	/**
	 * The running loader or null; each loader sets its own field to null under the lock when it
	 * stops, so addTask knows to start a new one.
	 */
	private AsyncTask<Void, Object, Void> mThumbnailLoader;

	private AsyncTask<Void, Object, Void> mPreviewLoader;

	private AsyncTask<Void, Object, Void> mNormalLoader;

	// ---- Components ----
	private ViewPager mViewPager;

	private LinearLayout mBottomBar;

	private TextView mBottomProgress;

	private ProgressBar mProgressBar;

	// ---- Logic Members ----
	private TpanApplication mApp;

	private GestureDetector mGestureDetector;

	private Handler mHandler;

	private ICaller mCaller;

	private MyPagerAdapter mMyPagerAdapter;
	// ---- Constants ----
	private static final int MSG_ID_TIMEOUT = 0x01;
	private static int POSTDELY_TIME = 3000;


	/**
	 * Per-entry fetch state. Each state starts at 1, meaning that kind of file may still be
	 * fetched, and a loader sets it to 0 when that kind fails. When all three are 0 the entry is
	 * shown as "notsupportformat".
	 */
	private class DataExtendInfo {
		public int thumbnail_state;

		public int preview_state;

		public int original_state;

		/**
		 * Set once a preview has been tried, after which thumbnail results no longer replace the
		 * page.
		 */
		public boolean preview_has_loaded;

		public DataExtendInfo() {
			thumbnail_state = 1;
			preview_state = 1;
			original_state = 1;
			preview_has_loaded = false;
		}
	}

	/**
	 * Runs on the UI thread and receives both the listing reply and the toolbar timeout.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CallBackImpl.CBMSG.MSG_ID_LIST_FINISH:
				// The empty bundle sent by loadData's error path has no "data" array, so parsing
				// fails and a catch branch passes null on.
				byte[] data = msg.peekData().getByteArray("data");
				Appsvr.ListResponse response;
				try {
					response = Appsvr.ListResponse.parseFrom(data);
					fillData(response);
				} catch (InvalidProtocolBufferException ipbe) {
					Log.w("TpanApp.Activity",
							"InvalidProtocolBufferException in handleMessage",
							ipbe);
					// A null response makes fillData take its error path, so a bad reply still
					// clears the spinner and informs the user.
					fillData(null);
				} catch (Exception e) {
					Log.w("TpanApp.Activity", "Exception in handleMessage",
							e);
					fillData(null);
				}
				break;
			case MSG_ID_TIMEOUT:
				// The timeout only hides the toolbar, never shows it.
				switchToolbar(true);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_online_image_viewer);
		
		mApp = (TpanApplication) this.getApplication();
		mCurrentStorageFolder = mApp.getStorageFolder();
		mCurrentCacheDir = new File(mApp.getCacheFolder(), "small");
		mBigpicDir = new File(mApp.getCacheFolder(), "big");
		Intent intent = getIntent();
		// A saved index wins over the intent's, so rotation keeps the page the user was on.
		if (savedInstanceState != null) {
			mCurrentIndex = savedInstanceState.getInt("LAST_VIEW_INDEX");
		} else {
			mCurrentIndex = intent.getIntExtra("index", 0);
		}
		mFolderStack = new ArrayList<Common.FileInfo3>();
		int size = intent.getIntExtra("stack_counter", 0);
		for (int count = 0; count < size; count++) {
			try {
				Common.FileInfo3 finfo = Common.FileInfo3.parseFrom(intent
						.getByteArrayExtra("stack_" + count));
				mFolderStack.add(finfo);
				String fname = finfo.getName();
				// Appending each stack name to all three folders keeps them parallel to the remote
				// path; a stack entry that fails to parse is logged and its name is not appended.
				mCurrentStorageFolder = new File(mCurrentStorageFolder, fname);
				mCurrentCacheDir = new File(mCurrentCacheDir, fname);
				mBigpicDir = new File(mBigpicDir, fname);
			} catch (InvalidProtocolBufferException e) {
				Log.w("TpanApp.Activity",
						"InvalidProtocolBufferException in OnlineImageViewActivity.onCreate",
						e);
			}
		}
		initCtrls();

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// mDatas is created only when a listing succeeds, so after a failed listing a later resume
		// registers a new caller and lists again.
		if (mDatas == null) {
			mHandler = new MyHandler();
			ICallBack callback = new CallBackImpl(mHandler);
			ICallProxy proxy = mApp.getProxy();
			try {
				// If registration fails, mCaller stays null and the exception from loadData's call
				// is caught there.
				mCaller = proxy.registerCaller(callback);
			} catch (Exception e) {
				Log.e("TpanApp.Activity",
						"Caller.registerCaller Exception", e);
			}
			mThumbnailTaskList = new ArrayList<Integer>();
			mPreviewTaskList = new ArrayList<Integer>();
			mNormalTaskList = new ArrayList<Integer>();
			// start load data
			loadData();
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// The current index goes back to the calling activity so it can reposition on its own
		// list.
		i.putExtra("LAST_VIEW_INDEX",mCurrentIndex);
		setResult(RESULT_OK,i);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Each running loader is cancelled, so no result is published into a destroyed activity.
		if (mThumbnailLoader != null && !mThumbnailLoader.isCancelled()) {
			mThumbnailLoader.cancel(true);
		}
		if (mPreviewLoader != null && !mPreviewLoader.isCancelled()) {
			mPreviewLoader.cancel(true);
		}
		if (mNormalLoader != null && !mNormalLoader.isCancelled()) {
			mNormalLoader.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches go through the gesture detector only while the pager has a focused page, which
		// is how a single tap reaches MyGestureDetector.
		HawkView hv = (HawkView) mViewPager.getFocusedChild();
		if (hv != null) {
			mGestureDetector.onTouchEvent(ev);
		}
		// While the focused view's checkmin() returns false, the event goes straight to that view
		// and the pager never sees it, so a swipe doesn't change the page.
		if (hv == null || hv.checkmin()) {
			return super.dispatchTouchEvent(ev);
		} else {
			hv.dispatchTouchEvent(ev);
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putInt("LAST_VIEW_INDEX", mCurrentIndex);
		}
	}

	/**
	 * ViewSwitcher factory producing a black HawkView that fills its parent.
	 */
	public View makeView() {
		HawkView hawkView = new HawkView(this);
		hawkView.setBackgroundColor(getResources().getColor(R.color.black));
		hawkView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return hawkView;
	}

	@Override
	protected void initCtrls() {
		super.initCtrls();
		mBottomBar = (LinearLayout) findViewById(R.id.bottom_button_container);
		mBottomProgress = (TextView) findViewById(R.id.view_pic_bottom_bar_progress);
		
		mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
		mProgressBar.setVisibility(View.VISIBLE);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(onPageChangeListener);
		if (mViewPager != null) {
			// No adapter exists yet at this point; setAdapter sets the current item again once the
			// listing arrives.
			mViewPager.setCurrentItem(mCurrentIndex);
		}
		mGestureDetector = new GestureDetector(this,new MyGestureDetector());
		hideRightButtonOfTitle();
		setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		// The bottom buttons rotate the shown image: left counter-clockwise, right clockwise.
		setLeftButtonOfBottom(R.drawable.bottombar_btn_left_back_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clockWise(false);
			}
		});
		setRightButtonOfBottom(R.drawable.bottombar_btn_right_back_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clockWise(true);
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu Key
			if (mBottomBar != null) {
				// Passing true when the bar is visible hides it; passing false when it is hidden
				// makes switchToolbar show it, so Menu toggles the bars.
				switchToolbar(mBottomBar.getVisibility() == View.VISIBLE);
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	protected void goBack() {
		onBackPressed();
	}

	private void loadData() {
		Common.FileInfo3 finfo = mFolderStack.get(mFolderStack.size() - 1);
		boolean hasError = false;
		try {
			// The reply arrives asynchronously through the CallBackImpl wrapping mHandler as a
			// list-finish message.
			mCaller.list(finfo.getId());
		} catch (RemoteException re) {
			Log.e("TpanApp.Activity", "loadData RemoteException", re);
			hasError = true;
		} catch (Exception e) {
			Log.e("TpanApp.Activity", "loadData Exception", e);
			hasError = true;
		}
		// A failed call posts a list-finish message itself, so the error path in fillData runs
		// just as for a bad reply.
		if (hasError) {
			Message msg = Message.obtain();
			msg.what = CallBackImpl.CBMSG.MSG_ID_LIST_FINISH;
			msg.setTarget(mHandler);
			msg.setData(new Bundle());
			msg.sendToTarget();
		}
	}

	private void fillData(Appsvr.ListResponse response) {
		// -1 stands for a missing response in the logged error code.
		int retCode = -1;
		if (response != null) {
			retCode = response.getError().getCode();
			if (retCode == 0) {
				Log.i("TpanApp.Activity", "File Count: "
						+ response.getFileListCount() + " in folder: "
						+ response.getFile().getName());
				recombineData(response);
				// With no entries counted by recombineData, no adapter is built.
				if (mTotalImage > 0) {
					// Besides returning a path, getCurrentImage queues downloads for whatever the
					// current entry is missing.
					String image_path = getCurrentImage();
					if (image_path != null) {
						mProgressBar.setVisibility(View.GONE);
					}
					addPreLoadImageToTask();
					setAdapter(image_path);
				}
				return;
			}
		}
		Log.i("TpanApp.Activity", "Get File List Error: " + retCode);
		mProgressBar.setVisibility(View.GONE);
		// The network check decides between a short toast for a server error and the no-network
		// dialog.
		boolean has_network = NetworkUtil.getNetWorkStatus(this, false, -1);
		if (has_network)
			Toast.makeText(this, R.string.dialog_get_sub_list_error_title,
					Toast.LENGTH_SHORT).show();
		else {
			showMyDialog(DIALOG_ID_NO_NETWORK, null);
		}
	}

	private void recombineData(Appsvr.ListResponse response) {
		// Both lists are refilled together so that every index in mDatas has its DataExtendInfo at
		// the same index.
		if (mDatas == null) {
			mDatas = new ArrayList<Common.FileInfo3>();
			mDataExtends = new ArrayList<DataExtendInfo>();
		} else {
			mDatas.clear();
			mDataExtends.clear();
		}
		// mTotalImage counts the kept entries whose prop has bit 0x100 set; the preload windows
		// use it as their upper bound.
		mTotalImage = 0;
		for (int i = 0; i < response.getFileListCount(); i++) {
			Common.FileInfo3 fitem = response.getFileList(i);
			String fname = fitem.getName();
			// An entry is kept only if its name stays inside all three local folders, since every
			// loader writes files under those names.
			if (!isInsideFolder(mCurrentStorageFolder, fname)
					|| !isInsideFolder(mCurrentCacheDir, fname)
					|| !isInsideFolder(mBigpicDir, fname)) {
				Log.w("TpanApp.Activity", "Skipping file with invalid name: " + fname);
				continue;
			}
			if ((fitem.getProp() & 0x100) == 0x100) {
				mTotalImage++;
			}
			mDatas.add(fitem);
			mDataExtends.add(new DataExtendInfo());
		}
		// Only mDatas is sorted; the index pairing still holds because every DataExtendInfo is
		// still in its fresh state.
		Collections.sort(mDatas, new FileInfoComparator.OpTimeAndMIMETypeComparator("image"));

	}

	/**
	 * Resolves both paths with getCanonicalPath and checks that the child lies under the base
	 * followed by a separator. For example, with base /a/b the name x gives /a/b/x and passes,
	 * while ../c gives /a/c and fails. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, String name) {
		try {
			String basePath = base.getCanonicalPath();
			String childPath = new File(base, name).getCanonicalPath();
			return childPath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int arg0) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// The pager's position is compared with mCurrentIndex only once scrolling is idle, to
			// tell a forward swipe from a backward one.
			int currentId = mViewPager.getCurrentItem();
			Log.d("tag", "onPageScrollStateChanged---------" + arg0
					+ "---currentId---" + currentId + "--mCurrentIndex--"
					+ mCurrentIndex);
			String new_image_path = null;
			// With one counted entry or none there is nowhere to move, so swipes are ignored.
			if (mTotalImage > 1  && arg0 == ViewPager.SCROLL_STATE_IDLE) {
				if (currentId > mCurrentIndex) {
					// A page change drops any rotation, so the next rotate starts from 0.
					angle = 0;
					preLoadNext = true;
					// Preloads are queued before getNextImage moves the index, so the window is
					// taken around the page being left.
					addPreLoadImageToTask();
					// The new index is the next entry with bit 0x100, which need not be the page
					// the pager landed on; setAdapter then moves the pager there.
					new_image_path = getNextImage();
					switchToolbar(true);
					firstOrLastPicture();
					mProgressBar.setVisibility(View.VISIBLE);
					Log.d("tag", "new_image_path----" + new_image_path);
				} else if (currentId < mCurrentIndex) {
					angle = 0;
					preLoadNext = false;
					addPreLoadImageToTask();
					new_image_path = getPreviousImage();
					switchToolbar(true);
					firstOrLastPicture();
					mProgressBar.setVisibility(View.VISIBLE);
					Log.d("tag", "new_image_path----" + new_image_path);
				}
				if (new_image_path != null) {
					setAdapter(new_image_path);
				}
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

	};
	/**
	 * Posts MSG_ID_TIMEOUT, which MyHandler turns into hiding the toolbar.
	 */
	private class scheduledRunable implements Runnable {
		public void run() {
			Log.d("tag","scheduledRunable");
			mHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
		}
	}

	private void refreshSwitcher(Object... values) {
		// The values are the path, the entry index and the thumbnail type, in the order the
		// loaders pass them to publishProgress.
		String target_path = (String) values[0];
		int position = (Integer) values[1];
		int thumb_type = (Integer) values[2];
		// Results for any page other than the one shown are dropped here; the file stays in its
		// folder and is found by later lookups.
		if (mCurrentIndex == position) {
			// thumbnail paths carry a leading '?'
			if (thumb_type == CONST.THUMB_TYPE.THUMB_144X144
					&& target_path != null && !target_path.startsWith("?")) {
				target_path = "?" + target_path;
			}
			// A null path means nothing is ready yet, so the spinner stays up.
			if (target_path != null)
				mProgressBar.setVisibility(View.GONE);
			else
				mProgressBar.setVisibility(View.VISIBLE);
			addPreLoadImageToTask();
			setAdapter(target_path);
		}
	}

	private void refreshFileinfo() {

		String title = mDatas.get(mCurrentIndex).getName();
		setTitle(title);

		// Shows a one-based position, for example index 4 of 10 entries gives "5/10"; the total is
		// mDatas.size(), not mTotalImage.
		String pos = new StringBuilder(String.valueOf(mCurrentIndex + 1))
				.append("/").append(mDatas.size()).toString();
		if (mBottomProgress != null) {
			mBottomProgress.setText(pos);
		}
	}

	private void switchToolbar(boolean forceHide) {

		if (mBottomBar != null) {
			// With forceHide the bars can only be hidden; otherwise each call flips them between
			// hidden and shown.
			if (forceHide) {
				if (mBottomBar.getVisibility() == View.VISIBLE) {
					Animation aniTopOut = AnimationUtils.loadAnimation(this,
							R.anim.push_top_out);
					Animation aniBottomOut = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_out);
					mBottomBar.setAnimation(aniBottomOut);
					mBottomBar.setVisibility(View.GONE);
					 setVisiableOfTopBar(View.GONE, aniTopOut);
				}
			} else {
				if (mBottomBar.getVisibility() == View.GONE) {
					// The title and position are refreshed just before the bars appear, so they
					// match the current page.
					refreshFileinfo();
					Animation aniTopIn = AnimationUtils.loadAnimation(this,
							R.anim.push_top_in);
					Animation aniBottomIn = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_in);
					mBottomBar.setAnimation(aniBottomIn);
					mBottomBar.setVisibility(View.VISIBLE);
					 setVisiableOfTopBar(View.VISIBLE,aniTopIn);
				} else if (mBottomBar.getVisibility() == View.VISIBLE) {
					Animation aniTopOut = AnimationUtils.loadAnimation(this,
							R.anim.push_top_out);
					Animation aniBottomOut = AnimationUtils.loadAnimation(this,
							R.anim.push_bottom_out);
					mBottomBar.setAnimation(aniBottomOut);
					mBottomBar.setVisibility(View.GONE);
					 setVisiableOfTopBar(View.GONE,aniTopOut);
				}
			}
		}
	}

	/**
	 * Type 0 feeds the original queue, 51 the preview queue and 1 the thumbnail queue. An id
	 * already queued beyond the head is moved to the front so the latest request runs next; any
	 * other id is appended. A loader is created only when none is running, because a running one
	 * keeps draining its list until it is empty. The loaders take their ids and stop under the same
	 * lock, so no id is lost between threads.
	 */
	private synchronized boolean addTask(int task_id, int thumb_type) {
		int pos;
		// The thumb_type selects the queue and its loader class; any other type is ignored.
		if (thumb_type == CONST.THUMB_TYPE.NORMAL) {
			pos = mNormalTaskList.indexOf(task_id);
			if (pos > 0) {
				mNormalTaskList.remove(pos);
				mNormalTaskList.add(0, task_id);
			} else {
				mNormalTaskList.add(task_id);
			}
			if (mNormalLoader == null
					|| mNormalLoader.getStatus() != AsyncTask.Status.RUNNING) {
				mNormalLoader = new OriginalLoadTask();
				mNormalLoader.execute();
			}
		} else if (thumb_type == CONST.THUMB_TYPE.THUMB_1024X768) {
			pos = mPreviewTaskList.indexOf(task_id);
			if (pos > 0) {
				mPreviewTaskList.remove(pos);
				mPreviewTaskList.add(0, task_id);
			} else {
				mPreviewTaskList.add(task_id);
			}
			if (mPreviewLoader == null
					|| mPreviewLoader.getStatus() != AsyncTask.Status.RUNNING) {
				mPreviewLoader = new PreviewLoadTask();
				mPreviewLoader.execute();
			}
		} else if (thumb_type == CONST.THUMB_TYPE.THUMB_144X144) {
			pos = mThumbnailTaskList.indexOf(task_id);
			if (pos > 0) {
				mThumbnailTaskList.remove(pos);
				mThumbnailTaskList.add(0, task_id);
			} else {
				mThumbnailTaskList.add(task_id);
			}
			if (mThumbnailLoader == null
					|| mThumbnailLoader.getStatus() != AsyncTask.Status.RUNNING) {
				mThumbnailLoader = new ThumbnailLoadTask();
				mThumbnailLoader.execute();
			}
		}
		// The result is always true and no caller reads it.
		return true;
	}

	private String getPreviousImage() {

		int id = mCurrentIndex;
		boolean bFound = false;
		// Walks back from the current index. An entry with prop bit 1 stops the walk without
		// moving; the first entry with bit 0x100 becomes the new index. For example, at index 3,
		// with entry 2 having neither bit and entry 1 having 0x100, the index becomes 1.
		while ((--id) >= 0) {
			Common.FileInfo3 finfo = mDatas.get(id);
			int prop = finfo.getProp();
			if ((prop & 1) == 1) {
				break;
			} else if ((prop & 0x100) == 0x100) {
				bFound = true;
				break;
			}
		}
		// If nothing qualifies the index stays put, and the current entry's path is returned
		// again.
		if (bFound) {
			mCurrentIndex = id;
		}
		return getCurrentImage();
	}

	private String getNextImage() {
		int id = mCurrentIndex;
		boolean bFound = false;
		// Unlike getPreviousImage, the forward walk skips entries with bit 1 instead of stopping
		// there.
		while ((++id) < mDatas.size()) {
			Common.FileInfo3 finfo = mDatas.get(id);
			int prop = finfo.getProp();
			if ((prop & 0x100) == 0x100) {
				bFound = true;
				break;
			}
		}
		if (bFound) {
			mCurrentIndex = id;
		}
		return getCurrentImage();
	}

	/**
	 * Looks for the preview, then the thumbnail, then the original, and queues a download for each
	 * step whose file is missing. A found preview ends the search. Otherwise each later step that
	 * runs replaces target_path, so the last applicable step decides the result: a missing
	 * original yields null even when a thumbnail was found.
	 */
	private String getCurrentImage() {
		String target_path = null;
		boolean needsContinue = true;
		Common.FileInfo3 finfo = mDatas.get(mCurrentIndex);
		DataExtendInfo extInfo = mDataExtends.get(mCurrentIndex);
		if (extInfo.preview_state == 0 && extInfo.original_state == 0
				&& extInfo.thumbnail_state == 0) {

			target_path = "notsupportformat";
			
			
		} else {
			if (extInfo.preview_state == 1) {
				File target_file = new File(mBigpicDir, finfo.getName());
				if (!target_file.exists()) {
					addTask(mCurrentIndex, CONST.THUMB_TYPE.THUMB_1024X768);
					target_path = null;
				} else {
					target_path = target_file.getAbsolutePath();
					needsContinue = false;
				}
			}
			if (needsContinue) {
				if (extInfo.thumbnail_state == 1) {
					File target_file = new File(mCurrentCacheDir,
							finfo.getName());
					if (!target_file.exists()) {
						addTask(mCurrentIndex, CONST.THUMB_TYPE.THUMB_144X144);
						target_path = null;
					} else {
						target_path ="?"+ target_file.getAbsolutePath();
					}
				}
			}
			if (needsContinue) {
				if (extInfo.original_state == 1) {
					File target_file = new File(mCurrentStorageFolder,
							finfo.getName());
					if (!target_file.exists()) {
						addTask(mCurrentIndex, CONST.THUMB_TYPE.NORMAL);
						target_path = null;
					} else {
						target_path = target_file.getAbsolutePath();
					}
				}
			}
		}
		return target_path;
	}
	/**
	 * Direction of the last page change, true for forward; refreshViewPager uses it to decide
	 * which neighbouring pages to clear.
	 */
	private boolean preLoadNext = true;

	/**
	 * Checks only the thumbnail cache and queues nothing, so it is safe to call for any page; the
	 * parameter shadows the field of the same name.
	 */
	private String getCurrentThumbImage(int mCurrentIndex) {
		String target_path = null;
		boolean needsContinue = true;
		Common.FileInfo3 finfo = mDatas.get(mCurrentIndex);
		DataExtendInfo extInfo = mDataExtends.get(mCurrentIndex);
		if (extInfo.preview_state == 0 && extInfo.original_state == 0
				&& extInfo.thumbnail_state == 0) {
			target_path = "notsupportformat";
		} else {
			if (needsContinue) {
				if (extInfo.thumbnail_state == 1) {
					File target_file = new File(mCurrentCacheDir,
							finfo.getName());
					if (!target_file.exists()) {
						target_path = null;
					} else {
						target_path = "?" + target_file.getAbsolutePath();
					}
				}
			}
		}
		return target_path;
	}
	private void setAdapter(String image_path) {
		// The first call builds all page paths. The current page gets the full lookup, later pages
		// a cached thumbnail if any, and earlier pages null.
		if (mMyPagerAdapter == null) {

			mListViewPath = new ArrayList<String>();
			for (int i = 0; i < mDatas.size(); i++) {
				if (i == mCurrentIndex) {
					String target_path = getCurrentImage();
					mListViewPath.add(i, target_path);
				} else if(i >mCurrentIndex){
					String target_path = getCurrentThumbImage(i);
					mListViewPath.add(i, target_path);
				}else
				{
					mListViewPath.add(null);
				}
			}
			mMyPagerAdapter = new MyPagerAdapter(this, mListViewPath);
			mViewPager.setAdapter(mMyPagerAdapter);
			mViewPager.setCurrentItem(mCurrentIndex);
			mProgressBar.setVisibility(View.GONE);

		} else {
			// Later calls only update the neighbouring pages and the current page in the existing
			// adapter.
			addPreLoadImageToPath();
			refreshViewPager(image_path);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void addPreLoadImageToPath() {
		// The window is the page before (only when its index is above 0) and up to three after,
		// bounded by mTotalImage. For example, at index 5 with mTotalImage 7 this touches 4 and 6
		// only.
		if (mCurrentIndex - 1 > 0) {
			String target_path = getCurrentThumbImage(mCurrentIndex - 1);
			mMyPagerAdapter.addPreLoadThumbImageToPath(mCurrentIndex - 1,
					target_path);
		}
		if ((mCurrentIndex + 1) < mTotalImage) {
			String target_path = getCurrentThumbImage(mCurrentIndex + 1);
			mMyPagerAdapter.addPreLoadThumbImageToPath(mCurrentIndex + 1,
					target_path);
		}
		if ((mCurrentIndex + 2) < mTotalImage) {
			String target_path = getCurrentThumbImage(mCurrentIndex + 2);
			mMyPagerAdapter.addPreLoadThumbImageToPath(mCurrentIndex + 2,
					target_path);
		}
		if ((mCurrentIndex + 3) < mTotalImage) {
			String target_path = getCurrentThumbImage(mCurrentIndex + 3);
			mMyPagerAdapter.addPreLoadThumbImageToPath(mCurrentIndex + 3,
					target_path);
		}
	}

	private void refreshViewPager(String image_path) {
		if (image_path != null) {
			// After a backward move the previous page gets its cached thumbnail and the far page
			// is cleared. For example, at index 3 with 10 paths, page 2 is refreshed and page 9 is
			// emptied; at the last index, the index one past it is passed to refreshEmpty.
			if (!preLoadNext) {
				int previousIndex = 0;
				if (mCurrentIndex > 1) {
					previousIndex = mCurrentIndex - 1;
				}
				mMyPagerAdapter.refresh(mCurrentIndex, image_path,
						previousIndex, getCurrentThumbImage(previousIndex));
				int emptyIndex;
				if (mCurrentIndex < mListViewPath.size() - 1) {
					emptyIndex = mListViewPath.size() - 1;
				} else {
					emptyIndex = mCurrentIndex + 1;
				}
				mMyPagerAdapter.refreshEmpty(emptyIndex, null);
			} else {
				int emptyIndex;
				// After a forward move the page just left behind is cleared, using 0 when the
				// index is 1 or less.
				if (mCurrentIndex > 1) {
					emptyIndex = mCurrentIndex - 1;
				} else {
					emptyIndex = 0;
				}
				mMyPagerAdapter.refreshEmpty(emptyIndex, null);
			}
			// A null path changes nothing, leaving the pages as they were until a loader publishes
			// a result.
			mMyPagerAdapter.refresh(mCurrentIndex, image_path);

			mViewPager.setCurrentItem(mCurrentIndex);
		}
	}

	private int angle = 0;

	private void getClockWiseRotation() {
		// Starting at 0, successive calls give 90, 180, 270, 360, 450 and then 90.
		angle = angle > 360 ? 90 : angle + 90;
	}

	private void getCounterClockWiseRotation() {
		// Steps down by 90 and wraps from 0 to 270, so 0, 270, 180, 90, 0.
		angle = angle == 0 ? 270 : angle - 90;
	}

	private void clockWise(boolean clockWise) {
		// Until the folder is listed there is no page to turn.
		if (mMyPagerAdapter == null) {
			return;
		}
		int currentItem = mViewPager.getCurrentItem();
		if (clockWise) {
			getClockWiseRotation();
		} else {
			getCounterClockWiseRotation();
		}
		// The rotated bitmap is built from the current entry's path by a separate HawkView sized
		// like the shown one, then set on the shown view.
		HawkView hawkview = (HawkView) mMyPagerAdapter.findViewForPosition(
				mViewPager, currentItem);

		HawkView mHawkView = new HawkView(this);
		String path = getCurrentImage();
		Bitmap bitmap = mHawkView.getBitmapRotate(path, hawkview.getWidth(),
				hawkview.getHeight(), angle);
		hawkview.setImageResouce(bitmap);

	}

	private class ThumbnailLoadTask extends AsyncTask<Void, Object, Void> {
		/**
		 * Ids outside the refresh window, kept by this loader alone and fetched only once the
		 * shared list is empty.
		 */
		private List<Integer> mSecondTaskList;

		public ThumbnailLoadTask() {
			mSecondTaskList = new ArrayList<Integer>();
		}

		protected Void doInBackground(Void... params) {
			// The list is locked, as in addTask, only to take an id or to stop, never across a
			// download. Ids in the window (mCurrentIndex - 1, mCurrentIndex + 3] are downloaded
			// first and refresh the page. Other ids are deferred and fetched afterwards without a
			// refresh. For example, at index 5, ids 5 to 8 come first.
			// Cancellation is checked only between items, so a download already in progress
			// runs to the end.
			while (!isCancelled()) {
				Integer task_id = null;
				synchronized(OnlineImageViewActivity.this){
					if (mThumbnailTaskList.size() > 0) {
						task_id = mThumbnailTaskList.remove(0);
					} else if (mSecondTaskList.size() == 0) {
						mThumbnailLoader = null;
						break;
					}
				}
				if (task_id == null) {
					doDownload(mSecondTaskList.remove(0), false);
				} else if (task_id <= (mCurrentIndex + 3)
						&& task_id > (mCurrentIndex - 1)) {
					doDownload(task_id, true);
				} else {
					mSecondTaskList.add(task_id);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Object... values) {
			// Runs on the UI thread, so refreshSwitcher may touch views.
			refreshSwitcher(values);
		}

		protected void onCancelled() {
			if (mSecondTaskList != null) {
				mSecondTaskList.clear();
				mSecondTaskList = null;
			}
			super.onCancelled();
		}

		private void doDownload(int task_id, boolean isRefreshWhenSuccess) {
			Common.FileInfo3 finfo = mDatas.get(task_id);
			String file_id = finfo.getId();
			String target_path = new File(mCurrentCacheDir, finfo.getName())
					.getAbsolutePath();
			File target_file = new File(target_path);
			// Nothing is fetched when the thumbnail file already exists, and nothing is published
			// either.
			if (!target_file.exists()) {
				try {
					int error_code = mCaller.download_thumb_sync(file_id,
							target_path, CONST.THUMB_TYPE.THUMB_144X144);
					if (error_code != 0) {
						mDataExtends.get(task_id).thumbnail_state = 0;
					}
				} catch (RemoteException re) {
					Log.e("TpanApp.Activity",
							"download file RemoteException", re);
					mDataExtends.get(task_id).thumbnail_state = 0;
				} catch (Exception e) {
					Log.e("TpanApp.Activity", "download file Exception", e);
					mDataExtends.get(task_id).thumbnail_state = 0;

				}
				DataExtendInfo extInfo = mDataExtends.get(task_id);
				if (extInfo.thumbnail_state == 1) {
					// A thumbnail is published only if no preview has been tried, so it never
					// replaces a preview already on the page.
					if (!extInfo.preview_has_loaded && isRefreshWhenSuccess) {
						publishProgress(target_path, task_id,
								CONST.THUMB_TYPE.THUMB_144X144);
					}
				} else if (extInfo.preview_state == 0) {
					File original_file = new File(mCurrentStorageFolder,
							finfo.getName());
					if (!original_file.exists()) {
						addTask(task_id, CONST.THUMB_TYPE.NORMAL);
					} else {
						String original_path = original_file.getAbsolutePath();
						String thumb_path = new File(mCurrentCacheDir,
								finfo.getName()).getAbsolutePath();
						boolean success = ImageUtil.createThumbnail(
								original_path, thumb_path, 144, 144);
						if (success) {
							mDataExtends.get(task_id).thumbnail_state = 1;
						} else {
							mDataExtends.get(task_id).thumbnail_state = 0;
						}
						if (!extInfo.preview_has_loaded && isRefreshWhenSuccess
								&& success) {
							publishProgress(thumb_path, task_id,
									CONST.THUMB_TYPE.THUMB_144X144);
						}

						String preview_path = new File(mBigpicDir,
								finfo.getName()).getAbsolutePath();

						if (ImageUtil.createThumbnail(original_path,
								preview_path, 1024, 768)) {
							mDataExtends.get(task_id).preview_state = 1;
							// preview_has_loaded is set on failure as well, so later thumbnail
							// results don't overwrite whatever the page now shows.
							mDataExtends.get(task_id).preview_has_loaded = true;
						} else {
							mDataExtends.get(task_id).preview_state = 0;
							mDataExtends.get(task_id).preview_has_loaded = true;
						}
						if (isRefreshWhenSuccess) {
							publishProgress(preview_path, task_id,
									CONST.THUMB_TYPE.THUMB_1024X768);
						}
					}
				}
			}
		}
	}

	private class PreviewLoadTask extends AsyncTask<Void, Object, Void> {
		/**
		 * Deferred ids for this loader only, handled as in ThumbnailLoadTask.
		 */
		private List<Integer> mSecondTaskList;

		public PreviewLoadTask() {
			mSecondTaskList = new ArrayList<Integer>();
		}

		protected Void doInBackground(Void... params) {
			// Locked only to take an id or to stop, as in ThumbnailLoadTask.
			while (!isCancelled()) {
				Integer task_id = null;
				synchronized(OnlineImageViewActivity.this){
					if (mPreviewTaskList.size() > 0) {
						task_id = mPreviewTaskList.remove(0);
					} else if (mSecondTaskList.size() == 0) {
						mPreviewLoader = null;
						break;
					}
				}
				if (task_id == null) {
					doDownload(mSecondTaskList.remove(0), false);
				} else if (task_id <= mCurrentIndex + 3
						&& task_id > mCurrentIndex - 1) {
					doDownload(task_id, true);
				} else {
					mSecondTaskList.add(task_id);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Object... values) {
			refreshSwitcher(values);
		}

		protected void onCancelled() {
			if (mSecondTaskList != null) {
				mSecondTaskList.clear();
				mSecondTaskList = null;
			}
			super.onCancelled();
		}

		private void doDownload(int task_id, boolean isRefreshWhenSuccess) {
			Common.FileInfo3 finfo = mDatas.get(task_id);
			String file_id = finfo.getId();
			String target_path = new File(mBigpicDir, finfo.getName())
					.getAbsolutePath();
			File target_file = new File(target_path);
			if (!target_file.exists()) {
					try {
					int error_code = mCaller.download_thumb_sync(file_id,
							target_path, CONST.THUMB_TYPE.THUMB_1024X768);
					if (error_code != 0) {
						mDataExtends.get(task_id).preview_state = 0;
					} else {
						// A successful download marks the preview as tried, so later thumbnails
						// don't replace it.
						mDataExtends.get(task_id).preview_has_loaded = true;
					}
				} catch (RemoteException re) {
					Log.e("TpanApp.Activity",
							"download file RemoteException", re);
					mDataExtends.get(task_id).preview_state = 0;
				} catch (Exception e) {
					Log.e("TpanApp.Activity", "download file Exception", e);
					mDataExtends.get(task_id).preview_state = 0;
				}
				DataExtendInfo extInfo = mDataExtends.get(task_id);
				if (extInfo.preview_state == 1) {
					if (isRefreshWhenSuccess) {
						publishProgress(target_path, task_id,
								CONST.THUMB_TYPE.THUMB_1024X768);
					}
				} else if (extInfo.thumbnail_state == 0) {
					File original_file = new File(mCurrentStorageFolder,
							finfo.getName());
					if (!original_file.exists()) {
						addTask(task_id, CONST.THUMB_TYPE.NORMAL);
					} else {
						String original_path = original_file.getAbsolutePath();
						String thumb_path = new File(mCurrentCacheDir,
								finfo.getName()).getAbsolutePath();
						boolean success = ImageUtil.createThumbnail(
								original_path, thumb_path, 144, 144);
						if (success) {
							mDataExtends.get(task_id).thumbnail_state = 1;
						} else {
							mDataExtends.get(task_id).thumbnail_state = 0;
						}
						if (!extInfo.preview_has_loaded && isRefreshWhenSuccess
								&& success) {
							publishProgress(thumb_path, task_id,
									CONST.THUMB_TYPE.THUMB_144X144);
						}

						String preview_path = new File(mBigpicDir,
								finfo.getName()).getAbsolutePath();

						if (ImageUtil.createThumbnail(original_path,
								preview_path, 1024, 768)) {
							mDataExtends.get(task_id).preview_state = 1;
							mDataExtends.get(task_id).preview_has_loaded = true;
						} else {
							mDataExtends.get(task_id).preview_state = 0;
							mDataExtends.get(task_id).preview_has_loaded = true;
						}
						if (isRefreshWhenSuccess) {
							publishProgress(preview_path, task_id,
									CONST.THUMB_TYPE.THUMB_1024X768);
						}
					}
				}
			}
		}
	}

	private class OriginalLoadTask extends AsyncTask<Void, Object, Void> {
		/**
		 * Deferred ids for this loader only, handled as in ThumbnailLoadTask.
		 */
		private List<Integer> mSecondTaskList;

		public OriginalLoadTask() {
			mSecondTaskList = new ArrayList<Integer>();
		}

		protected Void doInBackground(Void... params) {
			// Locked only to take an id or to stop, as in ThumbnailLoadTask.
			while (!isCancelled()) {
				Integer task_id = null;
				synchronized(OnlineImageViewActivity.this){
					if (mNormalTaskList.size() > 0) {
						task_id = mNormalTaskList.remove(0);
					} else if (mSecondTaskList.size() == 0) {
						mNormalLoader = null;
						break;
					}
				}
				if (task_id == null) {
					doDownload(mSecondTaskList.remove(0), false);
				} else if (task_id <= mCurrentIndex + 3
						&& task_id > mCurrentIndex - 1) {
					doDownload(task_id, true);
				} else {
					mSecondTaskList.add(task_id);
				}
			}
			return null;
		}

		protected void onProgressUpdate(Object... values) {
			refreshSwitcher(values);
		}

		protected void onCancelled() {
			if (mSecondTaskList != null) {
				mSecondTaskList.clear();
				mSecondTaskList = null;
			}
			super.onCancelled();
		}

		private void doDownload(int task_id, boolean isRefreshWhenSuccess) {
			Common.FileInfo3 finfo = mDatas.get(task_id);
			String parent_id = finfo.getParentId();
			String file_id = finfo.getId();
			String target_path = new File(mCurrentStorageFolder,
					finfo.getName()).getAbsolutePath();
			File target_file = new File(target_path);
			if (!target_file.exists()) {
					try {
					// The index is passed to download_file_sync along with the parent and file
					// ids.
					int error_code = mCaller.download_file_sync(task_id,
							parent_id, file_id, target_path, CONST.THUMB_TYPE.NORMAL);
					// A downloaded original also feeds both caches, so the small and big folders
					// are filled without separate downloads.
					if (error_code == 0) {
						String thumb_path = new File(mCurrentCacheDir,
								finfo.getName()).getAbsolutePath();
						boolean success = ImageUtil.createThumbnail(
								target_path, thumb_path, 144, 144);
						if (success) {
							mDataExtends.get(task_id).thumbnail_state = 1;
						} else {
							mDataExtends.get(task_id).thumbnail_state = 0;
						}
						if (isRefreshWhenSuccess) {
							publishProgress(thumb_path, task_id,
									CONST.THUMB_TYPE.THUMB_144X144);
						}

						String preview_path = new File(mBigpicDir,
								finfo.getName()).getAbsolutePath();

						if (ImageUtil.createThumbnail(target_path,
								preview_path, 1024, 768)) {
							mDataExtends.get(task_id).preview_state = 1;
							mDataExtends.get(task_id).preview_has_loaded = true;
						} else {
							mDataExtends.get(task_id).preview_state = 0;
							mDataExtends.get(task_id).preview_has_loaded = true;
						}
						if (isRefreshWhenSuccess) {
							publishProgress(preview_path, task_id,
									CONST.THUMB_TYPE.THUMB_1024X768);
						}
					} else {
						// An error code marks all three kinds failed, so getCurrentImage then
						// yields "notsupportformat".
						mDataExtends.get(task_id).original_state = 0;
						mDataExtends.get(task_id).thumbnail_state = 0;
						mDataExtends.get(task_id).preview_state = 0;
						if (isRefreshWhenSuccess) {
							// The target path is published even on failure, so the spinner is
							// removed and the page is redrawn.
							publishProgress(target_path, task_id,
									CONST.THUMB_TYPE.THUMB_1024X768);
						}
					}
				} catch (RemoteException re) {
					Log.e("TpanApp.Activity",
							"download file RemoteException", re);
					// An exception marks only the original failed and leaves the cache states as
					// they were.
					mDataExtends.get(task_id).original_state = 0;
					if (isRefreshWhenSuccess) {
						publishProgress(target_path, task_id,
								CONST.THUMB_TYPE.THUMB_1024X768);
					}
				} catch (Exception e) {
					Log.e("TpanApp.Activity", "download file Exception", e);
					mDataExtends.get(task_id).original_state = 0;
					if (isRefreshWhenSuccess) {
						publishProgress(target_path, task_id,
								CONST.THUMB_TYPE.THUMB_1024X768);
					}
				}
			}
		}
	}

	private void firstOrLastPicture() {

		// Shows a last-picture toast when no page follows or the next entry lacks bit 0x100, and a
		// first-picture toast for the matching case before the index.
		if (mCurrentIndex <= mMyPagerAdapter.getCount() - 1) {
			if (mCurrentIndex + 1 <= mMyPagerAdapter.getCount() - 1) {

				Common.FileInfo3 finfo = mDatas.get(mCurrentIndex + 1);
				int prop = finfo.getProp();
				if ((prop & 0x100) != 0x100) {
					Toast.makeText(this, "已经是最后一张了", Toast.LENGTH_SHORT)
					.show();
				}
			} else {
				Toast.makeText(this, "已经是最后一张了", Toast.LENGTH_SHORT)
				.show();
			}
		}
		if (mCurrentIndex >= 0) {
			if (mCurrentIndex - 1 >= 0) {
				Common.FileInfo3 finfo = mDatas.get(mCurrentIndex - 1);
				int prop = finfo.getProp();
				if ((prop & 0x100) != 0x100) {
					Toast.makeText(this, "已经是第一张了", Toast.LENGTH_SHORT)
					.show();
				}
			} else {
				Toast.makeText(this, "已经是第一张了", Toast.LENGTH_SHORT)
				.show();
			}
		}
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			switchToolbar(false);
			return true;
		}
	}
	/**
	 * Same window as addPreLoadImageToPath, but it queues downloads instead of updating pages.
	 */
	private void addPreLoadImageToTask() {
		if (mCurrentIndex - 1 > 0) {
			addPreLoadImageToTask(mCurrentIndex - 1);
		}
		if ((mCurrentIndex + 1) < mTotalImage) {
			addPreLoadImageToTask(mCurrentIndex + 1);
		}
		if ((mCurrentIndex + 2) < mTotalImage) {
			addPreLoadImageToTask(mCurrentIndex + 2);
		}
		if ((mCurrentIndex + 3) < mTotalImage) {
			addPreLoadImageToTask(mCurrentIndex + 3);
		}
	}
	/**
	 * Queues only a missing preview, or a missing thumbnail if the preview is not on disk, and
	 * never the original. An entry whose three states are all 0 is skipped.
	 */
	private void addPreLoadImageToTask(int mPreLoadIndex) {
		boolean needsContinue = true;
		Common.FileInfo3 finfo = mDatas.get(mPreLoadIndex);
		DataExtendInfo extInfo = mDataExtends.get(mPreLoadIndex);
		if (extInfo.preview_state != 0 || extInfo.original_state != 0
				|| extInfo.thumbnail_state != 0) {
			if (extInfo.preview_state == 1) {
				File target_file = new File(mBigpicDir, finfo.getName());
				if (!target_file.exists()) {
					addTask(mPreLoadIndex, CONST.THUMB_TYPE.THUMB_1024X768);
				} else {
					needsContinue = false;
				}
			}
			if (needsContinue) {
				if (extInfo.thumbnail_state == 1) {
					File target_file = new File(mCurrentCacheDir,
							finfo.getName());
					if (!target_file.exists()) {
						addTask(mPreLoadIndex,
								CONST.THUMB_TYPE.THUMB_144X144);
					}
				}
			}
		}
	}

}
