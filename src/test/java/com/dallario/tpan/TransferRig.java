/*
 * Prepares the device side of the transfer tests and drives the app's screens for them. start
 * brings up TestHost, adds the account, installs Media as the media-store provider and stores
 * login preferences so LoginActivity signs in on its own. home then builds the home screen from
 * the intent Login returned. Helpers open tabs, find rows, pick context or popup menu items and
 * read broadcasts and server-side files. MEDIA, INSERTED and INSERTED_INTO are static and cleared
 * in start, and Media reads and writes them. hold and release share sGate to freeze a transfer
 * mid-flight, and stop always opens the gate.
 */
package com.dallario.tpan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.ui.LoginActivity;
import com.dallario.tpan.ui.MasterActivity;
import com.dallario.tpan.util.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device and the account around the transfer jobs: a media store holding files of external storage, a signed-in
 * account, and a way to hold a running transfer.
 */
public final class TransferRig {
	/**
	 * The one password start adds to the server and stores in the login preferences.
	 */
	public static final String PASSWORD = "secret1";
	/** Files the media store knows, in the order it lists them, and the rows the app inserted into it, with their tables. */
	public static final List<File> MEDIA = new ArrayList<File>();
	public static final List<ContentValues> INSERTED = new ArrayList<ContentValues>();
	/**
	 * Kept in step with INSERTED: entry i here is the table that row i was inserted into.
	 */
	public static final List<Uri> INSERTED_INTO = new ArrayList<Uri>();
	/**
	 * The gate of the latest hold. release and stop open it.
	 */
	private static CountDownLatch sGate;

	/**
	 * Holds the transfer now running at its first block, as a slow network would, until release(): an observer of
	 * ITransfer (the API other clients use) that waits in its progress callback. A screen that registers replaces it.
	 */
	public static void hold() throws Exception {
		// A new latch with count one for each hold, so one countDown frees every waiting callback
		// at once.
		final CountDownLatch gate = sGate = new CountDownLatch(1);
		((TpanApplication) RuntimeEnvironment.getApplication()).getTransfer().registerObserver(
				new CallBackImpl(new Handler(Looper.getMainLooper())) {
					@Override
					public void onDownloadProgress(long block, long done, long total, int code, int thumb) {
						// Blocks the thread reporting progress until release, stop or 30 seconds,
						// whichever comes first.
						await(gate);
					}

					@Override
					public void onUploadProgress(long block, long done, long total, int code) {
						await(gate);
					}
				});
	}

	public static void release() {
		// hold must have run first, since sGate starts out unset.
		sGate.countDown();
	}

	private static void await(CountDownLatch gate) {
		try {
			// The result is ignored, so a held transfer resumes after 30 seconds even without
			// release.
			gate.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the transfer thread can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Starts the stand-in and the device and signs in through the Login screen; returns the intent for the home screen. */
	public static Intent start(String user) throws Exception {
		TestHost.start().addAccount(user, PASSWORD);
		Application app = RuntimeEnvironment.getApplication();
		// These lists are static, so rows from an earlier test are dropped before the app can read
		// them.
		MEDIA.clear();
		INSERTED.clear();
		INSERTED_INTO.clear();
		// Registered under MediaStore.AUTHORITY, so the app's media-store queries and inserts
		// reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888));
		// Username, password and autologin are committed before LoginActivity is built, so it
		// signs in with no typing.
		app.getSharedPreferences("main_pref", 0).edit().putString("com.dallario.tpan.login.username", user)
				.putString("com.dallario.tpan.login.password", PASSWORD)
				.putBoolean("com.dallario.tpan.login.autologin", true).commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Opens the home screen the Login screen started. */
	public static MasterActivity home(Intent intent) throws Exception {
		final MasterActivity master = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
		// Tabs appear only after the home screen has set up its TabHost, so callers get a screen
		// with its tabs in place.
		TestHost.waitFor(() -> master.getTabWidget().getTabCount() > 0, 20000);
		return master;
	}

	public static void stop() {
		// A transfer still held would otherwise block for up to 30 seconds after the test ends.
		if (sGate != null) {
			sGate.countDown();
		}
		TestHost.stop();
	}

	/** Opens a tab (Photo, Video, Music, File, Document) and returns its screen once it has listed its folder. */
	public static Activity tab(MasterActivity master, String tag) throws Exception {
		// The tag's position in this list is the tab index, so "Music" clicks tab 2.
		master.getTabWidget().getChildTabViewAt(Arrays.asList("Photo", "Video", "Music", "File", "Document").indexOf(tag))
				.performClick();
		final Activity screen = master.getLocalActivityManager().getActivity(tag);
		// The adapter is set once the screen has listed its folder, which is when the tab counts
		// as ready.
		TestHost.waitFor(() -> list(screen).getAdapter() != null, 20000);
		return screen;
	}

	public static AbsListView list(Activity screen) {
		View v = screen.findViewById(R.id.list_ctrl);
		// Some screens show a list and others a grid, so list_ctrl is tried first and grid_ctrl
		// second.
		return (AbsListView) (v != null ? v : screen.findViewById(R.id.grid_ctrl));
	}

	/** The laid-out row at an adapter position, after the main looper's clock has let the list lay out. */
	public static View row(AbsListView list, int position) {
		// Moving the clock 100 ms lets pending layout run. Children count from the first visible
		// row, so position 5 with row 3 first visible is child 2.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Long-presses a row and picks the context menu item with that label. */
	public static void contextItem(AbsListView list, int position, String label) {
		row(list, position).performLongClick();
		ShadowLooper.idleMainLooper();
		// The long press is expected to open an AlertDialog whose items are compared as text.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				// Clicked with no view, using the index as both position and id.
				items.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no context item " + label);
	}

	/** Opens the title bar's menu of the tab shown and picks an item. */
	public static void popup(MasterActivity master, String label) {
		// The right title-bar button opens the popup menu that menu then reads.
		master.findViewById(R.id.titlebar_button_right).performClick();
		menu(label);
		ShadowLooper.idleMainLooper();
	}

	/** Taps an item of the latest popup menu (title-bar menu or a queue's menu). */
	public static void menu(String label) {
		ListView body = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_menu_body);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < body.getAdapter().getCount(); i++) {
			// Each item's view is inflated again just to read its name. Names that do not match
			// are collected for the error message.
			TextView name = (TextView) body.getAdapter().getView(i, null, body).findViewById(R.id.name);
			if (label.equals(name.getText().toString())) {
				body.performItemClick(null, i, i);
				return;
			}
			labels.add(name.getText().toString());
		}
		throw new AssertionError("no menu item " + label + " in " + labels);
	}

	/** The file an account keeps at path on the stand-in, e.g. file/a.txt. */
	public static File remote(String user, String path) {
		// Files sit under users/<user>/ in the server folder, so ("bob", "file/a.txt") is
		// users/bob/file/a.txt.
		return new File(TestHost.server.getDir(), "users/" + user + "/" + path);
	}

	public static File put(File f, byte[] bytes) throws Exception {
		// Missing parent folders are created, and an existing file is overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** The stand-in's id of a path under the account's root. */
	public static String id(String path) {
		// URL-safe Base64 of the path bytes without padding, so "a" gives "YQ".
		return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes());
	}

	/** Broadcasts the app sent with this action, oldest first. */
	public static List<Intent> sent(String action) {
		List<Intent> r = new ArrayList<Intent>();
		// The shadow returns every broadcast in the order it was sent; only those with the action
		// are kept.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				r.add(i);
			}
		}
		return r;
	}

	public static void waitForUploads(final int count) throws Exception {
		// Waits for at least count finish broadcasts, then checks every one of them. A missing
		// error_code reads as -9 and fails.
		TestHost.waitFor(() -> sent("tpan.intent.action.UPLOAD_FINISH").size() >= count, 30000);
		for (Intent i : sent("tpan.intent.action.UPLOAD_FINISH")) {
			assertEquals(0, i.getIntExtra("error_code", -9));
		}
	}

	/** The media store: rows for MEDIA of the kind the uri asks; inserts are kept. Its thumbnails: one 512x384 picture. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor has exactly the columns asked for.
			MatrixCursor c = new MatrixCursor(projection);
			String kind = uri.getPathSegments().get(1);
			for (int i = 0; i < MEDIA.size(); i++) {
				File f = MEDIA.get(i);
				// "images" is matched as the MIME prefix "image", and other kinds such as "video"
				// or "audio" are used as they stand.
				if (FileUtil.getMIMEType(f).startsWith(kind.equals("images") ? "image" : kind)) {
					Object[] row = new Object[projection.length];
					for (int k = 0; k < row.length; k++) {
						String col = projection[k];
						// _id is the file's index plus one, so the first file is 1. Any column not
						// named here gets the file's path.
						row[k] = col.equals("_id") ? (Object) (i + 1L) : col.equals("_size") ? (Object) f.length()
								: col.equals("_display_name") ? f.getName() : f.getPath();
					}
					c.addRow(row);
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			INSERTED.add(values);
			INSERTED_INTO.add(uri);
			// The new row's uri ends in the count of inserts so far, so the second insert returns
			// .../2.
			return Uri.withAppendedPath(uri, String.valueOf(INSERTED.size()));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Nothing is removed, and no row counts as deleted.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
