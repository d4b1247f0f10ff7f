package com.dallario.tpan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TransferRig;
import com.dallario.tpan.mediapicker.GalleryPicker;
import com.dallario.tpan.model.protos.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** J19, J20, J25, J27, J29, J31, J33, J38, J14: downloads and uploads started on the category screens of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTransfersTest extends TestHost.Tabs {
	private static final String USER = "cat@example.com";

	@After
	public void tearDown() {
		TransferRig.stop();
	}

	private static File local(String path) {
		return new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER.toUpperCase() + "/storage/" + path);
	}

	private static int position(AbsListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Common.FileInfo3) list.getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String badge(MasterActivity master) {
		TextView t = (TextView) master.findViewById(R.id.titlebar_button_right_task_count);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	private static void waitDownloads(final int count) throws Exception {
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").size() == count, 20000);
		for (Intent i : TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH")) {
			assertEquals(0, i.getIntExtra("error_code", -9));
		}
	}

	@Test
	public void downloadByTapAndByMenuThenAgain() throws Exception {
		Intent home = TransferRig.start(USER);
		TransferRig.put(TransferRig.remote(USER, "file/a.txt"), "alpha".getBytes());
		TransferRig.put(TransferRig.remote(USER, "music/b.wma"), "beta".getBytes());
		MasterActivity master = TransferRig.home(home);

		// A tap on a file not yet here downloads it into the folder shown; the badge counts it until it lands.
		Activity files = TransferRig.tab(master, "File");
		AbsListView list = TransferRig.list(files);
		TransferRig.hold();
		list.performItemClick(TransferRig.row(list, position(list, "a.txt")), position(list, "a.txt"), 0);
		assertEquals("已添加下载任务", ShadowToast.getTextOfLatestToast());
		TestHost.waitFor(() -> "1".equals(badge(master)), 5000);
		TransferRig.release();
		waitDownloads(1);
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(local("file/a.txt").toPath()));
		assertEquals(local("file/a.txt").getPath(),
				TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").get(0).getStringExtra("target_file"));
		ImageView flag = (ImageView) TransferRig.row(list, position(list, "a.txt")).findViewById(R.id.file_icon_download_ok);
		assertEquals(View.VISIBLE, flag.getVisibility());
		assertEquals(R.drawable.download_ok_flag, shadowOf(flag.getDrawable()).getCreatedFromResId());
		assertEquals("", badge(master));

		// Re-download replaces the local copy.
		Files.write(local("file/a.txt").toPath(), "old".getBytes());
		TransferRig.contextItem(list, position(list, "a.txt"), files.getString(R.string.menu_list_redownload_file));
		waitDownloads(2);
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(local("file/a.txt").toPath()));

		// The long-press menu downloads too.
		Activity music = TransferRig.tab(master, "Music");
		list = TransferRig.list(music);
		TransferRig.contextItem(list, position(list, "b.wma"), music.getString(R.string.menu_list_download_file));
		waitDownloads(3);
		assertArrayEquals("beta".getBytes(), Files.readAllBytes(local("music/b.wma").toPath()));
		assertTrue(TransferRig.sent("tpan.intent.action.DOWNLOAD_FILES").size() == 3);
	}

	private Intent asked;

	/** The picker the screen started for a result, opened on what it was asked. */
	private <T extends Activity> T picker(Activity screen, Class<T> cls, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		asked = started.intent;
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** Hands the picker's result to the screen, which uploads; waits until the list shows what landed in its folder. */
	private void returnAndUpload(Activity screen, Activity picker, int uploads, String folder, String... names)
			throws Exception {
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		TransferRig.waitForUploads(uploads);
		final AbsListView list = TransferRig.list(screen);
		for (final String n : names) {
			assertTrue(n, TransferRig.remote(USER, folder + "/" + n).exists());
			TestHost.waitFor(() -> names(list).contains(n), 20000);
		}
	}

	private static List<String> names(AbsListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			r.add(o instanceof Map ? String.valueOf(((Map<?, ?>) o).get("name")) : ((Common.FileInfo3) o).getName());
		}
		return r;
	}

	private static void tap(AbsListView list, String name) {
		int p = names(list).indexOf(name);
		list.performItemClick(TransferRig.row(list, p), p, p);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static File media(String path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", f);
		TransferRig.MEDIA.add(f);
		return f;
	}

	@Test
	public void uploadPhotosAndVideosPickedInTheGallery() throws Exception {
		MasterActivity master = TransferRig.home(TransferRig.start(USER));
		media("DCIM/p1.jpg");
		media("DCIM/p2.jpg");
		TransferRig.MEDIA.add(TransferRig.put(new File(Environment.getExternalStorageDirectory(), "DCIM/v.mp4"), "clip".getBytes()));

		// Photos: while the upload runs the grid already has their 144 px thumbnails.
		Activity photos = TransferRig.tab(master, "Photo");
		TransferRig.popup(master, "上传图片");
		GalleryPicker gallery = picker(photos, GalleryPicker.class, 4);
		gallery.findViewById(R.id.mul_select_all).performClick();
		gallery.findViewById(R.id.mul_select_upload).performClick();
		TransferRig.hold();
		final File thumb = new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER.toUpperCase() + "/.cache/small/picture/p2.jpg");
		shadowOf(photos).receiveResult(asked, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		TestHost.waitFor(() -> thumb.length() > 0, 20000);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumb.getPath(), o);
		assertEquals(144, Math.max(o.outWidth, o.outHeight));
		TransferRig.release();
		TransferRig.waitForUploads(2);
		final AbsListView grid = TransferRig.list(photos);
		TestHost.waitFor(() -> names(grid).containsAll(Arrays.asList("p1.jpg", "p2.jpg")), 20000);

		// Videos.
		Activity videos = TransferRig.tab(master, "Video");
		TransferRig.popup(master, "上传视频");
		gallery = picker(videos, GalleryPicker.class, 4);
		((GridView) gallery.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		gallery.findViewById(R.id.mul_select_upload).performClick();
		returnAndUpload(videos, gallery, 3, "video", "v.mp4");
	}

	@Test
	public void uploadMusicFilesAndDocumentsPickedInTheChooser() throws Exception {
		MasterActivity master = TransferRig.home(TransferRig.start(USER));
		File sd = Environment.getExternalStorageDirectory();
		TransferRig.MEDIA.add(TransferRig.put(new File(sd, "Music/song.mp3"), "la la".getBytes()));
		TransferRig.put(new File(sd, "docs/a.txt"), "alpha".getBytes());
		TransferRig.put(new File(sd, "docs/b.txt"), "beta".getBytes());
		TransferRig.put(new File(sd, "r.txt"), "root".getBytes());

		// Music from the media store.
		Activity music = TransferRig.tab(master, "Music");
		TransferRig.popup(master, "上传音乐");
		FileChooser chooser = picker(music, FileChooser.class, 4);
		AbsListView list = (AbsListView) chooser.findViewById(R.id.file_chooser_listView);
		TestHost.waitFor(() -> names(list).size() == 2, 10000);
		assertEquals(chooser.getString(R.string.file_chooser_choose_music), text(chooser, R.id.file_chooser_titlebar_text));
		tap(list, "song.mp3");
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.file_chooser_toolbar).getVisibility());
		chooser.findViewById(R.id.mul_select_upload).performClick();
		returnAndUpload(music, chooser, 1, "music", "song.mp3");

		// Files: into a folder, select all and none, back out, in again, upload.
		Activity files = TransferRig.tab(master, "File");
		TransferRig.popup(master, "上传文件");
		chooser = picker(files, FileChooser.class, 4);
		final AbsListView l2 = (AbsListView) chooser.findViewById(R.id.file_chooser_listView);
		TestHost.waitFor(() -> names(l2).contains("docs"), 10000);
		tap(l2, "docs");
		TestHost.waitFor(() -> names(l2).equals(Arrays.asList(chooser.getString(R.string.file_chooser_return_parent), "a.txt", "b.txt")), 10000);
		tap(l2, "a.txt");
		chooser.findViewById(R.id.mul_select_all).performClick();
		assertEquals(chooser.getString(R.string.file_chooser_unselectall), text(chooser, R.id.mul_select_all_text));
		chooser.findViewById(R.id.mul_select_all).performClick();
		assertEquals(View.GONE, chooser.findViewById(R.id.file_chooser_toolbar).getVisibility());
		tap(l2, "b.txt");
		chooser.onBackPressed();
		TestHost.waitFor(() -> names(l2).contains("r.txt"), 10000);
		assertTrue(!chooser.isFinishing());
		tap(l2, "docs");
		TestHost.waitFor(() -> names(l2).contains("a.txt"), 10000);
		chooser.findViewById(R.id.mul_select_all).performClick();
		chooser.findViewById(R.id.mul_select_upload).performClick();
		returnAndUpload(files, chooser, 3, "file", "a.txt", "b.txt");

		// Documents: nothing checked just closes; then a file from the storage root.
		Activity docs = TransferRig.tab(master, "Document");
		TransferRig.popup(master, "上传文件");
		chooser = picker(docs, FileChooser.class, 1);
		chooser.findViewById(R.id.mul_select_upload).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		TransferRig.popup(master, "上传文件");
		chooser = picker(docs, FileChooser.class, 1);
		final AbsListView l3 = (AbsListView) chooser.findViewById(R.id.file_chooser_listView);
		TestHost.waitFor(() -> names(l3).contains("r.txt"), 10000);
		tap(l3, "r.txt");
		chooser.findViewById(R.id.mul_select_upload).performClick();
		returnAndUpload(docs, chooser, 4, "document", "r.txt");
		assertEquals(4, TransferRig.sent("tpan.intent.action.UPLOAD_FINISH").size());
	}
}
