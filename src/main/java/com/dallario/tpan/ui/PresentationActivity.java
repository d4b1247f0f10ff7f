/*
 * Runs a four-page swipeable walkthrough of images inside an ImageSwitcher and shows a centered
 * custom toast when it opens. Touch events reach onTouchEvent, which passes them to a
 * GestureDetector. The detector calls the inner listener, whose onFling moves mIndex through
 * mImageIds and plays slide animations. Swiping forward on the last page closes the activity, and
 * swiping back on the first page shows a prompt toast. MobclickAgent is told about resume and
 * pause in step with the lifecycle.
 */
package com.dallario.tpan.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dallario.tpan.R;
import com.mobclick.android.MobclickAgent;

public class PresentationActivity extends BaseActivity implements ViewSwitcher.ViewFactory {

	/**
	 * Index into mImageIds of the image on screen. onFling checks the bounds before every ++ or
	 * --, so it stays within 0..length-1.
	 */
	private int mIndex = 0;
	private ImageSwitcher mSwitcher;
	private GestureDetector mGestureDetector;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentation);
		InitUICtrls();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void InitUICtrls() {
		mGestureDetector = new GestureDetector(this, 
				new MyGestureDetector());
		mGestureDetector.setIsLongpressEnabled(true);
		mSwitcher = (ImageSwitcher) findViewById(R.id.image_switcher);
		mSwitcher.setFactory(this);
		// The first image is set before any animations are assigned, so it appears without a
		// transition. onFling sets the in and out animations before each later change so that they
		// match the swipe direction.
		mSwitcher.setImageResource(mImageIds[mIndex]);

		// Custom toast
		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The toast's view is inflated with a null parent, so the layout's own root sets its size.
		// The toast opens centered on each creation.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View toastLayout = inflater.inflate(R.layout.custom_toast_layout, null, false);
		toast.setView(toastLayout);
		toast.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Receives only touches that no child view consumed. Before InitUICtrls has built the
		// detector, the default handling applies.
		return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) 
				: super.onTouchEvent(event);
	}

	/**
	 * Called by the ImageSwitcher once setFactory runs, to build the child views it swaps between.
	 */
	public View makeView() {
		return new ImageView(this);
	}
	
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent arg0) {
			// Returns true for every down event so the detector treats the gesture as handled and
			// can go on to report a fling.
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean bConsumed = false;
			// Only horizontal position is compared, and velocity is ignored. For example, a start
			// at x=300 and an end at x=100 counts as forward. With four images, a forward swipe at
			// index 3 finishes the activity instead of moving.
			if (e1.getX() > e2.getX()) {
				if (mIndex < mImageIds.length - 1) {
					mSwitcher.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					mSwitcher.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
					mSwitcher.setImageResource(mImageIds[++mIndex]);
				} else {
					finish();
					PresentationActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
				bConsumed = true;
			} else if (e1.getX() < e2.getX()) {
				if (mIndex > 0) {
					mSwitcher.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					mSwitcher.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
					mSwitcher.setImageResource(mImageIds[--mIndex]);
				} else {
					Toast toast = Toast.makeText(PresentationActivity.this, R.string.prompt_first_page, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				bConsumed = true;
			}
			return bConsumed;
		}
	}
	
	/**
	 * This instance field initializer runs before onCreate, so InitUICtrls can index the array
	 * even though it is declared last.
	 */
	private Integer[] mImageIds = {
		R.drawable.presentation_step1, 
		R.drawable.presentation_step2, 
		R.drawable.presentation_step3,
		R.drawable.presentation_step4};
}
