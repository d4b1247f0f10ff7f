package com.dallario.tpan.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallario.tpan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Picks local images (inclusion 1) or videos (inclusion 4) from the media store, newest first.
 * A tap toggles an item; the toolbar selects all or returns the selection with RESULT_OK, as
 * "images_info" (ImageInfo list) and "paths" (path list), both in grid order.
 */
public class GalleryPicker extends Activity {
	private static final String TAG = "TpanApp.GalleryPicker";
	
	public static final int INCLUDE_IMAGES = 1;
	public static final int INCLUDE_VIDEOS = 4;
	private static final int CACHE_CAPACITY = 40;
	
	private GridView mGridView;
	private ThumbAdapter mAdapter;
	private ImageView mSelectAllIcon;
	private TextView mSelectAllText;
	private ImageView mUploadIcon;
	
	/**
	 * Images come first, then videos: positions below mImageCount are images.
	 */
	private ArrayList<ImageInfo> mItems = new ArrayList<ImageInfo>();
	private int mImageCount;
	private TreeSet<Integer> mSelected = new TreeSet<Integer>();
	private final LruCache<Integer, Bitmap> mThumbs = new LruCache<Integer, Bitmap>(CACHE_CAPACITY);
	private HashSet<Integer> mLoading = new HashSet<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_picker_image_gallery);
		
		int inclusion = getIntent().getIntExtra("inclusion", INCLUDE_IMAGES);
		if ((inclusion & INCLUDE_IMAGES) != 0) {
			query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		mImageCount = mItems.size();
		if ((inclusion & INCLUDE_VIDEOS) != 0) {
			query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		}
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText((inclusion & INCLUDE_IMAGES) != 0
				? R.string.pick_photos_gallery_title : R.string.pick_videos_gallery_title);
		
		mGridView = (GridView)findViewById(R.id.grid);
		mGridView.setEmptyView(findViewById(R.id.no_images));
		mAdapter = new ThumbAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!mSelected.remove(position)) {
					mSelected.add(position);
				}
				mAdapter.notifyDataSetChanged();
				updateToolbar();
			}
		});
		
		findViewById(R.id.media_picker_toolbar).setOnClickListener(Util.getNullOnClickListener());
		mSelectAllIcon = (ImageView)findViewById(R.id.mul_select_all_icon);
		mSelectAllText = (TextView)findViewById(R.id.mul_select_all_text);
		mUploadIcon = (ImageView)findViewById(R.id.mul_select_upload_icon);
		((TextView)findViewById(R.id.mul_select_upload_text)).setText(R.string.image_gallery_upload);
		findViewById(R.id.mul_select_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects everything unless everything is already selected, then clears.
				if (mSelected.size() < mItems.size()) {
					for (int i = 0; i < mItems.size(); i++) {
						mSelected.add(i);
					}
				} else {
					mSelected.clear();
				}
				mAdapter.notifyDataSetChanged();
				updateToolbar();
			}
		});
		findViewById(R.id.mul_select_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelected();
			}
		});
		updateToolbar();
	}
	
	private void query(Uri uri) {
		Cursor c = null;
		try {
			c = getContentResolver().query(uri,
					new String[] { BaseColumns._ID, MediaStore.MediaColumns.DATA }, null, null,
					MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + BaseColumns._ID + " DESC");
			while (c != null && c.moveToNext()) {
				String path = c.getString(1);
				if (path != null) {
					mItems.add(new ImageInfo(c.getLong(0), path));
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "query " + uri + " failed", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
	
	private void updateToolbar() {
		boolean all = mItems.size() > 0 && mSelected.size() == mItems.size();
		mSelectAllIcon.setImageResource(all ? R.drawable.mul_select_cancel : R.drawable.mul_select_all);
		mSelectAllText.setText(all ? R.string.image_gallery_unselectall : R.string.image_gallery_selectall);
		mUploadIcon.setImageResource(mSelected.isEmpty() ? R.drawable.mul_select_upload_gray : R.drawable.mul_select_upload);
	}
	
	/**
	 * Nothing happens while nothing is selected.
	 */
	private void returnSelected() {
		if (mSelected.isEmpty()) {
			return;
		}
		ArrayList<ImageInfo> infos = new ArrayList<ImageInfo>();
		ArrayList<String> paths = new ArrayList<String>();
		for (Integer position : mSelected) {
			ImageInfo info = mItems.get(position);
			infos.add(info);
			paths.add(info.getPath());
		}
		Intent data = new Intent();
		data.putParcelableArrayListExtra("images_info", infos);
		data.putStringArrayListExtra("paths", paths);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private class ThumbAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(GalleryPicker.this).inflate(R.layout.media_picker_item, parent, false);
			}
			ImageView thumb = (ImageView)convertView.findViewById(R.id.thumbnail);
			TextView name = (TextView)convertView.findViewById(R.id.title);
			ImageInfo info = mItems.get(position);
			name.setText(new File(info.getPath()).getName());
			thumb.setTag(position);
			Bitmap bmp = mThumbs.get(position);
			if (bmp != null) {
				thumb.setImageBitmap(bmp);
			} else {
				thumb.setImageResource(position < mImageCount
						? R.drawable.missing_thumbnail_picture : R.drawable.missing_thumbnail_video);
				if (mLoading.add(position)) {
					new ThumbTask(position, thumb).execute();
				}
			}
			// The mask shows through the thumbnail's padding as a frame around a selected item.
			if (mSelected.contains(position)) {
				thumb.setBackgroundResource(R.drawable.image_gallery_mask);
			} else {
				thumb.setBackgroundDrawable(null);
			}
			return convertView;
		}
	}
	
	private class ThumbTask extends AsyncTask<Void, Void, Bitmap> {
		private final int mPosition;
		private final ImageView mView;
		
		ThumbTask(int position, ImageView view) {
			mPosition = position;
			mView = view;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return BitmapManager.instance().getThumbnail(getContentResolver(), mItems.get(mPosition).getId(),
					MediaStore.Images.Thumbnails.MICRO_KIND, null, mPosition >= mImageCount);
		}
		
		@Override
		protected void onPostExecute(Bitmap bmp) {
			// A failed item stays marked and keeps its placeholder; a loaded one may be evicted
			// from the cache and then loads again.
			if (bmp == null) {
				return;
			}
			mLoading.remove(mPosition);
			mThumbs.put(mPosition, bmp);
			// The view may show another item by now.
			if (Integer.valueOf(mPosition).equals(mView.getTag())) {
				mView.setImageBitmap(bmp);
			}
		}
	}
}
