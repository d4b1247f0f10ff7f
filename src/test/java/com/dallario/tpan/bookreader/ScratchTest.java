package com.dallario.tpan.bookreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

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
public class ScratchTest {
	@Test
	public void scratch() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 400; i++) sb.append("第" + i + "段，这是一本用来测试的书。\n");
		FileOutputStream o = new FileOutputStream(f); o.write(sb.toString().getBytes("UTF-8")); o.close();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), BookReaderActivity.class).putExtra("path", f.getAbsolutePath());
		ActivityController<BookReaderActivity> c = Robolectric.buildActivity(BookReaderActivity.class, in).setup();
		BookReaderActivity a = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		java.lang.reflect.Field fr = BookReaderActivity.class.getDeclaredField("mReader"); fr.setAccessible(true);
		BookReaderBitmap r = (BookReaderBitmap) fr.get(a);
		System.out.println("reader " + r + " start " + (r == null ? -1 : r.getPageStart()) + "-" + (r == null ? -1 : r.getPageEnd()));
		long t = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 700, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 600, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 600, 0));
		System.out.println("after turn " + r.getPageStart() + "-" + r.getPageEnd());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("after idle " + r.getPageStart() + "-" + r.getPageEnd() + " toast " + ShadowToast.getTextOfLatestToast());
		c.pause();
		System.out.println("saved " + a.getSharedPreferences("com.dallario.tpan.reader" + f.getAbsolutePath().hashCode(), 0).getAll());
	}
}
