/*
 * Supplies a ViewPager with one HawkView page per entry in a list of image paths, which are copied
 * at construction. Pages are built in instantiateItem, stored by position so refresh and
 * findViewForPosition can reach a live page, and released in destroyItem. The replace methods swap
 * one list entry in place. Because getItemPosition always returns POSITION_NONE, a later
 * notifyDataSetChanged makes the pager drop every page and rebuild it from the updated list.
 */
package com.dallario.tpan.ui.ctrl;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;

import com.dallario.tpan.R;
import com.dallario.tpan.imageviewer.HawkView;
import com.dallario.tpan.mediapicker.LruCache;

import java.util.ArrayList;
import java.util.List;

public class MyPagerAdapter extends PagerAdapter{
	private static final String TAG = "MyPagerAdapter";
	private Context mContext;
	
	/**
	 * The caller's list is copied here. The refresh methods replace entries in place, and an entry
	 * may hold null, which instantiateItem shows as the loading image.
	 */
	private List<String> mListViewPath = new ArrayList<String>();
	
	/**
	 * Pages keyed by position, with 3 passed as the cache's capacity. A lookup returns null when
	 * no page is stored for that position, which findViewForPosition checks for.
	 */
	private LruCache<Integer, View> views = new LruCache<Integer, View>(3);
	
	
	public MyPagerAdapter(Context context, List<String> path) {
		this.mContext = context;
		this.mListViewPath.addAll(path);
	}

	@Override
	public int getCount() {
		return mListViewPath == null ? 0 : mListViewPath.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		String path = mListViewPath.get(position);
		HawkView mHawkView = new HawkView(mContext);
		mHawkView.setBackgroundColor(mContext.getResources().getColor(R.color.black));
		mHawkView.setLayoutParams(new Gallery.LayoutParams(
				-21, Gallery.LayoutParams.FILL_PARENT));
		// Three cases: the literal "notsupportformat" marker, a real path, or a null or empty
		// entry. The last shows the loading progress image until a path arrives through one of the
		// replace methods.
		if (path != null && path.length() > 0){
			if (path.equals("notsupportformat")) {
				mHawkView.setImageResource(-1);
			}
			else {
				mHawkView.setImageResource(path);
			}
		}
		else{
			mHawkView.setImageResource(R.drawable.loadingpic_progress);
		}
		Log.d(TAG, "instantiateItem   position--------" + position + "---path---" + path
				+ "---mHawkView---" + mHawkView);
		// The page is recorded before it is added to the pager, so refresh(position, path) can
		// update this page in place without a rebuild.
		views.put(position, mHawkView);
		((ViewPager) container).addView(mHawkView, 0);
		return mHawkView;
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		Log.d(TAG, "destroyItem   arg0--------" + container + "---arg1---" + position
				+ "---arg2---" + object);
		HawkView mHawkView = (HawkView) object;
		// recyleView is called on every page the pager drops, before that page is detached from
		// the container.
		mHawkView.recyleView();
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
	
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes every notifyDataSetChanged discard all current pages and call
		// instantiateItem again, so each list edit is shown.
		return POSITION_NONE;
	}
	
	/**
	 * Replaces the entry and redraws the stored page at once. Calling remove and then add at the
	 * same index keeps the list size. An index outside the list throws from remove, before the try
	 * block is reached. A null path leaves everything unchanged.
	 */
	public void refresh(int position, String path){
		if (path != null) {
			mListViewPath.remove(position);
			mListViewPath.add(position, path);
			HawkView mHawkView = (HawkView) views.get(position);
			try {
				if (path.equals("notsupportformat")) {
					mHawkView.setImageResource(-1);
				}
				else {
					mHawkView.setImageResource(mListViewPath.get(position));
				}
			} catch (Exception ex) {
				Log.e(TAG, "Exception when setImageResource", ex);
			}
		}
	}
	
	/**
	 * Replaces up to two entries in the list only and leaves the pages alone, so a
	 * notifyDataSetChanged is needed before the new paths are shown.
	 */
	public void refresh(int position, String path, int previewPosition, String previewPath){
		if (path != null) {
			mListViewPath.remove(position);
			mListViewPath.add(position, path);
		}
		if (previewPath != null){
			mListViewPath.remove(previewPosition);
			mListViewPath.add(previewPosition, previewPath);
		}
	}
	
	/**
	 * Acts only when path is null. It stores null at that position, so the page shows the loading
	 * image the next time it is built.
	 */
	public void refreshEmpty(int position, String path){
		if (path == null) {
			mListViewPath.remove(position);
			mListViewPath.add(position, path);
		}
	}
	
	public void addPreLoadThumbImageToPath(int position, String path){
		if (path != null) {
			mListViewPath.remove(position);
			mListViewPath.add(position, path);
		}
	}
	/**
	 * Matches the stored page against the pager's current children, so it returns null when the
	 * page was never built or is no longer attached.
	 */
	public View findViewForPosition(ViewPager pager, int position) {
		Object obj = views.get(position);
		if (obj != null) {
			for (int i = 0, count = pager.getChildCount(); i < count; i++) {
				View v = pager.getChildAt(i);
				if(isViewFromObject(v, obj)) {
					return v;
				}
			}
		}
		return null;
	}
}
