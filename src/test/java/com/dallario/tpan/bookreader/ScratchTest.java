package com.dallario.tpan.bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.imageviewer.ViewLocalPictureAcitvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ScratchTest.FontShadow.class)
public class ScratchTest {
	@org.robolectric.annotation.Implements(android.graphics.Paint.class)
	public static class FontShadow extends org.robolectric.shadows.ShadowPaint {
		@org.robolectric.annotation.Implementation
		protected static float nGetFontMetrics(long paint, android.graphics.Paint.FontMetrics m, boolean useLocale) {
			if (m != null) { m.top = -32; m.ascent = -28; m.descent = 7; m.bottom = 9; m.leading = 0; }
			return 35;
		}
	}
	static Object field(Object o, String n) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o);
	}
	static void touch(android.app.Activity a, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}
	@Test
	public void scratch() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 400; i++) sb.append("第" + i + "段，这是一本用来测试的书。\n");
		FileOutputStream o = new FileOutputStream(f); o.write(sb.toString().getBytes("GBK")); o.close();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), BookReaderActivity.class).putExtra("path", f.getAbsolutePath());
		ActivityController<BookReaderActivity> c = Robolectric.buildActivity(BookReaderActivity.class, in).setup();
		BookReaderActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		BookReaderBitmap r = (BookReaderBitmap) field(a, "mReader");
		PageWidget w = (PageWidget) field(a, "mPageWidget");
		System.out.println("charset " + field(a, "mCharset") + " len " + field(a, "mBookLength") + " widget " + w.getWidth() + "x" + w.getHeight());
		android.graphics.Canvas cv = (android.graphics.Canvas) field(a, "mCurPageCanvas");
		org.robolectric.shadows.ShadowCanvas sc = shadowOf(cv);
		StringBuilder page = new StringBuilder();
		for (int i = 0; i < sc.getTextHistoryCount() && i < 30; i++) page.append(sc.getDrawnTextEvent(i).text);
		System.out.println("page text: " + page);
		System.out.println("reader start " + r.getPageStart() + "-" + r.getPageEnd());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(a, MotionEvent.ACTION_DOWN, 60, 300);
		System.out.println("drag right at start toast " + ShadowToast.getTextOfLatestToast());
		touch(a, MotionEvent.ACTION_UP, 100, 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(a, MotionEvent.ACTION_DOWN, 300, 440);
		touch(a, MotionEvent.ACTION_MOVE, 200, 400);
		touch(a, MotionEvent.ACTION_UP, 100, 400);
		System.out.println("after turn " + r.getPageStart() + "-" + r.getPageEnd() + " animating " + field(w, "isAnimating"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("after idle " + r.getPageStart() + "-" + r.getPageEnd() + " animating " + field(w, "isAnimating") + " turned " + field(a, "isTurned"));
		Thread.sleep(400);
		// tap near the corner: cancelled
		touch(a, MotionEvent.ACTION_DOWN, 310, 460);
		System.out.println("cancel down " + r.getPageStart() + "-" + r.getPageEnd());
		touch(a, MotionEvent.ACTION_UP, 310, 460);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("cancel after " + r.getPageStart() + "-" + r.getPageEnd() + " animating " + field(w, "isAnimating") + " turned " + field(a, "isTurned"));
		// menu skip
		shadowOf(a).clickMenuItem(R.id.menu_skip);
		android.widget.SeekBar sk = (android.widget.SeekBar) a.findViewById(R.id.control_seekbar);
		System.out.println("skip panel visible " + a.findViewById(R.id.control_seekbar).isShown() + " text " + ((TextView) a.findViewById(R.id.control_text)).getText() + " max " + sk.getMax());
		sk.setProgress(5000);
		a.onStopTrackingTouch(sk);
		System.out.println("after skip " + r.getPageStart() + "-" + r.getPageEnd());
		shadowOf(a).clickMenuItem(R.id.menu_fontsize);
		sk.setProgress(90);
		a.onStopTrackingTouch(sk);
		System.out.println("after font " + r.getPageStart() + "-" + r.getPageEnd() + " size " + field(a, "mFontSize"));
		android.provider.Settings.System.putInt(a.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		shadowOf(a).clickMenuItem(R.id.menu_bright);
		sk.setProgress(55);
		a.onStopTrackingTouch(sk);
		System.out.println("bright " + a.getWindow().getAttributes().screenBrightness + " mode " + android.provider.Settings.System.getInt(a.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE));
		long pos = r.getPageStart();
		c.pause().stop().destroy();
		BookReaderActivity b = Robolectric.buildActivity(BookReaderActivity.class, in).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("reopen " + ((BookReaderBitmap) field(b, "mReader")).getPageStart() + " was " + pos + " font " + field(b, "mFontSize"));

		// local pictures
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pics"); dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(40 + i, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
			javax.imageio.ImageIO.write(im, "png", new File(dir, "p" + i + ".png"));
		}
		new FileOutputStream(new File(dir, "note.txt")).close();
		Intent pi = new Intent(RuntimeEnvironment.getApplication(), ViewLocalPictureAcitvity.class).putExtra("path", new File(dir, "p1.png").getAbsolutePath());
		ViewLocalPictureAcitvity v = Robolectric.buildActivity(ViewLocalPictureAcitvity.class, pi).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) v.findViewById(R.id.local_viewpager);
		System.out.println("pager item " + vp.getCurrentItem() + " count " + vp.getAdapter().getCount() + " title " + ((TextView) v.findViewById(R.id.titlebar_text)).getText() + " progress " + ((TextView) v.findViewById(R.id.view_pic_bottom_bar_progress)).getText() + " children " + vp.getChildCount());
		v.findViewById(R.id.bottom_btn_right).performClick();
		Object hv = vp.getFocusedChild();
		System.out.println("focused " + hv);
		vp.setCurrentItem(2, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("after swipe item " + vp.getCurrentItem() + " progress " + ((TextView) v.findViewById(R.id.view_pic_bottom_bar_progress)).getText() + " toast " + ShadowToast.getTextOfLatestToast());
	}
}
