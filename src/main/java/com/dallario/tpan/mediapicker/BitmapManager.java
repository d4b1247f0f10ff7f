package com.dallario.tpan.mediapicker;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Fetches the thumbnails the media store keeps for its images and videos.
 */
public class BitmapManager {
	private static final String TAG = "BitmapManager";
	private static BitmapManager sManager = null;
	
	private BitmapManager() {
	}
	
	public static synchronized BitmapManager instance() {
		if (sManager == null) {
			sManager = new BitmapManager();
		}
		return sManager;
	}
	
	/**
	 * kind is MediaStore's MINI_KIND (1) or MICRO_KIND (3). Returns null when the media store has
	 * no thumbnail for origId or fails to make one.
	 */
	public Bitmap getThumbnail(ContentResolver cr, long origId, int kind,
			BitmapFactory.Options options, boolean isVideo) {
		try {
			if (isVideo) {
				return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
			} else {
				return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
			}
		} catch (Exception e) {
			Log.w(TAG, "getThumbnail failed: " + origId, e);
			return null;
		}
	}
}
