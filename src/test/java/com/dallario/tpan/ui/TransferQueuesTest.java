/*
 * Tests the download and upload queue screens while the transfer service runs under TransferRig.
 * Transfers are requested by ordered broadcasts that carry a bundle of extras. Two small ones run
 * first, one of which fails, and then TransferRig.hold() stalls the big files so that one is
 * running and the next is waiting. rows() turns the list into a string, which waitRows polls
 * against an expected layout. The tests then cancel, retry, open and clear rows, and check the
 * list, the transfer table and the files on disk or on the server.
 */
package com.dallario.tpan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TransferRig;
import com.dallario.tpan.bookreader.BookReaderActivity;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.model.HistoryItem;
import com.dallario.tpan.ui.ctrl.SeparatedListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * J39, J40: the upload and download queues with a transfer running, one waiting, one done and one failed: cancel the
 * running one, watch the waiting one finish, retry the failed one, open a finished file, clear the history.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferQueuesTest {
	private static final String USER = "queue@example.com";
	/**
	 * Size of big.bin and big2.bin, 5 << 20 = 5,242,880 bytes.
	 */
	private static final int BIG = 5 << 20; // two blocks of an upload

	@After
	public void tearDown() {
		TransferRig.stop();
	}

	private static File local(String name) {
		// Where the downloads land: the user's storage folder under external storage.
		return new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER + "/storage/file/" + name);
	}

	private static void send(String action, Bundle b) {
		// An ordered broadcast with no receiver permission. Idling the main looper lets the
		// receivers run before send returns.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(
				new Intent("tpan.intent.action." + action).putExtra("tpan.intent.extra.bundle", b), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void download(String name) {
		Bundle b = new Bundle();
		// gone.txt is never put on the server at first, so its download fails until the retry.
		b.putString("tpan.intent.extra.file_id", TransferRig.id("file/" + name));
		b.putString("tpan.intent.extra.parent_id", TransferRig.id("file"));
		b.putString("tpan.intent.extra.target_path", local(name).getPath());
		b.putInt("tpan.intent.extra.file_type", 5);
		send("DOWNLOAD_FILES", b);
	}

	private static void upload(String folder, File f) {
		Bundle b = new Bundle();
		b.putString("tpan.intent.extra.parent_id", TransferRig.id(folder));
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(f.getPath());
		b.putStringArrayList("tpan.intent.extra.paths", paths);
		send("UPLOAD_FILES", b);
	}

	/** The rows shown, e.g. [|, big.bin, |, gone.txt!, a.txt]: "|" a section header, "!" a failed row. */
	private static String rows(ListView list) {
		SeparatedListAdapter a = (SeparatedListAdapter) list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Each item is shown by its file name, with "!" for state -1. Anything that is not a
			// HistoryItem counts as a section header.
			names.add(o instanceof HistoryItem ? new File(((HistoryItem) o).getPath()).getName()
					+ (((HistoryItem) o).getState() == -1 ? "!" : "") : "|");
		}
		return names.toString();
	}

	private static void waitRows(final ListView list, final String rows) throws Exception {
		try {
			// Waits up to 30 s for the adapter to exist and to show exactly the expected rows.
			TestHost.waitFor(() -> list.getAdapter() != null && rows.equals(rows(list)), 30000);
		} catch (AssertionError e) {
			// Replaces the wait's failure with one that names both the rows last shown and the
			// rows expected.
			throw new AssertionError("rows " + (list.getAdapter() == null ? null : rows(list)) + ", expected " + rows);
		}
	}

	/** Waits until the transfer table shows big.bin running (held at its first block). */
	private static void waitRunning(final boolean upload) throws Exception {
		// Polls the transfer table, not the screen. big.bin counts as running when its state is 0
		// and some bytes have moved, which shows the hold stopped it mid-transfer.
		TestHost.waitFor(() -> {
			TransferDBHelper db = TransferDBHelper.Instance(RuntimeEnvironment.getApplication());
			for (HistoryItem h : upload ? new ArrayList<HistoryItem>(db.UploadAdapter().fetchAll())
					: new ArrayList<HistoryItem>(db.DownloadAdapter().fetchAll())) {
				if (h.getPath().endsWith("/big.bin") && h.getState() == 0 && h.getTransferSize() > 0) {
					return true;
				}
			}
			return false;
		}, 30000);
	}

	@Test
	public void downloadQueue() throws Exception {
		TransferRig.start(USER);
		TransferRig.put(TransferRig.remote(USER, "file/a.txt"), "alpha".getBytes());
		TransferRig.put(TransferRig.remote(USER, "file/big.bin"), new byte[BIG]);
		TransferRig.put(TransferRig.remote(USER, "file/big2.bin"), new byte[BIG]);
		// a.txt succeeds and gone.txt fails. Both still send a finish broadcast, which is why the
		// wait is for two.
		download("a.txt");
		download("gone.txt");
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").size() == 2, 20000);
		// Holding before the big files are queued keeps big.bin running and big2.bin waiting.
		TransferRig.hold();
		download("big.bin");
		download("big2.bin");
		waitRunning(false);

		ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class).setup();
		DownloadActivity a = screen.get();
		ListView list = (ListView) a.findViewById(R.id.download_listView);
		// Running section first, with big.bin running and big2.bin waiting, then history, newest
		// first, with gone.txt failed.
		waitRows(list, "[|, big.bin, big2.bin, |, gone.txt!, a.txt]");
		assertEquals(a.getString(R.string.download_record_downloading_now),
				((TextView) TransferRig.row(list, 0).findViewById(R.id.demoheader_title)).getText().toString());
		// Only the running row has a progress bar. The waiting row has none.
		assertNotNull(TransferRig.row(list, 1).findViewById(R.id.file_download_progressbar));
		assertNull(TransferRig.row(list, 2).findViewById(R.id.file_download_progressbar));

		// Cancel the running one: it leaves the list, the table and the disk; the waiting one runs and moves to history.
		TransferRig.row(list, 1).findViewById(R.id.file_external_operation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TransferRig.release();
		// The running section now shows only its header, and big2.bin has moved into the history.
		waitRows(list, "[|, |, big2.bin, gone.txt!, a.txt]");
		assertFalse(local("big.bin").exists());
		assertEquals(BIG, local("big2.bin").length());

		// A failed row retries once the file is there.
		TransferRig.put(TransferRig.remote(USER, "file/gone.txt"), "back".getBytes());
		// Clicking a failed row retries it. Once it succeeds it moves to the top of the history
		// without the "!".
		list.performItemClick(TransferRig.row(list, 3), 3, 3);
		waitRows(list, "[|, |, gone.txt, big2.bin, a.txt]");
		assertArrayEquals("back".getBytes(), Files.readAllBytes(local("gone.txt").toPath()));

		// A finished text file opens in the reader.
		list.performItemClick(TransferRig.row(list, 4), 4, 4);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(BookReaderActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(local("a.txt").getPath(), open.getStringExtra("path"));

		// Clearing the history: the menu shows the check boxes and the footer; the checked rows go from list and table.
		a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		TransferRig.menu(a.getString(R.string.download_record_clear_download_data_record));
		assertEquals(View.VISIBLE, a.findViewById(R.id.act_download_toolbar).getVisibility());
		// All three checked, then one unchecked: the button offers select all again; it selects all, then clears all.
		a.findViewById(R.id.mul_select_all).performClick();
		TransferRig.row(list, 4).findViewById(R.id.file_checkBox_clear).performClick();
		assertEquals(a.getString(R.string.file_chooser_selectall), ((TextView) a.findViewById(R.id.mul_select_all_text)).getText().toString());
		a.findViewById(R.id.mul_select_all).performClick();
		a.findViewById(R.id.mul_select_all).performClick();
		TransferRig.row(list, 4).findViewById(R.id.file_checkBox_clear).performClick();
		a.findViewById(R.id.mul_select_upload).performClick();
		// Deleting removes a.txt from the list and from the table, hides the toolbar, and leaves
		// the file itself on disk.
		assertEquals("[|, |, gone.txt, big2.bin]", rows(list));
		assertEquals(View.GONE, a.findViewById(R.id.act_download_toolbar).getVisibility());
		List<String> left = new ArrayList<String>();
		for (HistoryItem h : TransferDBHelper.Instance(a).DownloadAdapter().fetchAll()) {
			left.add(new File(h.getPath()).getName());
		}
		assertEquals("[gone.txt, big2.bin]", left.toString());
		assertTrue(local("a.txt").exists());

		// Delete mode left by going away: back on the screen a tap opens a file again, and one no app opens leaves it standing.
		a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		TransferRig.menu(a.getString(R.string.download_record_clear_download_data_record));
		// The pause and resume leave delete mode, so the row clicks below open files again.
		screen.pause().resume();
		waitRows(list, "[|, |, big2.bin, gone.txt]");
		list.performItemClick(TransferRig.row(list, 3), 3, 3);
		assertEquals(local("gone.txt").getPath(), shadowOf(a).getNextStartedActivity().getStringExtra("path"));
		// From here on, starting an activity that no app resolves throws. The click on big2.bin
		// must be handled without closing the screen.
		shadowOf(a.getApplication()).checkActivities(true);
		list.performItemClick(TransferRig.row(list, 2), 2, 2);

		a.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		TransferRig.menu(a.getString(R.string.download_record_clear_download_data_record));
		a.findViewById(R.id.mul_select_all).performClick();
		// With every row ticked, the button offers unselect all. Deleting then empties the table
		// and shows the empty view.
		assertEquals(a.getString(R.string.download_history_unselectall),
				((TextView) a.findViewById(R.id.mul_select_all_text)).getText().toString());
		a.findViewById(R.id.mul_select_upload).performClick();
		assertEquals(0, TransferDBHelper.Instance(a).DownloadAdapter().fetchAll().size());
		assertEquals(View.VISIBLE, a.findViewById(R.id.download_act_comic_view).getVisibility());
	}

	@Test
	public void uploadQueue() throws Exception {
		TransferRig.start(USER);
		File dir = new File(Environment.getExternalStorageDirectory(), "up");
		File a = TransferRig.put(new File(dir, "a.txt"), "alpha".getBytes());
		File sub = TransferRig.put(new File(dir, "sub.txt"), "sub".getBytes());
		// The folder file/sub does not exist on the server yet, so sub.txt fails until the folder
		// is made.
		upload("file", a);
		upload("file/sub", sub);
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action.UPLOAD_FINISH").size() == 2, 20000);
		TransferRig.hold();
		upload("file", TransferRig.put(new File(dir, "big.bin"), new byte[BIG]));
		upload("file", TransferRig.put(new File(dir, "big2.bin"), new byte[BIG]));
		waitRunning(true);

		UploadActivity up = Robolectric.buildActivity(UploadActivity.class).setup().get();
		ListView list = (ListView) up.findViewById(R.id.upload_listView);
		waitRows(list, "[|, big.bin, big2.bin, |, sub.txt!, a.txt]");
		assertNotNull(TransferRig.row(list, 1).findViewById(R.id.file_download_progressbar));

		TransferRig.row(list, 1).findViewById(R.id.file_external_operation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TransferRig.release();
		waitRows(list, "[|, |, big2.bin, sub.txt!, a.txt]");
		// A cancelled upload leaves nothing on the server, and the waiting big2.bin uploads in
		// full.
		assertFalse(TransferRig.remote(USER, "file/big.bin").exists());
		assertEquals(BIG, TransferRig.remote(USER, "file/big2.bin").length());

		assertTrue(TransferRig.remote(USER, "file/sub").mkdir());
		// Once the folder exists, clicking the failed row uploads sub.txt into it.
		list.performItemClick(TransferRig.row(list, 3), 3, 3);
		waitRows(list, "[|, |, sub.txt, big2.bin, a.txt]");
		assertArrayEquals("sub".getBytes(), Files.readAllBytes(TransferRig.remote(USER, "file/sub/sub.txt").toPath()));

		list.performItemClick(TransferRig.row(list, 4), 4, 4);
		// Opening a finished upload passes the local source path.
		assertEquals(a.getPath(), shadowOf(up).getNextStartedActivity().getStringExtra("path"));
		// A finished file that no app opens, not even as */*, leaves the screen standing.
		shadowOf(up.getApplication()).checkActivities(true);
		list.performItemClick(TransferRig.row(list, 3), 3, 3);

		up.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		// On the upload screen the clear item empties the whole history at once, with no selection
		// step.
		TransferRig.menu(up.getString(R.string.upload_record_clear_upload_data_record));
		assertEquals(0, TransferDBHelper.Instance(up).UploadAdapter().fetchAll().size());
		assertEquals(View.VISIBLE, up.findViewById(R.id.upload_act_comic_view).getVisibility());
	}

	@Test
	public void aFinishedTrackPlaysOnPastOtherFiles() throws Exception {
		TransferRig.start(USER);
		// Every media source reports a 60-second length, so the player can prepare and play it.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Downloaded in this order, so the history lists them newest first: x.mp3, c.txt, b.txt,
		// y.mp3.
		for (String name : new String[] { "y.mp3", "b.txt", "c.txt", "x.mp3" }) {
			TransferRig.put(TransferRig.remote(USER, "file/" + name), new byte[3000]);
			download(name);
		}
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").size() == 4, 20000);
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.download_listView);
		waitRows(list, "[|, |, x.mp3, c.txt, b.txt, y.mp3]");
		// Clicking x.mp3 opens a popup player titled with the track. Next skips c.txt and b.txt
		// and plays y.mp3.
		list.performItemClick(TransferRig.row(list, 2), 2, 2);
		final TextView title = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.title);
		TestHost.waitFor(() -> "x.mp3".equals(title.getText().toString()), 20000);
		title.getRootView().findViewById(R.id.next).performClick();
		TestHost.waitFor(() -> "y.mp3".equals(title.getText().toString()), 20000);
	}
}
