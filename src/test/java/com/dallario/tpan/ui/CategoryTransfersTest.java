/*
 * Robolectric tests that drive the home screen's category tabs through TransferRig: downloads by
 * tap and by long-press menu, uploads picked in GalleryPicker, FileChooser and NewImagesActivity,
 * and the new-photo scan that offers a backup. Each test starts the rig for one account, seeds
 * remote or local files, opens a tab and acts on it. It then polls with TestHost.waitFor for the
 * broadcasts TransferRig.sent records, for files on disk and for the screen's list.
 * TransferRig.hold and release keep transfers in flight, so the task badge and the thumbnails can
 * be checked before anything lands. The field asked is shared: picker sets it, and deliver and a
 * second NewImagesActivity read it, so every deliver must follow its own picker call.
 */
package com.dallario.tpan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dallario.tpan.mediapicker.NewImagesActivity;
import com.dallario.tpan.model.protos.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
	/**
	 * The upper-cased form of this account names the local folder under KISTpan, both for
	 * downloads and for the thumbnail cache.
	 */
	private static final String USER = "cat@example.com";
	/**
	 * Intent of the last screen a category tab started for a result; it is overwritten by each
	 * picker call and used by deliver to route the result back.
	 */
	private Intent asked;

	@After
	public void tearDown() {
		// Each test starts the rig itself with TransferRig.start; stopping it here also runs when
		// a test fails.
		TransferRig.stop();
	}

	private static File local(String path) {
		return new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER.toUpperCase() + "/storage/" + path);
	}

	/**
	 * A hidden badge (INVISIBLE or GONE) reads as "", so "no running tasks" compares as an empty
	 * string rather than "0".
	 */
	private static String badge(MasterActivity master) {
		TextView t = (TextView) master.findViewById(R.id.titlebar_button_right_task_count);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/**
	 * count is the running total of DOWNLOAD_FINISH broadcasts in the test, so the second download
	 * waits for 2, not 1; the -9 default makes a finish without error_code fail the check.
	 */
	private static void waitDownloads(final int count) throws Exception {
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").size() == count, 20000);
		for (Intent i : TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH")) {
			assertEquals(0, i.getIntExtra("error_code", -9));
		}
	}

	@Test
	public void downloadByTapAndByMenuThenAgain() throws Exception {
		// The remote files are put before the home screen is built from the returned intent.
		Intent home = TransferRig.start(USER);
		TransferRig.put(TransferRig.remote(USER, "file/a.txt"), "alpha".getBytes());
		TransferRig.put(TransferRig.remote(USER, "music/b.wma"), "beta".getBytes());
		MasterActivity master = TransferRig.home(home);

		// A tap on a file not yet here downloads it into the folder shown; the badge counts it until it lands.
		Activity files = TransferRig.tab(master, "File");
		AbsListView list = TransferRig.list(files);
		// Holding the transfer keeps the download running long enough for the badge to show "1";
		// release lets it finish.
		TransferRig.hold();
		tap(list, "a.txt");
		assertEquals("已添加下载任务", ShadowToast.getTextOfLatestToast());
		TestHost.waitFor(() -> "1".equals(badge(master)), 5000);
		TransferRig.release();
		waitDownloads(1);
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(local("file/a.txt").toPath()));
		assertEquals(local("file/a.txt").getPath(),
				TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").get(0).getStringExtra("target_file"));
		// The row is found by name in the adapter's order rather than by a fixed position.
		ImageView flag = (ImageView) TransferRig.row(list, names(list).indexOf("a.txt")).findViewById(R.id.file_icon_download_ok);
		assertEquals(View.VISIBLE, flag.getVisibility());
		assertEquals(R.drawable.download_ok_flag, shadowOf(flag.getDrawable()).getCreatedFromResId());
		assertEquals("", badge(master));

		// Re-download replaces the local copy.
		Files.write(local("file/a.txt").toPath(), "old".getBytes());
		// The context menu item is chosen by its label text.
		TransferRig.contextItem(list, names(list).indexOf("a.txt"), files.getString(R.string.menu_list_redownload_file));
		waitDownloads(2);
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(local("file/a.txt").toPath()));

		// The long-press menu downloads too.
		Activity music = TransferRig.tab(master, "Music");
		list = TransferRig.list(music);
		TransferRig.contextItem(list, names(list).indexOf("b.wma"), music.getString(R.string.menu_list_download_file));
		waitDownloads(3);
		assertArrayEquals("beta".getBytes(), Files.readAllBytes(local("music/b.wma").toPath()));
		// One DOWNLOAD_FILES request per action: the tap, the re-download and the menu download.
		assertEquals(3, TransferRig.sent("tpan.intent.action.DOWNLOAD_FILES").size());
	}

	/** The picker the screen started for a result, opened on what it was asked. */
	private <T extends Activity> T picker(Activity screen, Class<T> cls, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		asked = started.intent;
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(cls, started.intent).setup().get();
	}

	/** Hands the picker's result to the screen that asked. */
	private void deliver(Activity screen, Activity picker) {
		// The picker must have set its result and finished before its result code and intent are
		// passed back.
		assertTrue(picker.isFinishing());
		// receiveResult matches the asked intent to the original request, which gives the screen
		// its request code.
		shadowOf(screen).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Waits for the uploads to land in the folder and for the screen's list to show them. */
	private static void landed(Activity screen, int uploads, String folder, String... names) throws Exception {
		TransferRig.waitForUploads(uploads);
		final AbsListView list = TransferRig.list(screen);
		for (final String n : names) {
			assertTrue(n, TransferRig.remote(USER, folder + "/" + n).exists());
			TestHost.waitFor(() -> names(list).contains(n), 20000);
		}
	}

	/**
	 * Used when a picker's result should start uploads: deliver the result, then wait for the
	 * files to land.
	 */
	private void returnAndUpload(Activity screen, Activity picker, int uploads, String folder, String... names)
			throws Exception {
		deliver(screen, picker);
		landed(screen, uploads, folder, names);
	}

	/**
	 * Rows are either Map entries with a "name" key or Common.FileInfo3 objects; any other row
	 * type throws ClassCastException.
	 */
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
		// Position and id are both passed as the row index.
		list.performItemClick(TransferRig.row(list, p), p, p);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Writes a black 640x480 JPEG under external storage, creating parent folders, and adds it to
	 * TransferRig.MEDIA; the size is above 144 px, so thumbnail scaling shows.
	 */
	private static File media(String path) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", f);
		TransferRig.MEDIA.add(f);
		return f;
	}

	/** How many descriptors the process holds open on the file. */
	private static long open(File f) throws Exception {
		long n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			n += fd.getCanonicalPath().equals(f.getCanonicalPath()) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void uploadPhotosAndVideosPickedInTheGallery() throws Exception {
		MasterActivity master = TransferRig.home(TransferRig.start(USER));
		media("DCIM/p1.jpg");
		media("DCIM/p2.jpg");
		// The video is four bytes of text, not a real clip, registered in MEDIA like the photos.
		TransferRig.MEDIA.add(TransferRig.put(new File(Environment.getExternalStorageDirectory(), "DCIM/v.mp4"), "clip".getBytes()));

		// Photos: while the upload runs the grid already has their 144 px thumbnails.
		Activity photos = TransferRig.tab(master, "Photo");
		// The upload entry in the master's popup menu is chosen by its label.
		TransferRig.popup(master, "上传图片");
		GalleryPicker gallery = picker(photos, GalleryPicker.class, 4);
		gallery.findViewById(R.id.mul_select_upload).performClick(); // nothing picked yet: it stays
		assertFalse(gallery.isFinishing());
		gallery.findViewById(R.id.mul_select_all).performClick();
		gallery.findViewById(R.id.mul_select_upload).performClick();
		// Held uploads keep running, so the thumbnail is checked before they land.
		TransferRig.hold();
		// Thumbnail cache path for p2.jpg under the account's .cache folder.
		final File thumb = new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER.toUpperCase() + "/.cache/small/picture/p2.jpg");
		deliver(photos, gallery);
		TestHost.waitFor(() -> thumb.length() > 0, 20000);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumb.getPath(), o);
		// The longer side is scaled to 144: 640x480 gives 144x108.
		assertEquals(144, Math.max(o.outWidth, o.outHeight));
		TransferRig.release();
		// Two uploads in total so far: p1.jpg and p2.jpg.
		landed(photos, 2, "picture", "p1.jpg", "p2.jpg");

		// Videos.
		Activity videos = TransferRig.tab(master, "Video");
		TransferRig.popup(master, "上传视频");
		gallery = picker(videos, GalleryPicker.class, 4);
		((GridView) gallery.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		gallery.findViewById(R.id.mul_select_upload).performClick();
		// Third upload in the test, counting the two photos.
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
		final AbsListView list = (AbsListView) chooser.findViewById(R.id.file_chooser_listView);
		// The chooser fills its list asynchronously; tapping before its two entries arrive would
		// find no row.
		TestHost.waitFor(() -> names(list).size() == 2, 10000);
		assertEquals(chooser.getString(R.string.file_chooser_choose_music), text(chooser, R.id.file_chooser_titlebar_text));
		tap(list, "song.mp3");
		// Selecting one item shows the multi-select toolbar.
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
		// A subfolder lists the return-to-parent entry first, then its files.
		final List<String> inDocs = Arrays.asList(chooser.getString(R.string.file_chooser_return_parent), "a.txt", "b.txt");
		TestHost.waitFor(() -> names(l2).equals(inDocs), 10000);
		tap(l2, "a.txt");
		// With one file checked, select-all checks both and flips its label to unselect-all; a
		// second press clears all and hides the toolbar.
		chooser.findViewById(R.id.mul_select_all).performClick();
		assertEquals(chooser.getString(R.string.file_chooser_unselectall), text(chooser, R.id.mul_select_all_text));
		chooser.findViewById(R.id.mul_select_all).performClick();
		assertEquals(View.GONE, chooser.findViewById(R.id.file_chooser_toolbar).getVisibility());
		tap(l2, "b.txt");
		// Back inside a subfolder returns to the parent list instead of finishing the chooser.
		chooser.onBackPressed();
		TestHost.waitFor(() -> names(l2).contains("r.txt"), 10000);
		assertTrue(!chooser.isFinishing());
		tap(l2, "docs");
		TestHost.waitFor(() -> names(l2).contains("a.txt"), 10000);
		// Only b.txt was checked before backing out; select-all here makes the upload carry a.txt
		// and b.txt.
		chooser.findViewById(R.id.mul_select_all).performClick();
		chooser.findViewById(R.id.mul_select_upload).performClick();
		// Running total 3: the song plus the two documents.
		returnAndUpload(files, chooser, 3, "file", "a.txt", "b.txt");

		// Documents: nothing checked just closes; then a file from the storage root.
		Activity docs = TransferRig.tab(master, "Document");
		TransferRig.popup(master, "上传文件");
		// The Document tab asks with request code 1, where the other tabs use 4.
		chooser = picker(docs, FileChooser.class, 1);
		// Unlike the gallery, which stays open when nothing is picked, the chooser finishes with
		// RESULT_CANCELED.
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
		// Four uploads finished in all: the song, a.txt, b.txt and r.txt.
		assertEquals(4, TransferRig.sent("tpan.intent.action.UPLOAD_FINISH").size());
	}

	/**
	 * Polls up to 10 s until the latest alert dialog carries this title; a dialog with another
	 * title does not end the wait.
	 */
	private static AlertDialog dialog(final String title) throws Exception {
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newPhotosFoundOfferedAndBackedUp() throws Exception {
		MasterActivity master = TransferRig.home(TransferRig.start(USER));
		// Per-account preferences, named by the account, hold the scan state and counters.
		final SharedPreferences user = master.getSharedPreferences(USER, 0);

		// The first visit scans DCIM and Camera and asks once; "cancel" marks it done.
		TransferRig.tab(master, "Photo");
		AlertDialog first = dialog("发现新照片，是否上传？");
		// Traced states: 0 after the first scan, 1 once cancel is pressed, 2 after a later scan
		// finds new photos.
		TestHost.waitFor(() -> user.getInt("scan_state", -1) == 0, 10000);
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, user.getInt("scan_state", -1));

		// A day later two new photos are there: the next visit scans, the one after offers them.
		File a = media("DCIM/100/a.jpg");
		File b = media("Camera/b.jpg");
		// last_update_time is set 25 hours back, past a full day, so the next Photo visit scans
		// again.
		user.edit().putLong("last_update_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		// Leaving for Video and coming back counts as a new visit to Photo.
		TransferRig.tab(master, "Video");
		TransferRig.tab(master, "Photo");
		TestHost.waitFor(() -> user.getInt("scan_state", 0) == 2, 10000);
		assertEquals(2, user.getInt("new_images_count", 0));
		TransferRig.tab(master, "Video");
		Activity photos = TransferRig.tab(master, "Photo");
		dialog("您有 2 张新照片未上传，是否上传？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// All start selected; a tap unselects one, select-all takes it back.
		NewImagesActivity pick = picker(photos, NewImagesActivity.class, 0x1002);
		final GridView grid = (GridView) pick.findViewById(R.id.new_images_gridview);
		TestHost.waitFor(() -> grid.getAdapter().getCount() == 2
				&& pick.getString(R.string.image_gallery_unselectall).equals(text(pick, R.id.mul_select_all_text)), 10000);
		// Both thumbnails shown, their files are let go.
		TestHost.waitFor(() -> grid.getChildCount() == 2
				&& "".equals(((TextView) grid.getChildAt(0).findViewById(R.id.new_image_text)).getText().toString())
				&& "".equals(((TextView) grid.getChildAt(1).findViewById(R.id.new_image_text)).getText().toString()), 10000);
		// After both thumbnails are shown, neither image file is still held open by the process.
		assertEquals(0, open(a) + open(b));
		// A second one left at once, while its list is still coming in, goes quietly.
		ActivityController<NewImagesActivity> left = Robolectric.buildActivity(NewImagesActivity.class, asked).create().start();
		((Thread) ReflectionHelpers.getField(left.get(), "mWorkerThread")).join();
		left.stop();
		ShadowLooper.idleMainLooper();
		// Tapping the first image unselects it and flips the label back to select-all.
		grid.performItemClick(null, 0, 0);
		assertEquals(pick.getString(R.string.image_gallery_selectall), text(pick, R.id.mul_select_all_text));
		pick.findViewById(R.id.mul_select_all).performClick();
		assertEquals(pick.getString(R.string.image_gallery_unselectall), text(pick, R.id.mul_select_all_text));
		pick.findViewById(R.id.mul_select_upload).performClick();
		// One BACKUP_PHOTO_TASK for the batch, and last_update_time is reset to within the last
		// minute.
		assertEquals(1, TransferRig.sent("tpan.intent.action.BACKUP_PHOTO_TASK").size());
		assertTrue(user.getLong("last_update_time", 0) > System.currentTimeMillis() - 60000);

		// The badge counts both uploads while they run; when the last lands the backup is reported done.
		TransferRig.hold();
		deliver(photos, pick);
		// Both held uploads count on the badge until release.
		TestHost.waitFor(() -> "2".equals(badge(master)), 10000);
		TransferRig.release();
		landed(photos, 2, "picture", "a.jpg", "b.jpg");
		// An empty badge means both uploads ended; the backup-finished toast follows the last one.
		TestHost.waitFor(() -> "".equals(badge(master)), 10000);
		assertEquals(master.getString(R.string.backup_photo_task_finish), ShadowToast.getTextOfLatestToast());
	}
}
