package com.dallario.tpan.mediapicker;

import android.net.Uri;

import java.util.HashMap;

/**
 * Index-based image list. getImageAt, getImageIndex and removeImageAt share the same indices.
 */
public interface IImageList {
	/**
	 * Returns the number of images in this list.
	 */
	public int getCount();
	
	/**
	 * Returns true if the list is empty
	 */
	public boolean isEmpty();
	
	/**
	 * Returns the image at the given index in the list.
	 */
	public IImage getImageAt(int index);
	
	public IImage getImageForUri(Uri uri);
	
	/**
	 * Must be called to release the cursor.
	 */
	public void close();

	public int getImageIndex(IImage image);

	public boolean removeImage(IImage image);
	
	public boolean removeImageAt(int index);
	public HashMap<String, String> getBucketIds();
}
