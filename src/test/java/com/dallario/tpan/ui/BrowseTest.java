/*
 * Drives the logged-in home screen MasterActivity and its category tabs in Robolectric, against a
 * CloudServer started for each test whose account folder `root` the tests fill before signing in.
 * setUp starts the server and adds the account, and put writes files there with rising
 * modification times. signIn goes through LoginActivity and builds MasterActivity from the intent
 * the login starts, keeping its controller in masterCtl so tearDown can close it. The helpers read
 * listings and send keys, taps and flings; each test then checks listing order, navigation,
 * refresh, folder creation, deletion or thumbnail loading. A test that closes the home screen
 * itself must set masterCtl to null, or tearDown would close it a second time.
 */
package com.dallario.tpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dallario.tpan.TransferRig.contextItem;
import static com.dallario.tpan.TransferRig.list;
import static com.dallario.tpan.TransferRig.popup;
import static com.dallario.tpan.TransferRig.row;
import static com.dallario.tpan.TransferRig.tab;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.ICaller;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import tpanstub.CloudServer;

/**
 * J8, J9, J16-J18, J21, J22, J32: the home tabs and the category screens inside MasterActivity, from the login on,
 * against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends TestHost.Tabs {
	/**
	 * The account name, also used as the account's folder under the server's users directory and
	 * under KISTpan on local storage.
	 */
	private static final String USER = "13800000000";
	private CloudServer server;
	private File root;
	private ActivityController<MasterActivity> masterCtl;
	/**
	 * Starting modification time for put, which adds 60000 ms before each use, so every file is a
	 * minute newer than the one put before it; the first file gets 1300000060000.
	 */
	private long time = 1300000000000L;

	@Before
	public void setUp() throws Exception {
		// A fresh server for every test, so no account or file carries over from an earlier test.
		server = TestHost.start();
		server.addAccount(USER, "secret1");
		// The account's folder on the server's disk; put writes below it, and tests delete from it
		// directly to change what the server will list.
		root = new File(server.getDir(), "users/" + USER);
	}

	@After
	public void tearDown() {
		// Closing the home screen closes the tab screens, which stop their thumbnail loaders.
		if (masterCtl != null) {
			// Runs the rest of the lifecycle in order: pause, then stop, then destroy.
			masterCtl.pause().stop().destroy();
		}
		TestHost.stop();
	}

	/** A file on the server, each one newer than the last: a real picture or H.264 video by its extension, else text. */
	private File put(String path) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		// A real 300x200 JPEG, so the thumbnail code has an image it can decode.
		if (path.endsWith(".jpg")) {
			ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", f);
		} else if (path.endsWith(".mp4")) {
			// Two blank 320x240 frames at 25 fps give an MP4 with a first frame the video
			// thumbnail can be taken from.
			AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(f, 25);
			enc.encodeImage(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR));
			enc.encodeImage(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR));
			enc.finish();
		} else {
			// Any other extension gets its own path as UTF-8 text, which keeps the file non-empty.
			FileOutputStream out = new FileOutputStream(f);
			out.write(path.getBytes("UTF-8"));
			out.close();
		}
		// The pre-increment means each call stamps the file with a newer time than all earlier
		// calls in the test.
		f.setLastModified(time += 60000);
		return f;
	}

	private static File local(String path) {
		// Where the app keeps this account's local files: downloaded copies sit under storage/ and
		// thumbnails under .cache/, as the tests below use them.
		return new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER + "/" + path);
	}

	/** Logs in on the Login screen and opens the home screen it starts, once its tabs are built. */
	private MasterActivity signIn() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Typing only starts once the login frame is shown.
		TestHost.waitFor(() -> login.findViewById(R.id.user_info_show_frame).isShown(), 20000);
		((TextView) login.findViewById(R.id.login_username)).setText(USER);
		((TextView) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_btn_login).performClick();
		// The click starts the home screen asynchronously; peek does not consume the intent, so
		// the getNextStartedActivity call below can still take it.
		TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		return home(shadowOf(login).getNextStartedActivity());
	}

	private MasterActivity home(Intent intent) throws Exception {
		// setup runs create, start and resume; the controller is kept so tearDown, or a test, can
		// close the screen.
		masterCtl = Robolectric.buildActivity(MasterActivity.class, intent).setup();
		final MasterActivity master = masterCtl.get();
		// The tabs are not all there when setup returns, so the caller waits until at least one
		// tab exists.
		TestHost.waitFor(() -> master.getTabHost().getTabWidget().getTabCount() > 0, 20000);
		return master;
	}

	/**
	 * Reads the names straight from the adapter in adapter order; every item must be a
	 * Common.FileInfo3, or the cast throws.
	 */
	private static List<String> names(AbsListView v) {
		List<String> n = new ArrayList<String>();
		ListAdapter a = v.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			n.add(((Common.FileInfo3) a.getItem(i)).getName());
		}
		return n;
	}

	/** Waits for the next listing of the screen and returns its names. */
	private static List<String> relisted(Activity a, ListAdapter old) throws Exception {
		final AbsListView v = list(a);
		// Each new listing installs a new adapter, so an identity change from `old` marks that the
		// listing has come in.
		TestHost.waitFor(() -> v.getAdapter() != old, 20000);
		return names(v);
	}

	private static String title(MasterActivity master) {
		return ((TextView) master.findViewById(R.id.titlebar_text)).getText().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void key(Activity a, int code) {
		// A down and an up event together make one full key press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private static void fling(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Three touch events 20 ms apart along y=200; a higher fromX than toX swipes leftward.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
		// Runs whatever the gesture posted to the main thread before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void homeListsTheRootAsTabsAndReopensTheLastTab() throws Exception {
		MasterActivity master = signIn();
		TabHost host = master.getTabHost();
		// The home screen gets one tab per category folder, five in all.
		assertEquals(5, host.getTabWidget().getTabCount());
		assertEquals("文档", ((TextView) host.getTabWidget().getChildTabViewAt(4).findViewById(R.id.tab_indicator_title)).getText());
		// With no earlier choice remembered, Photo is the tab shown first.
		assertEquals("Photo", host.getCurrentTabTag());
		tab(master, "Music");

		// The caller id is read before the screen is destroyed, so it can be looked up in the
		// proxy's map afterwards.
		String caller = ((ICaller) ReflectionHelpers.getField(master, "mCaller")).getId();
		masterCtl.pause().stop().destroy();
		// Cleared so that tearDown does not destroy the screen a second time.
		masterCtl = null;
		Object proxy = ((TpanApplication) master.getApplication()).getProxy();
		// Destroying the home screen removes its caller from the application proxy's
		// mCallerFactory map.
		assertFalse(((Map<?, ?>) ReflectionHelpers.getField(proxy, "mCallerFactory")).containsKey(caller));
		// A new home screen opened with an empty intent shows the tab chosen last, Music.
		assertEquals("Music", home(new Intent()).getTabHost().getCurrentTabTag());
	}

	@Test
	public void homeTouchedAndClosedBeforeTheServiceConnects() throws Exception {
		// Only created, never started or resumed; the test passes if touching and destroying the
		// screen in this state throws nothing.
		ActivityController<MasterActivity> early = Robolectric.buildActivity(MasterActivity.class).create();
		long t = SystemClock.uptimeMillis();
		early.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		early.destroy();
	}

	@Test
	public void tabsSwitchByTapAndByFlingWrappingAround() throws Exception {
		MasterActivity master = signIn();
		TabHost host = master.getTabHost();
		// A leftward swipe moves to the next tab.
		fling(master, 300, 20);
		assertEquals("Video", host.getCurrentTabTag());
		fling(master, 20, 300);
		assertEquals("Photo", host.getCurrentTabTag());
		// A rightward swipe from the first tab wraps around to the last one.
		fling(master, 20, 300);
		assertEquals("Document", host.getCurrentTabTag());
		tab(master, "File");
		assertEquals("File", host.getCurrentTabTag());
		// From File a leftward swipe reaches Document, the last tab.
		fling(master, 300, 20);
		assertEquals("Document", host.getCurrentTabTag());
	}

	@Test
	public void eachCategoryListsItsFolderOwnTypeFirstAndFoldersOpenAndClose() throws Exception {
		put("picture/trip/x.txt");
		put("picture/a.jpg");
		put("picture/b.txt");
		put("video/clip.mp4");
		put("video/note.txt");
		put("music/song.mp3");
		put("music/memo.txt");
		put("document/d.txt");
		put("file/docs/r.txt");
		put("file/a.txt");
		MasterActivity master = signIn();
		// Folders come first, then the category's own type, then the rest: trip is the oldest
		// entry yet lists first, and a.jpg lists ahead of the newer b.txt.
		assertEquals(Arrays.asList("trip", "a.jpg", "b.txt"), names(list(master.getLocalActivityManager().getActivity("Photo"))));
		assertEquals(Arrays.asList("clip.mp4", "note.txt"), names(list(tab(master, "Video"))));
		assertEquals(Arrays.asList("song.mp3", "memo.txt"), names(list(tab(master, "Music"))));
		assertEquals(Collections.singletonList("d.txt"), names(list(tab(master, "Document"))));
		Activity files = tab(master, "File");
		AbsListView v = list(files);
		assertEquals(Arrays.asList("docs", "a.txt"), names(v));
		// A folder row shows its count of items where a file row would show its size.
		assertEquals("1 项", ((TextView) row(v, 0).findViewById(R.id.file_size)).getText().toString());

		// Tapping the folder row opens it and relists the screen with its contents and its name as
		// the title.
		v.performItemClick(null, 0, 0);
		assertEquals(Collections.singletonList("r.txt"), relisted(files, v.getAdapter()));
		assertEquals("docs", title(master));
		// The title-bar left button goes back up to the category's top folder.
		master.findViewById(R.id.titlebar_button_left).performClick();
		assertEquals(Arrays.asList("docs", "a.txt"), relisted(files, v.getAdapter()));
		assertEquals("我的文件", title(master));
		v.performItemClick(null, 0, 0);
		assertEquals(Collections.singletonList("r.txt"), relisted(files, v.getAdapter()));
		// The back key also goes up one level, instead of leaving the screen.
		key(master, KeyEvent.KEYCODE_BACK);
		assertEquals(Arrays.asList("docs", "a.txt"), relisted(files, v.getAdapter()));

		// The folder went away on the server: its listing fails.
		new File(root, "file/docs/r.txt").delete();
		// The folder must be empty before File.delete can remove it.
		new File(root, "file/docs").delete();
		ShadowToast.reset();
		// Tapping the row still shown for the deleted folder makes its listing fail.
		v.performItemClick(null, 0, 0);
		TestHost.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
		assertEquals(text(R.string.dialog_get_sub_list_error_title), ShadowToast.getTextOfLatestToast());
		// A failed listing leaves the error prompt in the empty-list tip as well as showing the
		// toast.
		assertEquals(text(R.string.load_list_error_prompt), ((TextView) files.findViewById(R.id.list_tip_when_empty)).getText());

		// A photo folder opened just as the home screen closes: its listing comes in after, and says nothing.
		put("picture/trip/y.jpg");
		tab(master, "Photo");
		ShadowToast.reset();
		list(master.getLocalActivityManager().getActivity("Photo")).performItemClick(null, 0, 0);
		// The close is posted so that it runs right after the click, during the same idle, before
		// the folder's listing can come in.
		new android.os.Handler(Looper.getMainLooper()).post(() -> masterCtl.pause().stop().destroy());
		ShadowLooper.idleMainLooper();
		masterCtl = null;
		// The listing that arrives after the close shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshFromThePopupAndAfterAnUploadFinished() throws Exception {
		put("file/a.txt");
		MasterActivity master = signIn();
		Activity files = tab(master, "File");
		assertEquals(Collections.singletonList("a.txt"), names(list(files)));

		put("file/b.txt");
		ListAdapter old = list(files).getAdapter();
		// Picks the refresh item from the title-bar popup by its label.
		popup(master, "刷新");
		// Newest first: b.txt was put after a.txt.
		assertEquals(Arrays.asList("b.txt", "a.txt"), relisted(files, old));

		put("file/c.txt");
		old = list(files).getAdapter();
		// An upload-finished broadcast alone makes the screen relist.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tpan.intent.action.UPLOAD_FINISH"));
		assertEquals(Arrays.asList("c.txt", "b.txt", "a.txt"), relisted(files, old));

		// A screen whose first listing failed takes a finished download in its stride.
		new File(root, "video").delete();
		// The video folder is replaced by a plain file, so the tab's first listing fails.
		new File(root, "video").createNewFile();
		// Taps the second tab's indicator, Video, instead of calling tab, so nothing here waits
		// for a listing that will not succeed.
		master.getTabWidget().getChildTabViewAt(1).performClick();
		final Activity videos = master.getLocalActivityManager().getActivity("Video");
		TestHost.waitFor(() -> text(R.string.load_list_error_prompt).equals(
				((TextView) videos.findViewById(R.id.list_tip_when_empty)).getText().toString()), 20000);
		// A download-finished broadcast on a screen with no listing; the test passes if handling
		// it throws nothing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tpan.intent.action.DOWNLOAD_FINISH"));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newFolderFromThePopupNeedsANameAndComesFirst() throws Exception {
		put("picture/old.txt");
		MasterActivity master = signIn();
		Activity photos = master.getLocalActivityManager().getActivity("Photo");
		final AbsListView grid = list(photos);
		// The grid must hold a listing before the new folder can be added to it.
		TestHost.waitFor(() -> grid.getAdapter() != null, 20000);

		popup(master, "创建文件夹");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming with an empty name only shows a toast.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(text(R.string.folder_name_is_empty), ShadowToast.getTextOfLatestToast());

		popup(master, "创建文件夹");
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(0x1111)).setText("旅行");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the second entry, which shows once the server has created the folder.
		TestHost.waitFor(() -> grid.getAdapter().getCount() == 2, 20000);
		// The new folder lists ahead of the older file.
		assertEquals(Arrays.asList("旅行", "old.txt"), names(grid));
		assertTrue(new File(root, "picture/旅行").isDirectory());
	}

	@Test
	public void deleteOnTheServerFromTheLongPressMenu() throws Exception {
		put("video/clip.mp4");
		File note = put("video/note.txt");
		MasterActivity master = signIn();
		Activity videos = tab(master, "Video");
		final AbsListView v = list(videos);
		assertEquals(Arrays.asList("clip.mp4", "note.txt"), names(v));

		// Long-presses row 1 and picks the menu item that deletes the file on the server.
		contextItem(v, 1, text(R.string.menu_list_delete_both_file));
		TestHost.waitFor(() -> v.getAdapter().getCount() == 1, 20000);
		assertEquals(Collections.singletonList("clip.mp4"), names(v));
		assertEquals(text(R.string.delete_tpan_file_success), ShadowToast.getTextOfLatestToast());
		// The file is gone from the server's disk, not only from the list.
		assertFalse(note.exists());
		ListAdapter old = v.getAdapter();
		popup(master, "刷新");
		// A fresh listing from the server agrees with the row removed locally.
		assertEquals(Collections.singletonList("clip.mp4"), relisted(videos, old));
	}

	@Test
	public void deleteRemovesTheDeletedFilesRowWhenANewFolderComesInFirst() throws Exception {
		for (String folder : Arrays.asList("picture", "video", "music", "file", "document")) {
			// Two files per category; y.txt is put later, so it lists first.
			put(folder + "/x.txt");
			put(folder + "/y.txt");
		}
		MasterActivity master = signIn();
		for (String tag : Arrays.asList("Photo", "Video", "Music", "File", "Document")) {
			final AbsListView v = list(tab(master, tag));
			assertEquals(Arrays.asList("y.txt", "x.txt"), names(v));
			// A new folder is asked for, then x.txt is deleted, before either answer is in.
			popup(master, "创建文件夹");
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(0x1111)).setText("new");
			// Row 1 is x.txt; the long press opens its menu while the folder dialog is still up.
			row(v, 1).performLongClick();
			ShadowLooper.idleMainLooper();
			ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs main-thread tasks one at a time only until the dialog closes, so the folder
			// request is sent but its answer is not yet handled.
			while (d.isShowing()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			// The test takes the last menu item as Delete.
			items.performItemClick(null, items.getCount() - 1, 0);
			TestHost.waitFor(() -> names(v).size() == 2 && names(v).contains("new"), 20000);
			// The new folder lands in front and shifts the rows, yet the deleted x.txt is the row
			// that goes, leaving y.txt.
			assertEquals(Arrays.asList("new", "y.txt"), names(v));
		}
		// A folder comes in while y.txt's menu is open: its Delete still deletes y.txt.
		final AbsListView files = list(tab(master, "File"));
		// Row 1 is now y.txt, behind new.
		row(files, 1).performLongClick();
		ShadowLooper.idleMainLooper();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		popup(master, "创建文件夹");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(0x1111)).setText("new2");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// new2 comes in at the front while y.txt's menu is still open, moving y.txt from row 1 to
		// row 2.
		TestHost.waitFor(() -> names(files).contains("new2"), 20000);
		items.performItemClick(null, items.getCount() - 1, 0);
		TestHost.waitFor(() -> names(files).size() == 2, 20000);
		// Only y.txt was removed; the two folders remain, the newer new2 first.
		assertEquals(Arrays.asList("new2", "new"), names(files));
	}

	@Test
	public void deleteOnlyTheDownloadedCopy() throws Exception {
		File remote = put("document/d.txt");
		File copy = local("storage/document/d.txt");
		copy.getParentFile().mkdirs();
		// A copy under storage/document is what marks the row as downloaded.
		Files.copy(remote.toPath(), copy.toPath());
		MasterActivity master = signIn();
		AbsListView v = list(tab(master, "Document"));
		// The downloaded mark shows on the row.
		assertEquals(View.VISIBLE, row(v, 0).findViewById(R.id.file_icon_download_ok).getVisibility());

		contextItem(v, 0, text(R.string.menu_list_delete_downloaded));
		// Only the local copy is deleted; the server's file stays.
		assertFalse(copy.exists());
		assertTrue(remote.exists());
		assertEquals(text(R.string.delete_local_file_success), ShadowToast.getTextOfLatestToast());
		// The row stays in the list with its downloaded mark now hidden.
		assertEquals(View.GONE, row(v, 0).findViewById(R.id.file_icon_download_ok).getVisibility());
		assertEquals(Collections.singletonList("d.txt"), names(v));

		// A photo folder that is also on the phone offers only its deletion on the server.
		put("picture/trip/x.txt");
		// A local folder at the photo folder's path.
		local("storage/picture/trip").mkdirs();
		v = list(tab(master, "Photo"));
		row(v, 0).performLongClick();
		ShadowLooper.idleMainLooper();
		// The long-press menu has a single item.
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
	}

	@Test
	public void thumbnailsComeInBatchesForPhotosAndOneByOneForVideos() throws Exception {
		final List<String> thumbRequests = Collections.synchronizedList(new ArrayList<String>());
		// Collects the server's log lines for thumbnail requests, so the test can count how many
		// batches were asked for.
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				if (r.getMessage().startsWith("POST /3/openthumbs")) {
					thumbRequests.add(r.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Attached to the tpanstub logger and removed in the finally block, so later tests do not
		// keep collecting.
		Logger.getLogger("tpanstub").addHandler(h);
		try {
			for (int i = 0; i < 8; i++) {
				put("picture/p" + i + ".jpg");
			}
			put("video/clip.mp4");
			put("video/film.3gp");
			MasterActivity master = signIn();
			final AbsListView grid = list(master.getLocalActivityManager().getActivity("Photo"));
			// Waits up to 30000 ms for every picture's cached thumbnail to be non-empty.
			TestHost.waitFor(() -> IntStream.range(0, 8).allMatch(i -> local(".cache/small/picture/p" + i + ".jpg").length() > 0), 30000);
			for (int i = 0; i < 8; i++) {
				BufferedImage thumb = ImageIO.read(local(".cache/small/picture/p" + i + ".jpg"));
				// Each 300x200 source comes back as a 144x144 thumbnail.
				assertEquals(144, thumb.getWidth());
				assertEquals(144, thumb.getHeight());
			}
			// Batches of 6, then the last 2.
			assertEquals(2, thumbRequests.size());
			// The cell shows the thumbnail in place of the loading picture and the name.
			TestHost.waitFor(() -> ((TextView) row(grid, 0).findViewById(R.id.folder_name)).getText().length() == 0, 20000);
			ImageView cell = (ImageView) row(grid, 0).findViewById(R.id.photo_preview);
			assertEquals(144, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());

			// Each video row asks for its own thumbnail: the MP4's first frame lands in the cache and shows
			// in place of the movie icon.
			final AbsListView rows = list(tab(master, "Video"));
			// The clip is looked up by name, not by row position.
			final int clip = names(rows).indexOf("clip.mp4");
			TestHost.waitFor(() -> ((BitmapDrawable) ((ImageView) row(rows, clip).findViewById(R.id.file_icon)).getDrawable())
					.getBitmap().getWidth() == 144, 20000);
			// The video cache path is .cache/video followed by the full local path of the clip.
			BufferedImage frame = ImageIO.read(local(".cache/video" + local("storage/video/clip.mp4").getPath()));
			assertEquals(144, frame.getHeight());
			// At least four requests in all: the two photo batches plus one for each of the two
			// video rows.
			TestHost.waitFor(() -> thumbRequests.size() >= 4, 20000);
		} finally {
			Logger.getLogger("tpanstub").removeHandler(h);
		}
	}
}
