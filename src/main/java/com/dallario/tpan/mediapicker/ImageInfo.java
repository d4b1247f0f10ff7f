/*
 * Holds a picked item's id and file path as a Parcelable, so it can be flattened into a Parcel and
 * rebuilt. writeToParcel writes the long and then the string, and CREATOR reads them back in that
 * same order, so the two must change together.
 */
package com.dallario.tpan.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item picked in GalleryPicker: its MediaStore _ID and the path of its file.
 */
public class ImageInfo implements Parcelable {
	private long mId;
	private String mPath;
	
	public ImageInfo(long id, String path) {
		mId = id;
		mPath = path;
	}
	
	/**
	 * The MediaStore _ID, which BitmapManager takes as origId.
	 */
	public long getId() {
		return mId;
	}
	
	public String getPath() {
		return mPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mPath);
	}
	
	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
		public ImageInfo createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the id is read before the path, as they
			// were written.
			return new ImageInfo(in.readLong(), in.readString());
		}

		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};
}
