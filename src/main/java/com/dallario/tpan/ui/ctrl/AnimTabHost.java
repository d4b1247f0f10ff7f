/*
 * A TabHost that slides the outgoing and incoming tab content in opposite directions when the
 * current tab changes, and that can look up a tab's indicator view by its tag. addTab counts the
 * tabs and records each tag's position, and setCurrentTab uses that count to pick a direction,
 * treating a jump between the last and first tab as a wrap-around. The four animations are loaded
 * once in the constructor, but none play until setAnimationEnable(true) is called.
 */
package com.dallario.tpan.ui.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

import com.dallario.tpan.R;

import java.util.HashMap;

public class AnimTabHost extends TabHost {

	/**
	 * Number of tabs added through addTab; it only ever grows, and it is the upper bound the
	 * wrap-around checks use.
	 */
	private int mTabCount; // tab count
	private Animation mAniLeftIn; // animation
	private Animation mAniLeftOut; // animation
	private Animation mAniRightIn; // animation
	private Animation mAniRightOut; // animation
	private boolean mIsOpenAnimation; // whether need animation
	/**
	 * Maps each tab tag to its zero-based position in the order addTab was called; a repeated tag
	 * keeps only its latest position.
	 */
	private HashMap<String, Integer> tagMap = new HashMap<String, Integer>();

	public AnimTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAnimations(context);
	}

	@Override
	public void setCurrentTab(int index) {
		int mCurrentTabID = getCurrentTab();
		if (getCurrentView() != null && mIsOpenAnimation) {
			// Going from the last tab to the first counts as moving forward, so with 3 tabs and
			// current 2, index 0 plays left-out rather than the right-out that index < current
			// would pick.
			if (mCurrentTabID == mTabCount - 1 && index == 0) {
				getCurrentView().startAnimation(mAniLeftOut);
			} else if (mCurrentTabID == 0 && index == mTabCount - 1) {
				getCurrentView().startAnimation(mAniRightOut);
			} else if (index > mCurrentTabID) {
				getCurrentView().startAnimation(mAniLeftOut);
			} else if (index < mCurrentTabID) {
				getCurrentView().startAnimation(mAniRightOut);
			}
		}
		// Order matters: the out animation must start before this switch, because afterwards
		// getCurrentView() returns the newly selected tab.
		super.setCurrentTab(index);
		if (mIsOpenAnimation) {
			if (mCurrentTabID == mTabCount - 1 && index == 0) {
				getCurrentView().startAnimation(mAniLeftIn);
			} else if (mCurrentTabID == 0 && index == mTabCount - 1) {
				getCurrentView().startAnimation(mAniRightIn);
			} else if (index > mCurrentTabID) {
				getCurrentView().startAnimation(mAniLeftIn);
			} else if (index < mCurrentTabID) {
				getCurrentView().startAnimation(mAniRightIn);
			}
		}
	}

	/**
	 * Control whether animation enabled.
	 * 
	 * @param animationEnable
	 */
	public void setAnimationEnable(boolean animationEnable) {
		this.mIsOpenAnimation = animationEnable;
	}

	public int getTabCount() {
		return mTabCount;
	}

	@Override
	public void addTab(TabHost.TabSpec tabSpec) {
		super.addTab(tabSpec);
		// The count before incrementing is the new tab's index, so the first tab maps to 0,
		// matching its child position in the TabWidget.
		tagMap.put(tabSpec.getTag(), mTabCount);
		mTabCount++;
	}

	public View getTabByTag(String tag) {
		int index = tagMap.get(tag);
		// Returns the tab's indicator view in the TabWidget, not its content view.
		return getTabWidget().getChildAt(index);
	}

	/**
	 * Read Animation res.
	 * 
	 * @param context
	 */
	private void loadAnimations(Context context) {
		if (mAniLeftIn == null) {
			mAniLeftIn = AnimationUtils.loadAnimation(context,
					R.anim.push_left_in);
		}
		if (mAniLeftOut == null) {
			mAniLeftOut = AnimationUtils.loadAnimation(context,
					R.anim.push_left_out);
		}
		if (mAniRightIn == null) {
			mAniRightIn = AnimationUtils.loadAnimation(context,
					R.anim.push_right_in);
		}
		if (mAniRightOut == null) {
			mAniRightOut = AnimationUtils.loadAnimation(context,
					R.anim.push_right_out);
		}
		// Animations start switched off even though they are loaded.
		mIsOpenAnimation = false;
	}

}
