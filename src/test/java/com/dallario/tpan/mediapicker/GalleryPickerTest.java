package com.dallario.tpan.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;

import com.dallario.tpan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** J27's pick: the device's media store (a provider for MediaStore's authority) lists videos; the pick returns both extras. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickerTest {
	/** The device's side: rows for files on external storage, images and videos apart, newest first. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			File dir = Environment.getExternalStorageDirectory();
			if (uri.getPath().contains("/video/")) {
				c.addRow(new Object[] { 12L, new File(dir, "DCIM/b.3gp").getPath() });
				c.addRow(new Object[] { 11L, new File(dir, "DCIM/a.mp4").getPath() });
			} else {
				c.addRow(new Object[] { 5L, new File(dir, "DCIM/p.jpg").getPath() });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void picksVideosAndReturnsInfosAndPaths() throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		for (String n : new String[] { "a.mp4", "b.3gp", "p.jpg" }) {
			new FileOutputStream(new File(dcim, n)).close();
		}
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		Intent i = new Intent().putExtra("inclusion", 4);
		Activity a = Robolectric.buildActivity(GalleryPicker.class, i).setup().get();

		GridView grid = (GridView) a.findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Nothing selected: upload does nothing.
		a.findViewById(R.id.mul_select_upload).performClick();
		assertEquals(false, a.isFinishing());
		grid.performItemClick(null, 1, 1);
		a.findViewById(R.id.mul_select_upload).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent data = shadowOf(a).getResultIntent();
		ArrayList<ImageInfo> infos = data.getParcelableArrayListExtra("images_info");
		assertEquals(1, infos.size());
		assertEquals(11L, infos.get(0).getId());
		assertEquals(new File(dcim, "a.mp4").getPath(), infos.get(0).getPath());
		assertEquals(infos.get(0).getPath(), data.getStringArrayListExtra("paths").get(0));
	}
}
