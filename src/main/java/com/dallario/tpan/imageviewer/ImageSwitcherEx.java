/*
 * Flips between two child views, loading a picture into the hidden one and then showing it, so
 * each new image replaces the visible one. The HawkView loaders record the child they filled in
 * mimage, and the path loader also records the list position, so refresh, checkmin, getImage and
 * invalidate act on the picture last shown. The URI and drawable loaders fill the child as a plain
 * ImageView and leave mimage unchanged.
 */
package com.dallario.tpan.imageviewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.dallario.tpan.R;

import java.io.InputStream;

public class ImageSwitcherEx extends ViewSwitcher{
	private HawkView mimage = null;
	private int position = 0;
	private final static String TAG = "TpanApp.ImageSwitch";
	
	public ImageSwitcherEx(Context context){
		super(context);
		setFocusable(true);
	}
	
	public ImageSwitcherEx(Context context, AttributeSet attrs){
		super(context,attrs);
		setFocusable(true);
	}
	
	public void setImageResource(int resid) {
		Log.i(TAG, "setImageResource from res id");
		
		// getNextView returns the currently hidden child; the cast requires every child of the
		// switcher to be a HawkView.
		mimage = (HawkView)getNextView();
        mimage.setImageResource(resid);
        showNext();
	}
	
	public void refresh(String path, int position){
		Log.i(TAG, "refresh from path & position: "+position);
		
		// Reloads only when the caller's position matches the one last shown, so a result for
		// another page is dropped; -1 forces the reload. This relies on an earlier HawkView load
		// having set mimage.
		if(this.position == position || position == -1){
			mimage.setImageResource(path);
		}
	}
	
	public void setImageResource(String path, int position){
		Log.i(TAG, "setImageResource from path & position: "+position);
		
		this.position = position;	
		
		mimage = (HawkView)getNextView();
        // A null or empty path shows the loading placeholder drawable instead of a file.
        if(path == null || path.length() == 0){
        	mimage.setImageResource(R.drawable.loadingpic_progress);
        }
        else {
        	mimage.setImageResource(path);
		}
        showNext();
	}	
	
	public void setImageResource(InputStream inputStream) {
		Log.i(TAG, "setImageResource from InputStream");
		
		mimage = (HawkView)getNextView();
        mimage.setImageResource(inputStream);
        showNext();
	}
	
	public void setImageURI(Uri uri) {
		Log.i(TAG, "setImageURI");
		
		ImageView image = (ImageView) getNextView();
        image.setImageURI(uri);
        showNext();
	}
	
	public void setImageDrawable(Drawable drawable) {
		Log.i(TAG, "setImageDrawable");
		
		ImageView image = (ImageView) getNextView();
        image.setImageDrawable(drawable);
        showNext();
	}
	
	public int getposition(){
		return position;
	}
	
	public HawkView getImage(){
		return mimage;
	}
	
	public boolean checkmin(){
		return mimage.checkmin();
	}
	
	@Override
	public void invalidate(){
		if(mimage != null){
			mimage.invalidate();
		}
	}
}
