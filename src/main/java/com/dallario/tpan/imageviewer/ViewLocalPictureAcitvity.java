/*
 * Shows every image in the folder of the picture named by the intent's "path" extra in a
 * ViewPager, starting at that picture. The folder is scanned into m_localImagePaths.
 * m_localCurrentImageIndex follows the pager's page and drives the title, the "n/total" bottom
 * label and the rotation target. Taps toggle the title and bottom bars, while flings and page
 * settles hide them. The bottom buttons rotate the current picture in 90-degree steps. The current
 * index is saved on recreation and restored before the controls are built.
 */
package com.dallario.tpan.imageviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.dallario.tpan.R;
import com.dallario.tpan.ui.BaseActivity;
import com.dallario.tpan.ui.ctrl.MyPagerAdapter;
import com.dallario.tpan.util.FileUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewLocalPictureAcitvity extends BaseActivity implements
		ViewSwitcher.ViewFactory {
	public static final String LoadingString = "PICTURE_IS_LOADING";
	public static final String FormatErrorString = "PICTURE_FORMAT_ERROR";
	public static final char File_Token = '?';

	private ProgressBar mProgressBar = null;

	private static final int POSTDELY_TIME = 3000;
	private static final int MSG_ID_TIMEOUT = 1;

	private GestureDetector mGestureDetector;
	private ViewPager mViewPager;
	private MyPagerAdapter mMyPagerAdapter;
	private ButtonClickListener m_ButtonListener;
	private LinearLayout mlinLayout_bottom_bar = null;
	private TextView mteTextView_bottom_progress = null;
	
	/**
	 * True until the activity is recreated from saved state; while true, the folder scan sets the
	 * index from the target path, and otherwise the saved index is used.
	 */
	private boolean isfirstrun = true;
	private List<String> m_localImagePaths = new ArrayList<String>();
	private int m_localCurrentImageIndex = 0;
	/**
	 * Rotation in degrees for the current picture, always one of 0, 90, 180 or 270; it is reset to
	 * 0 when a settling swipe changes page.
	 */
	private int angle = 0;

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {}

		// Runs on every scroll-state change. The index update happens only while settling with
		// more than one image, but the edge toasts below can fire on any state change.
		@Override
		public void onPageScrollStateChanged(int state) {
			int currentId = mViewPager.getCurrentItem();

			if (m_localImagePaths.size() > 1 && state == ViewPager.SCROLL_STATE_SETTLING) {
				if (currentId > m_localCurrentImageIndex) {
					angle = 0;
					m_localCurrentImageIndex++;
					m_localCurrentImageIndex = (m_localCurrentImageIndex > (m_localImagePaths.size() - 1)) ? 0
							: m_localCurrentImageIndex;
				} else if (currentId < m_localCurrentImageIndex) {
					angle = 0;
					m_localCurrentImageIndex--;
					m_localCurrentImageIndex = (m_localCurrentImageIndex < 0) ? 0
							: m_localCurrentImageIndex;
				}

				// The pager's current item overrides the stepped value computed above, so the
				// index always ends up equal to the page being settled on.
				m_localCurrentImageIndex = mViewPager.getCurrentItem();
				setTitleandButtomBarInfo();
				// Changing page hides both bars.
				switchToolbar(true);
			}

			// Example: with 5 images, landing on index 4 shows the last-picture toast and index 0
			// the first-picture toast; a single image always gets the combined first-and-last
			// toast.
			if (m_localCurrentImageIndex == mMyPagerAdapter.getCount() - 1
					&& m_localImagePaths.size() > 1) {
				Toast.makeText(ViewLocalPictureAcitvity.this, "已经是最后一张了",
						Toast.LENGTH_SHORT).show();
			} else if (m_localCurrentImageIndex == 0) {
				if (m_localImagePaths.size() > 1) {
					Toast.makeText(ViewLocalPictureAcitvity.this, "已经是第一张了",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ViewLocalPictureAcitvity.this, "当前是第一张也是最后一张！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/**
	 * Feeds touches on the focused page to the gesture detector and returns false so the view's
	 * own touch handling still runs.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpicture);

		// On recreation, isfirstrun is cleared before the rescan so the scan leaves the index
		// alone; the saved index then replaces it before initCtrls selects the page.
		if (savedInstanceState == null) {
			Log.i("TpanApp.Activity", "初次启动");
			setUpLocalImageList();
			initCtrls();
		} else {
			Log.d("TpanApp.Activity", "屏幕方向变化");
			isfirstrun = false;
			setUpLocalImageList();
			m_localCurrentImageIndex = savedInstanceState
					.getInt("LAST_VIEW_PIC_POSITION");
			initCtrls();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 读入目标图片所在目录中的所有图片，储存在列表中
	private void setUpLocalImageList() {
		m_localImagePaths.clear();

		Intent intent = getIntent();
		String targetPicturePath = intent.getStringExtra("path");

		// Lists the target's parent folder; every non-directory file whose MIME type starts with
		// "image" is kept, in the order listFiles returns them.
		String parentPath = new File(targetPicturePath).getParent();
		File parentFile = new File(parentPath);
		File[] files = parentFile.listFiles();
		
		for (File f : files) {
			if (!f.isDirectory()) {
				String mimetype = FileUtil.getMIMEType(f);
				if(mimetype.startsWith("image"))
					m_localImagePaths.add(f.getAbsolutePath());
			}
		}
		// Takes the target picture's position in the list on the first run only.
		if(isfirstrun)
			m_localCurrentImageIndex = m_localImagePaths.indexOf(targetPicturePath);
	}

	// 根据m_localCurrentImageIndex设置标题和底部栏上的信息
	private void setTitleandButtomBarInfo() {
		// Example: at index 2 of 5 images, the file name becomes the title and the bottom label
		// reads "3/5".
		String currenFileName = m_localImagePaths.get(m_localCurrentImageIndex);
		File file = new File(currenFileName);
		setTitle(file.getName());
		mteTextView_bottom_progress.setText(String.valueOf(m_localCurrentImageIndex + 1)
							+ '/' + m_localImagePaths.size());
	}

	@Override
	public void initCtrls() {
		super.initCtrls();

		mlinLayout_bottom_bar = (LinearLayout) this
				.findViewById(R.id.bottom_button_container);
		mteTextView_bottom_progress = (TextView) this
				.findViewById(R.id.view_pic_bottom_bar_progress);
		mProgressBar = (ProgressBar) this.findViewById(R.id.loading_progress);
		mProgressBar.setVisibility(View.INVISIBLE);
		mViewPager = (ViewPager) findViewById(R.id.local_viewpager);

		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		// The page listener is attached before setAdapter moves to the current index, and the
		// label view is found before setTitleandButtomBarInfo writes to it.
		setAdapter();
		setTitleandButtomBarInfo();
		
		mGestureDetector = new GestureDetector(this,
				new MyGestureDetector());

		m_ButtonListener = new ButtonClickListener();
		setLeftButtonOfTitle(R.drawable.titlebar_btn_left_back_bg,
				m_ButtonListener);// 设置titlebar的按钮信息

		hideRightButtonOfTitle();// 隐藏titlebar的右按钮

		setLeftButtonOfBottom(R.drawable.bottombar_btn_left_back_bg,
				m_ButtonListener);// 设置bottombar的按钮信息
		setRightButtonOfBottom(R.drawable.bottombar_btn_right_back_bg,
				m_ButtonListener);// 设置bottombar的按钮信息

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Reattaches the touch listener to whichever page has focus on each event, since the
		// focused child changes as pages scroll.
		if (mViewPager.getFocusedChild() != null) {
			mViewPager.getFocusedChild().setOnTouchListener(onTouchListener);
		}
		return super.dispatchTouchEvent(ev);
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A confirmed single tap toggles the bars.
			switchToolbar(false);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown lets the detector go on to report taps and flings.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (e1 == null || e2 == null) {
				Log.w("TpanApp.Activity", "onFling Error: e1 and e2 are all null");
				return true; // handle nothing
			}
			// Horizontal travel of at least 40 px in either direction hides the bars; for example,
			// a start at x=300 and an end at x=200 differ by 100, which passes the right-to-left
			// test.
			if (Float.compare(e1.getX() - e2.getX(), -40F) <= 0) {
				// Left to right
				switchToolbar(true);
			} else if (Float.compare(e1.getX() - e2.getX(), 40F) >= 0) {
				// Right to left
				switchToolbar(true);
			}
			return true;
		}

	}

	private class scheduledRunable implements Runnable {

		@Override
		public void run() {
			Log.d("tag", "scheduledRunable");
			// Sends the timeout message so the hide runs on the handler's thread.
			scheduledHandler.sendEmptyMessage(MSG_ID_TIMEOUT);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public View makeView() {
		// Builds each switcher child as a HawkView filling its parent on a black background.
		HawkView view = new HawkView(this);
		view.setBackgroundColor(getResources().getColor(R.color.black));

		view.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return view;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the key that onCreate reads back on recreation.
		outState.putInt("LAST_VIEW_PIC_POSITION", m_localCurrentImageIndex);
	}

	private void switchToolbar(boolean forceHide) {
		// With forceHide true, the bars are only hidden, and only if shown; with false, they are
		// toggled. The bottom bar's visibility stands for both bars, and each bar is animated out
		// or in.
		if (mlinLayout_bottom_bar != null) {
			if (forceHide) {
				if (mlinLayout_bottom_bar.getVisibility() == View.VISIBLE) {
					Animation aniTopOut = AnimationUtils.loadAnimation(
							ViewLocalPictureAcitvity.this, R.anim.push_top_out);
					Animation aniBottomOut = AnimationUtils.loadAnimation(
							ViewLocalPictureAcitvity.this,
							R.anim.push_bottom_out);
					mlinLayout_bottom_bar.setAnimation(aniBottomOut);
					mlinLayout_bottom_bar.setVisibility(View.GONE);
					setVisiableOfTopBar(View.GONE, aniTopOut);
				}
			} else if (mlinLayout_bottom_bar.getVisibility() == View.GONE) {
				Animation aniTopIn = AnimationUtils.loadAnimation(
						ViewLocalPictureAcitvity.this, R.anim.push_top_in);
				Animation aniBottomIn = AnimationUtils.loadAnimation(
						ViewLocalPictureAcitvity.this, R.anim.push_bottom_in);
				mlinLayout_bottom_bar.setAnimation(aniBottomIn);
				mlinLayout_bottom_bar.setVisibility(View.VISIBLE);
				setVisiableOfTopBar(View.VISIBLE, aniTopIn);

			} else if (mlinLayout_bottom_bar.getVisibility() == View.VISIBLE) {
				Animation aniTopOut = AnimationUtils.loadAnimation(
						ViewLocalPictureAcitvity.this, R.anim.push_top_out);
				Animation aniBottomOut = AnimationUtils.loadAnimation(
						ViewLocalPictureAcitvity.this, R.anim.push_bottom_out);
				mlinLayout_bottom_bar.setAnimation(aniBottomOut);
				mlinLayout_bottom_bar.setVisibility(View.GONE);
				setVisiableOfTopBar(View.GONE, aniTopOut);
			}
		}
	}

	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The right bottom button rotates clockwise, the left bottom and right title buttons
			// rotate counterclockwise, and the left title button closes the screen.
			switch (v.getId()) {
			case R.id.bottom_btn_right:
				clockWise(true);
				break;
			case R.id.bottom_btn_left:
			case R.id.titlebar_button_right:
				clockWise(false);
				break;
			case R.id.titlebar_button_left:
				goBack();
				break;
			default:
				Log.w("TpanApp.Activity", "Can't found the View:" + v.toString());
				break;
			}
		}
	}
	
	protected void goBack() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key hides visible bars and shows hidden ones, and is consumed by returning
		// true.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(mlinLayout_bottom_bar != null)
				switchToolbar(mlinLayout_bottom_bar.getVisibility() == View.VISIBLE);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private Handler scheduledHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// A timeout message hides the bars.
			case MSG_ID_TIMEOUT:
				switchToolbar(true);
				break;
			}
			super.handleMessage(msg);
		}

	};

	private void setAdapter() {
		// The adapter is created once over the shared path list, and later calls only tell it the
		// list changed. Either way, the pager then jumps to the current index.
		if (mMyPagerAdapter == null) {
			mMyPagerAdapter = new MyPagerAdapter(ViewLocalPictureAcitvity.this,
					m_localImagePaths);
			mViewPager.setAdapter(mMyPagerAdapter);
		} else
			mMyPagerAdapter.notifyDataSetChanged();
		
		mViewPager.setCurrentItem(m_localCurrentImageIndex);
	}
	
	private void clockWise(boolean isclockwise){
		// The angle is stepped first. The picture is then decoded again from its file at that
		// angle, sized to the page view's current width and height, and set on the view at the
		// pager's current item. The extra HawkView serves only to call getBitmapRotate.
		int currentItem = mViewPager.getCurrentItem();
		if(isclockwise)
			getClockWiseRotation();
		else{
			getCounterClockWiseRotation();
		}
		
        HawkView hawkview = (HawkView) mMyPagerAdapter.findViewForPosition(mViewPager, currentItem);
        HawkView mHawkView = new HawkView(ViewLocalPictureAcitvity.this);
        
        String path = m_localImagePaths.get(m_localCurrentImageIndex);
        Bitmap bitmap = mHawkView.getBitmapRotate(path,
				hawkview.getWidth(), hawkview.getHeight(), angle);
        hawkview.setImageResouce(bitmap);
	}

	private void getClockWiseRotation() {
		// Steps 0, 90, 180, 270, then back to 0.
		angle = (angle >= 270) ? 0 : angle + 90;
	}

	private void getCounterClockWiseRotation() {
		// Steps 0, 270, 180, 90, then back to 0.
		angle = (angle == 0) ? 270 : angle - 90;
	}
}
