package com.dallario.tpan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dallario.tpan.bookreader.BookReaderActivity;
import com.dallario.tpan.imageviewer.OnlineImageViewActivity;
import com.dallario.tpan.imageviewer.ViewLocalPictureAcitvity;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.ui.MasterActivity;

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
import org.robolectric.shadows.ShadowActivity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Random;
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
	private static final String USER = "13900000008";
	private Intent mHome;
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
		mHome = TransferRig.start(USER);
	}

	@After
	public void tearDown() {
		TransferRig.stop();
	}

	/** A file on the server, newer than the last, and, if local, its downloaded copy. */
	private File put(String path, byte[] bytes, boolean local) throws Exception {
		File f = TransferRig.put(TransferRig.remote(USER, path), bytes);
		f.setLastModified(mTime += 60000);
		return local ? TransferRig.put(local(path), bytes) : f;
	}

	private static File local(String path) {
		return new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER + "/storage/" + path);
	}

	private static byte[] image(int w, int h) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Taps the row of that name in a category screen. */
	private static void tap(AbsListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (name.equals(((Common.FileInfo3) a.getItem(i)).getName())) {
				list.setSelection(i);
				View row = TransferRig.row(list, i);
				System.out.println("tap " + name + " at " + i + " children " + list.getChildCount() + " first " + list.getFirstVisiblePosition() + " h " + list.getHeight());
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static <T extends Activity> T open(Class<T> cls, Intent started) {
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Like TestHost.waitFor, but keeps the main looper turning without a pause, as a device's does. */
	private static void until(BooleanSupplier done) {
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
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** A finger from one point to another, in window coordinates. */
	private static void swipe(Activity a, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4,
					y0 + (y1 - y0) * i / 4, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
		frames(a);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		String t = String.valueOf(ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		return t;
	}

	/** The picture a viewer's page shows, as width x height. */
	private static String shown(View page) {
		Bitmap b = ReflectionHelpers.getField(page, "m_bBitmap");
		return b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void aDownloadedFileOpensByItsType() throws Exception {
		put("file/a.txt", "第一章".getBytes("UTF-8"), true);
		put("file/b.jpg", image(40, 30), true);
		put("file/c.mp3", new byte[2000], true);
		put("file/d.pdf", "%PDF-1.4".getBytes(), true);
		put("file/e.txt", "not here".getBytes(), false);
		AbsListView list = TransferRig.list(TransferRig.tab(TransferRig.home(mHome), "File"));
		Activity files = (Activity) list.getContext();

		tap(list, "a.txt");
		assertEquals(local("file/a.txt").getPath(), open(BookReaderActivity.class, shadowOf(files).getNextStartedActivity())
				.getIntent().getStringExtra("path"));
		tap(list, "b.jpg");
		assertEquals(local("file/b.jpg").getPath(),
				shadowOf(files).getNextStartedActivity().getStringExtra("path"));
		tap(list, "d.pdf");
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(local("file/d.pdf")), view.getData());
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(list, "c.mp3");
		PopupWindow player = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		until(() -> "c.mp3".equals(text(player.getContentView(), R.id.title)));
		player.getContentView().findViewById(R.id.close).performClick();
		assertFalse(player.isShowing());
		// A file not downloaded yet is fetched, not opened.
		tap(list, "e.txt");
		assertEquals(null, shadowOf(files).getNextStartedActivity());
		TestHost.waitFor(() -> local("file/e.txt").exists(), 20000);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
