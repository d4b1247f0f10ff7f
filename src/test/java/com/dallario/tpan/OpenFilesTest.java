/*
 * Robolectric tests that sign a user in, place files on the server side and as local copies
 * through TransferRig, and open the category tabs. They tap rows to check what each file opens:
 * the book reader, the local or cloud picture viewer, the music popup or an outside viewer. The
 * helpers drive the UI as a person would: tap finds a row by name, swipe and slide send timed
 * touch events, frames and until keep the main looper running, and settle waits for background
 * loaders. Several helpers read private fields of the screens by reflection, so renaming those
 * fields breaks the tests.
 */
package com.dallario.tpan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallario.tpan.bookreader.BookReaderActivity;
import com.dallario.tpan.bookreader.BookReaderBitmap;
import com.dallario.tpan.imageviewer.HawkView;
import com.dallario.tpan.imageviewer.OnlineImageViewActivity;
import com.dallario.tpan.imageviewer.ViewLocalPictureAcitvity;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.service.TpanService;
import com.dallario.tpan.ui.MasterActivity;
import com.dallario.tpan.util.ImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * J23, J24, J34, J35, J36: opening files from the category screens, from the login on, against the stand-in: the cloud
 * photo viewer, the local picture viewer, the book reader and the music player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenFilesTest.Fonts.class)
public class OpenFilesTest extends TestHost.Tabs {
	/**
	 * The account every test signs in as; its number also names the local storage folder in
	 * local().
	 */
	private static final String USER = "13900000008";
	private Intent mHome;
	/**
	 * Starting modification time in ms. put adds a minute for each file, so every file put is
	 * newer than the one before it.
	 */
	private long mTime = 1300000000000L;

	/** The device's font metrics, which Robolectric's legacy Paint leaves at zero (the reader lays text out by them). */
	@Implements(Paint.class)
	public static class Fonts extends ShadowPaint {
		@Implementation
		protected static float nGetFontMetrics(long paint, Paint.FontMetrics m, boolean useLocale) {
			if (m != null) {
				m.top = -32;
				m.ascent = -28;
				m.descent = 7;
				m.bottom = 9;
			}
			return 35;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Each test starts from the intent that TransferRig.start returns for USER, and
		// TransferRig.home later opens it.
		mHome = TransferRig.start(USER);
	}

	@After
	public void tearDown() {
		TransferRig.stop();
	}

	/** A file on the server, newer than the last, and, if local, its downloaded copy. */
	private File put(String path, byte[] bytes, boolean local) throws Exception {
		// TransferRig.remote(USER, path) names the server-side copy, and its time is set before
		// any local copy is written.
		File f = TransferRig.put(TransferRig.remote(USER, path), bytes);
		f.setLastModified(mTime += 60000);
		// Returns the local copy when one is made, otherwise the server file, which tests may then
		// delete or overwrite.
		return local ? TransferRig.put(local(path), bytes) : f;
	}

	private static File local(String path) {
		// Tests compare the paths that screens receive, and check downloads, against this folder
		// under external storage.
		return new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER + "/storage/" + path);
	}

	private static byte[] image(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A JPEG of that size in the default all-black colour, enough for viewers whose output is
		// checked by dimensions.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Taps the row of that name in a category screen. */
	private static void tap(AbsListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Items are FileInfo3 records, and folders are matched by name just as files are.
			if (name.equals(((Common.FileInfo3) a.getItem(i)).getName())) {
				// Selecting first brings the row on screen before its view is clicked.
				list.setSelection(i);
				list.performItemClick(TransferRig.row(list, i), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static <T extends Activity> T open(Class<T> cls, Intent started) {
		// Checks that the started intent names the expected class, then builds that activity
		// through setup(), which runs it to resumed and visible.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Like TestHost.waitFor, but keeps the main looper turning without a pause, as a device's does. */
	private static void until(BooleanSupplier done) {
		// 20 s limit. Each pass runs pending main-looper work, so UI posts coming from background
		// threads are handled while waiting.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			ShadowLooper.idleMainLooper();
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	/** The display's part: time passes and frames are drawn, which runs the views' scroll animations. */
	private static void frames(Activity a) {
		View decor = a.getWindow().getDecorView();
		for (int i = 0; i < 4; i++) {
			// Four rounds of 300 ms advance the looper clock by 1.2 s in all, and the whole window
			// is drawn after each round.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** Waits for the loaders running in the background (AsyncTask's pool) to finish and their results to be shown. */
	private static void settle() throws Exception {
		ThreadPoolExecutor pool = TestHost.executor;
		// Idle means no active worker and an empty queue; the looper then runs the posts that show
		// the results.
		TestHost.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 30000);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A finger from one point to another, in window coordinates, at a hand's pace: the reader takes no touch within
	 * 300 ms (of real time) of the last one, and the picture views take a second touch that soon as a double tap.
	 */
	private static void swipe(Activity a, float x0, float y0, float x1, float y1) throws InterruptedException {
		// 350 ms of real time clears the reader's 300 ms gap after the previous touch.
		Thread.sleep(350);
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Four moves 20 ms apart: going from x 280 to x 20 they land at 215, 150, 85 and 20, and
		// the release comes at 100 ms.
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4,
					y0 + (y1 - y0) * i / 4, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		// Drawing frames lets page-settle and fling animations finish before the caller asserts.
		frames(a);
	}

	/** Two taps in the middle of a picture, one right after the other. */
	private static void doubleTap(Activity a) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// Both taps are at (160, 200), each released 50 ms after its down, and the second
			// comes right after the first with no real time passing.
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));
		}
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// String.valueOf turns a missing toast into "null". Resetting means the next check sees
		// only a newer toast.
		String t = String.valueOf(ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		return t;
	}

	/** The picture a viewer's page shows, as width x height. */
	private static String shown(View page) {
		// m_bBitmap is a private field of the page view, read by reflection.
		Bitmap b = ReflectionHelpers.getField(page, "m_bBitmap");
		return b.getWidth() + "x" + b.getHeight();
	}

	/** The text a book reader has drawn on its current page. */
	private static String page(BookReaderActivity r) {
		// Robolectric's canvas shadow keeps every drawText call, so joining them gives the page
		// text in drawing order.
		ShadowCanvas c = shadowOf((Canvas) ReflectionHelpers.getField(r, "mCurPageCanvas"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			sb.append(c.getDrawnTextEvent(i).text);
		}
		return sb.toString();
	}

	/** A finger sliding a seek bar to a share of its length. */
	private static void slide(Activity a, int id, float share) {
		frames(a);
		SeekBar bar = (SeekBar) a.findViewById(id);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// x is the point at share along the track between the paddings. For a 300 px bar with 10
		// px of padding on each side, share 0.5 gives left + 10 + 140.
		float x = at[0] + bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		float y = at[1] + bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static long start(BookReaderActivity r) {
		// Character offset of the first character on the reader's current page.
		return ((BookReaderBitmap) ReflectionHelpers.getField(r, "mReader")).getPageStart();
	}

	@Test
	public void aDownloadedFileOpensByItsType() throws Exception {
		// Four files with local copies and one remote-only file in a subfolder, so the File tab
		// lists four files plus the folder sub.
		put("file/a.txt", "第一章".getBytes("UTF-8"), true);
		put("file/b.jpg", image(40, 30), true);
		put("file/c.mp3", new byte[2000], true);
		put("file/d.pdf", "%PDF-1.4".getBytes(), true);
		put("file/sub/e.txt", "x".getBytes(), false);
		MasterActivity master = TransferRig.home(mHome);
		AbsListView list = TransferRig.list(TransferRig.tab(master, "File"));
		Activity files = (Activity) list.getContext();

		// Audio plays in a popup over the list; once it is closed, a folder tapped next is listed.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(list, "c.mp3");
		PopupWindow player = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		until(() -> "c.mp3".equals(text(player.getContentView(), R.id.title)));
		player.getContentView().findViewById(R.id.close).performClick();
		assertFalse(player.isShowing());
		// Tapping the folder lists only its one remote entry, and the title bar's left button goes
		// back up to the five entries.
		tap(list, "sub");
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1, 20000);
		assertEquals("e.txt", ((Common.FileInfo3) list.getAdapter().getItem(0)).getName());
		master.findViewById(R.id.titlebar_button_left).performClick();
		TestHost.waitFor(() -> list.getAdapter().getCount() == 5, 20000);

		tap(list, "a.txt");
		// A text file goes to the reader, which receives the local path in the "path" extra.
		assertEquals(local("file/a.txt").getPath(), open(BookReaderActivity.class, shadowOf(files).getNextStartedActivity())
				.getIntent().getStringExtra("path"));
		tap(list, "b.jpg");
		assertEquals(local("file/b.jpg").getPath(),
				shadowOf(files).getNextStartedActivity().getStringExtra("path"));
		// A PDF is sent out as ACTION_VIEW, carrying the mapped type and a file Uri of the local
		// copy.
		tap(list, "d.pdf");
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(local("file/d.pdf")), view.getData());
	}

	@Test
	public void aFileStillDownloadingOrThatNoAppTakesStaysShut() throws Exception {
		// 300 KB of text, of which only 3 bytes are placed locally below, so the local copy counts
		// as incomplete.
		byte[] text = new byte[300 << 10];
		Arrays.fill(text, (byte) 'x');
		put("music/memo.txt", text, false);
		put("file/notes.txt", text, false);
		put("file/sub/e.txt", "x".getBytes(), false);
		put("file/x.pdf", "%PDF-1.4".getBytes(), true);
		MasterActivity master = TransferRig.home(mHome);
		// Clearing earlier starts means the null assertions below see only intents from these
		// taps.
		shadowOf((Activity) master).clearNextStartedActivities();
		// Tapped once, a file partly here downloads; tapped again while it comes, it is not opened.
		TransferRig.hold();
		for (String path : Arrays.asList("music/memo.txt", "file/notes.txt")) {
			TransferRig.put(local(path), "xyz".getBytes());
			AbsListView list = TransferRig.list(TransferRig.tab(master, path.startsWith("music") ? "Music" : "File"));
			// Strips the category folder: "music/memo.txt" gives "memo.txt".
			String name = path.substring(path.indexOf('/') + 1);
			tap(list, name);
			tap(list, name);
			assertNull(shadowOf((Activity) list.getContext()).getNextStartedActivity());
		}
		TransferRig.release();

		// No app takes a PDF, nor any type: the user is told, and a folder tapped next is listed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AbsListView list = TransferRig.list(master.getLocalActivityManager().getActivity("File"));
		tap(list, "x.pdf");
		ShadowLooper.idleMainLooper();
		assertEquals(master.getString(R.string.dialog_prompt_function_not_support_msg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		tap(list, "sub");
		// The folder still opens after the failed start.
		TestHost.waitFor(() -> list.getAdapter().getCount() == 1, 20000);
	}

	@Test
	public void theLocalViewerPagesThroughTheFolderRotatesAndSaysFirstAndLast() throws Exception {
		put("file/pics/a.jpg", image(60, 40), true);
		put("file/pics/b.jpg", image(60, 40), true);
		put("file/pics/c.jpg", image(60, 40), true);
		put("file/pics/notes.txt", "x".getBytes(), true);
		Activity files = TransferRig.tab(TransferRig.home(mHome), "File");
		tap(TransferRig.list(files), "pics");
		// Four entries here, but the pager below has three pages, because notes.txt is not a
		// picture.
		TestHost.waitFor(() -> TransferRig.list(files).getAdapter().getCount() == 4, 20000);
		tap(TransferRig.list(files), "b.jpg");
		ViewLocalPictureAcitvity v = open(ViewLocalPictureAcitvity.class, shadowOf(files).getNextStartedActivity());
		ViewPager pager = (ViewPager) v.findViewById(R.id.local_viewpager);
		assertEquals("b.jpg", text(v, R.id.titlebar_text));
		assertEquals(3, pager.getAdapter().getCount());

		// A double tap zooms in; a second one while that zoom still runs takes the picture back to its fit, to stay.
		HawkView hv = (HawkView) pager.getFocusedChild();
		doubleTap(v);
		until(() -> hv.getZoomScale() < 1);
		doubleTap(v);
		// Checked at 500 ms and again 200 ms later, so a zoom that resumed would be caught.
		Thread.sleep(500);
		assertEquals(1, hv.getZoomScale(), 0);
		Thread.sleep(200);
		assertEquals(1, hv.getZoomScale(), 0);

		// Rotating turns the picture shown a quarter each way.
		v.findViewById(R.id.bottom_btn_right).performClick();
		// A quarter turn right changes 60x40 to 40x60, and the left turn undoes it.
		assertEquals("40x60", shown(pager.getFocusedChild()));
		v.findViewById(R.id.bottom_btn_left).performClick();
		assertEquals("60x40", shown(pager.getFocusedChild()));

		HashSet<String> seen = new HashSet<String>();
		// Swipes right to left until the last page, recording each title; the toast read after the
		// loop is the one shown on reaching the end.
		while (pager.getCurrentItem() < 2) {
			swipe(v, 280, 200, 20, 200);
			seen.add(text(v, R.id.titlebar_text));
		}
		assertEquals("3/3", text(v, R.id.view_pic_bottom_bar_progress));
		assertEquals("已经是最后一张了", toast());
		while (pager.getCurrentItem() > 0) {
			swipe(v, 20, 200, 280, 200);
			seen.add(text(v, R.id.titlebar_text));
		}
		assertEquals("1/3", text(v, R.id.view_pic_bottom_bar_progress));
		assertEquals("已经是第一张了", toast());
		// The starting picture is added by hand, since the swipes begin from it.
		seen.add("b.jpg");
		assertEquals(new HashSet<String>(Arrays.asList("a.jpg", "b.jpg", "c.jpg")), seen);
	}

	@Test
	public void theReaderOpensUtf8AndGbkTurnsJumpsResizesBrightensAndResumes() throws Exception {
		StringBuilder book = new StringBuilder();
		// 300 numbered paragraphs, enough for many pages in any font size.
		for (int i = 0; i < 300; i++) {
			book.append("第").append(i).append("段，春眠不觉晓，处处闻啼鸟。\n");
		}
		put("document/utf8.txt", book.toString().getBytes("UTF-8"), true);
		put("document/gbk.txt", book.toString().getBytes("GBK"), true);
		// Brightness 128 in automatic mode; the reader later shows 128 of 255 as 50% and switches
		// the mode to manual.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Activity docs = TransferRig.tab(TransferRig.home(mHome), "Document");
		tap(TransferRig.list(docs), "utf8.txt");
		BookReaderActivity utf8 = open(BookReaderActivity.class, shadowOf(docs).getNextStartedActivity());
		// Line ends are kept as '\r' and drawn with the paragraph.
		String opening = book.toString().replace('\n', '\r').substring(0, 40);
		assertTrue(page(utf8).startsWith(opening));

		tap(TransferRig.list(docs), "gbk.txt");
		Intent gbk = shadowOf(docs).getNextStartedActivity();
		// Kept as a controller so that this activity can later be taken through pause, stop and
		// destroy.
		ActivityController<BookReaderActivity> ctl = Robolectric.buildActivity(BookReaderActivity.class, gbk).setup();
		BookReaderActivity r = ctl.get();
		// The GBK copy must show the same text as the UTF-8 one, so its charset has to be detected
		// correctly.
		assertTrue(page(r).startsWith(opening));

		// Dragging from the left edge on the first page only says so.
		swipe(r, 10, 300, 200, 300);
		assertEquals(r.getString(R.string.prompt_first_page), toast());
		// Still at offset 0 after the refused turn.
		assertEquals(0, start(r));
		// From the bottom right corner across the page: the next page.
		swipe(r, 310, 460, 40, 300);
		long second = start(r);
		assertTrue(second > 0);
		// A touch that lets go at the corner puts the page back.
		swipe(r, 312, 462, 315, 465);
		assertEquals(second, start(r));

		// Menu: go to the middle, the largest font, brightness.
		shadowOf(r).clickMenuItem(R.id.menu_skip);
		// Drops the bar at half its length to jump into the middle of the book.
		slide(r, R.id.control_seekbar, 0.5f);
		long middle = start(r);
		// The allowed error is book.length() / 20 characters on either side of the midpoint.
		assertTrue(String.valueOf(middle), Math.abs(middle - book.length() / 2) < book.length() / 20);
		// The jump bar hides itself once the jump is made.
		assertFalse(r.findViewById(R.id.control_seekbar).isShown());
		shadowOf(r).clickMenuItem(R.id.menu_fontsize);
		slide(r, R.id.control_seekbar, 0.95f);
		// 0.95 lands on the top font step, which is labelled with its name.
		assertEquals("大", text(r, R.id.control_text));
		shadowOf(r).clickMenuItem(R.id.menu_bright);
		assertEquals("50%", text(r, R.id.control_text));
		slide(r, R.id.control_seekbar, 0.8f);
		// Window brightness follows the bar to within 0.03 of 0.8, and the system mode is left at
		// manual.
		assertEquals(0.8f, r.getWindow().getAttributes().screenBrightness, 0.03f);
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
				Settings.System.getInt(r.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));

		// Back in the book later: the same page, in the large font.
		long kept = start(r);
		// Full teardown, then a new activity from the same intent, so the page and the font can
		// come only from what the reader stored.
		ctl.pause().stop().destroy();
		BookReaderActivity again = Robolectric.buildActivity(BookReaderActivity.class, gbk).setup().get();
		assertEquals(kept, start(again));
		// 2 is the font step that the 0.95 slide chose.
		assertEquals(2, (int) ReflectionHelpers.getField(again, "mFontSize"));
	}

	/** Taps a book in the list after setting the place the reader keeps for it, as if it had been left there. */
	private static BookReaderActivity openAt(Activity docs, String name, long place) {
		tap(TransferRig.list(docs), name);
		Intent i = shadowOf(docs).getNextStartedActivity();
		// The place is written under the key the reader reads, in a preferences file named from
		// the path's hashCode, before the activity is created.
		docs.getSharedPreferences("com.dallario.tpan.reader" + i.getStringExtra("path").hashCode(), Activity.MODE_PRIVATE)
				.edit().putLong("mReadPosition", place).commit();
		return open(BookReaderActivity.class, i);
	}

	@Test
	public void theReaderOpensAnEmptyBookAndPagesBackFromWhereItWasLeft() throws Exception {
		StringBuilder poem = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			// Each line is 16 spaces followed by five characters, so leading white space is a
			// large part of every page.
			poem.append("                春眠不觉晓\n");
		}
		StringBuilder book = new StringBuilder();
		for (int i = 0; i <= 300; i++) {
			book.append("第").append(i).append("段，春眠不觉晓，处处闻啼鸟。\n");
		}
		// Drops the final newline so that the text ends on a character.
		book.setLength(book.length() - 1);
		put("document/empty.txt", new byte[0], true);
		put("document/poem.txt", poem.toString().getBytes("UTF-8"), true);
		put("document/book.txt", book.toString().getBytes("UTF-8"), true);
		Activity docs = TransferRig.tab(TransferRig.home(mHome), "Document");

		// An empty book says so over an empty page.
		BookReaderActivity empty = openAt(docs, "empty.txt", 0);
		// The reader reports an empty file with the file_not_exist message and draws no text.
		assertEquals(empty.getString(R.string.file_not_exist), toast());
		assertEquals("", page(empty));

		// Lines set in with spaces: all the lines before the place fit on the page before.
		BookReaderActivity r = openAt(docs, "poem.txt", 1000);
		swipe(r, 10, 300, 200, 300);
		// Turning back from place 1000 must land strictly earlier.
		assertTrue(start(r) < 1000);

		// Two characters before the end: the page before fills its last line from them, and its place holds through
		// the redraws of a turn forward and back.
		r = openAt(docs, "book.txt", book.length() - 2);
		swipe(r, 10, 300, 200, 300);
		long back = start(r);
		long end = ((BookReaderBitmap) ReflectionHelpers.getField(r, "mReader")).getPageEnd();
		// The page before ends at length - 1, one before the total character count.
		assertEquals(book.length() - 1, end);
		swipe(r, 310, 460, 40, 300);
		// Turning forward again starts exactly where the page before ended.
		assertEquals(end, start(r));
		swipe(r, 10, 300, 200, 300);
		assertEquals(back, start(r));
	}

	@Test
	public void theCloudViewerShowsThePreviewFetchesTheOriginalSwipesRotatesAndGivesBackItsPlace() throws Exception {
		// p1, the one opened, is smaller than twice the preview's box: its preview is a copy of the original.
		byte[] photo = image(800, 600);
		// p0 and p2 are 2048x1536, large enough to need shrinking for their previews, unlike p1.
		put("picture/p0.jpg", image(2048, 1536), false);
		put("picture/p1.jpg", photo, false);
		put("picture/p2.jpg", image(2048, 1536), false);
		Activity photos = TransferRig.home(mHome).getLocalActivityManager().getActivity("Photo");
		AbsListView grid = TransferRig.list(photos);
		// Waits until the grid's adapter lists all three pictures.
		TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 20000);
		tap(grid, "p1.jpg");
		// The viewer is started for a result, which later carries the index of the last picture
		// shown back to the grid.
		Intent request = shadowOf(photos).getNextStartedActivityForResult().intent;
		OnlineImageViewActivity v = open(OnlineImageViewActivity.class, request);
		ViewPager pager = (ViewPager) v.findViewById(R.id.viewpager);
		// Opening fetches the original in the background; the test waits up to 30 s for the local
		// copy, then settles the loaders.
		TestHost.waitFor(() -> local("picture/p1.jpg").exists(), 30000);
		settle();
		// The 800x600 preview is shown; the original is kept.
		BufferedImage big = ImageIO.read(new File(Environment.getExternalStorageDirectory(),
				"KISTpan/" + USER + "/.cache/big/picture/p1.jpg"));
		assertEquals("800x600", big.getWidth() + "x" + big.getHeight());
		assertEquals("800x600", shown(pager.getFocusedChild()));
		// The local copy is byte-for-byte what was put on the server.
		assertArrayEquals(photo, Files.readAllBytes(local("picture/p1.jpg").toPath()));
		v.findViewById(R.id.bottom_btn_right).performClick();
		assertEquals("600x800", shown(pager.getFocusedChild()));
		// A turned thumbnail of it, with no need to shrink, is turned too.
		File turned = new File(v.getCacheDir(), "turned.jpg");
		// A 1024 box and 90 degrees: the 800x600 input already fits the box, so only the turn
		// applies.
		assertTrue(ImageUtil.createThumbnail(local("picture/p1.jpg"), turned, 1024, 1024, 90));
		big = ImageIO.read(turned);
		assertEquals("600x800", big.getWidth() + "x" + big.getHeight());

		// The first swipe already reports the last picture, since p1 opened as 2 of 3.
		swipe(v, 280, 200, 20, 200);
		assertEquals("已经是最后一张了", toast());
		settle();
		// MENU is pressed with a null event before the title bar is read, which shows p0 at 3/3.
		v.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertEquals("p0.jpg", text(v, R.id.titlebar_text));
		assertEquals("3/3", text(v, R.id.view_pic_bottom_bar_progress));
		swipe(v, 20, 200, 280, 200);
		settle();
		// Two swipes right go from 3/3 to 1/3, and the second ends on the first picture with its
		// toast.
		swipe(v, 20, 200, 280, 200);
		assertEquals("已经是第一张了", toast());
		assertEquals(0, pager.getCurrentItem());

		v.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		// Index 0 reports where the user stopped, and receiveResult hands it back to the photo
		// screen.
		assertEquals(0, shadowOf(v).getResultIntent().getIntExtra("LAST_VIEW_INDEX", -1));
		shadowOf(photos).receiveResult(request, Activity.RESULT_OK, shadowOf(v).getResultIntent());

		// The service's process is gone: the viewer cannot ask for the list, says so and stops its spinner.
		for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
			c.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), TpanService.class));
		}
		tap(grid, "p2.jpg");
		OnlineImageViewActivity lost = open(OnlineImageViewActivity.class, shadowOf(photos).getNextStartedActivityForResult().intent);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, lost.findViewById(R.id.loading_progress).getVisibility());
		assertEquals(lost.getString(R.string.dialog_get_sub_list_error_title), toast());
		// With no page, the rotate buttons turn nothing.
		lost.findViewById(R.id.bottom_btn_right).performClick();
	}

	@Test
	public void theMusicPlayerPlaysADownloadedTrackStreamsACloudOneAndStopsWhenClosed() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created, so that the end of the test can check none still
		// plays.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Big enough that, as over a phone's network, the player starts while the rest is still coming.
		byte[] song = new byte[4 << 20];
		// Seed 1 makes the 4 MB content repeatable, and the downloaded copy is compared with it
		// byte for byte.
		new Random(1).nextBytes(song);
		// An entry in the Music list that is not a track.
		put("music/memo.txt", "x".getBytes(), true);
		put("music/b.mp3", song, false);
		put("music/a.mp3", new byte[3000], true);
		Activity music = TransferRig.tab(TransferRig.home(mHome), "Music");
		tap(TransferRig.list(music), "a.mp3");
		final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		until(() -> "a.mp3".equals(text(popup, R.id.title)));
		// The newest player is the one for a.mp3, playing from the local file.
		assertTrue(players.get(players.size() - 1).isPlaying());

		popup.findViewById(R.id.next).performClick();
		// Waits for both the new title and the finished local copy, since playback starts before
		// the download ends.
		until(() -> "b.mp3".equals(text(popup, R.id.title)) && local("music/b.mp3").exists());
		assertArrayEquals(song, Files.readAllBytes(local("music/b.mp3").toPath()));
		assertTrue(players.get(players.size() - 1).isPlaying());
		popup.findViewById(R.id.next).performClick();
		// At the last track, next only shows a toast.
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是最后一首", toast());
		popup.findViewById(R.id.preview).performClick();
		until(() -> ShadowToast.getLatestToast() != null && "a.mp3".equals(text(popup, R.id.title)));
		assertEquals("已是第一首", toast());

		popup.findViewById(R.id.close).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// No player created during the test may still be playing after the popup closes.
		for (MediaPlayer mp : players) {
			assertFalse(mp.isPlaying());
		}
	}

	@Test
	public void theMusicPlayerStepsOverOtherEntriesAndKeepsNoShortDownload() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// put returns the server file for entries with no local copy, so gone and y refer to the
		// server copies.
		File gone = put("file/gone.mp3", new byte[3000], false);
		// 200 KB is what the list shows for y.mp3.
		File y = put("file/y.mp3", new byte[200 << 10], false);
		put("file/b.txt", "x".getBytes(), true);
		put("file/c.jpg", image(40, 30), true);
		put("file/x.mp3", new byte[3000], true);
		put("file/sub/e.txt", "x".getBytes(), false);
		AbsListView list = TransferRig.list(TransferRig.tab(TransferRig.home(mHome), "File"));

		// A track gone from the server opens the player with nothing to play; the seek bar can still be touched.
		assertTrue(gone.delete());
		// The list still shows gone.mp3 even though its server copy was deleted.
		tap(list, "gone.mp3");
		final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		long t = SystemClock.uptimeMillis();
		// Down and up at the same instant on the seek bar of a player with nothing loaded must not
		// throw.
		popup.findViewById(R.id.seekbar).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		popup.findViewById(R.id.seekbar).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		popup.findViewById(R.id.close).performClick();

		// [sub, x.mp3, c.jpg, b.txt, y.mp3, gone.mp3]: next and previous step over the entries between the tracks.
		tap(list, "x.mp3");
		until(() -> "x.mp3".equals(text(popup, R.id.title)));
		// y.mp3 is shorter on the server than listed, as a connection that ends early leaves it.
		TransferRig.put(y, new byte[150 << 10]);
		popup.findViewById(R.id.next).performClick();
		until(() -> "y.mp3".equals(text(popup, R.id.title)) || ShadowToast.getLatestToast() != null);
		assertEquals("y.mp3", text(popup, R.id.title));
		// Waits until the temporary y.tmp is gone, then checks that no y.mp3 was kept from the
		// short download.
		until(() -> !local("file/y.tmp").exists());
		assertFalse(local("file/y.mp3").exists());
		ShadowToast.reset();
		popup.findViewById(R.id.preview).performClick();
		until(() -> "x.mp3".equals(text(popup, R.id.title)) || ShadowToast.getLatestToast() != null);
		assertEquals("x.mp3", text(popup, R.id.title));
		// Stepping back over the entries that are not tracks reaches x.mp3 without any toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		popup.findViewById(R.id.preview).performClick();
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("已是第一首", toast());
		// The title stays on x.mp3 after the first-track toast.
		until(() -> "x.mp3".equals(text(popup, R.id.title)));
	}
}
