package com.dallario.tpan.broadcastreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.dallario.tpan.TestHost;
import com.dallario.tpan.TransferRig;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.db.model.DownloadHistory;
import com.dallario.tpan.model.protos.Appsvr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J47, J48: the six tpan.intent.action.* broadcasts as another app sends them, and what the app broadcasts back. */
@RunWith(RobolectricTestRunner.class)
public class TransferFileReceiverTest {
	private static final String USER = "api@example.com";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TransferRig.start(USER);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TransferRig.stop();
	}

	private static Intent intent(String action, Bundle b) {
		return new Intent("tpan.intent.action." + action).putExtra("tpan.intent.extra.bundle", b);
	}

	private static Bundle download(String path, File target, long size) {
		Bundle b = new Bundle();
		b.putString("tpan.intent.extra.file_id", TransferRig.id(path));
		b.putString("tpan.intent.extra.parent_id", TransferRig.id(new File(path).getParent()));
		b.putString("tpan.intent.extra.target_path", target.getPath());
		b.putLong("tpan.intent.extra.file_size", size);
		b.putInt("tpan.intent.extra.file_type", 1);
		return b;
	}

	private static Bundle upload(String folder, File... files) {
		Bundle b = new Bundle();
		b.putString("tpan.intent.extra.parent_id", TransferRig.id(folder));
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : files) {
			paths.add(f.getPath());
		}
		b.putStringArrayList("tpan.intent.extra.paths", paths);
		return b;
	}

	private static Bundle code(int code) {
		Bundle b = new Bundle();
		b.putInt("tpan.intent.extra.request_code", code);
		return b;
	}

	private static Intent last(String action) {
		List<Intent> l = TransferRig.sent("tpan.intent.action." + action);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	private static void waitFinished(final String action, final int count) throws Exception {
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action." + action).size() >= count, 30000);
	}

	@Test
	public void downloadRedownloadAndCancel() throws Exception {
		byte[] jpeg = "a photo".getBytes();
		TransferRig.put(TransferRig.remote(USER, "picture/p.jpg"), jpeg);
		File target = new File(Environment.getExternalStorageDirectory(), "KISTpan/" + USER + "/storage/picture/p.jpg");
		app.sendBroadcast(intent("DOWNLOAD_FILES", download("picture/p.jpg", target, jpeg.length)));
		waitFinished("DOWNLOAD_FINISH", 1);
		Intent done = last("DOWNLOAD_FINISH");
		assertEquals(0, done.getIntExtra("error_code", -9));
		assertEquals(target.getPath(), done.getStringExtra("target_file"));
		assertArrayEquals(jpeg, Files.readAllBytes(target.toPath()));
		// The image goes into the media store and the scanner is told.
		TestHost.waitFor(() -> TransferRig.sent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).size() == 1, 10000);
		assertEquals(target.getPath(), TransferRig.INSERTED.get(0).getAsString("_data"));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, TransferRig.INSERTED_INTO.get(0));

		// A retry reuses its row.
		int row = done.getIntExtra("request_code", -9);
		assertTrue(target.delete());
		Bundle again = download("picture/p.jpg", target, jpeg.length);
		again.putInt("tpan.intent.extra.row_id", row);
		app.sendBroadcast(intent("RE_DOWNLOAD_FILES", again));
		waitFinished("DOWNLOAD_FINISH", 2);
		assertEquals(row, last("DOWNLOAD_FINISH").getIntExtra("request_code", -9));
		assertArrayEquals(jpeg, Files.readAllBytes(target.toPath()));
		List<DownloadHistory> rows = TransferDBHelper.Instance(app).DownloadAdapter().fetchAll();
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getState());

		// A download cancelled while it waits behind another is never made and leaves no row.
		TransferRig.put(TransferRig.remote(USER, "file/big.bin"), new byte[4 << 20]);
		TransferRig.put(TransferRig.remote(USER, "file/q.txt"), "queued".getBytes());
		File dir = target.getParentFile();
		app.sendBroadcast(intent("DOWNLOAD_FILES", download("file/big.bin", new File(dir, "big.bin"), 4 << 20)));
		app.sendBroadcast(intent("DOWNLOAD_FILES", download("file/q.txt", new File(dir, "q.txt"), 6)));
		app.sendBroadcast(intent("CANCEL_DOWNLOAD", code(row + 2)));
		waitFinished("DOWNLOAD_FINISH", 4);
		assertEquals(Arrays.asList(-2, 0), Arrays.asList(TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").get(2)
				.getIntExtra("error_code", -9), last("DOWNLOAD_FINISH").getIntExtra("error_code", -9)));
		assertEquals(4 << 20, new File(dir, "big.bin").length());
		assertFalse(new File(dir, "q.txt").exists());
		assertEquals(2, TransferDBHelper.Instance(app).DownloadAdapter().fetchAll().size());

		// A video goes into the media store's video table.
		TransferRig.put(TransferRig.remote(USER, "video/v.mp4"), "clip".getBytes());
		app.sendBroadcast(intent("DOWNLOAD_FILES", download("video/v.mp4", new File(dir, "v.mp4"), 4)));
		TestHost.waitFor(() -> TransferRig.sent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).size() == 3, 30000);
		assertEquals(new File(dir, "v.mp4").getPath(), TransferRig.INSERTED.get(2).getAsString("_data"));
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, TransferRig.INSERTED_INTO.get(2));
	}

	@Test
	public void uploadCountsReuploadAndCancel() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "docs");
		File a = TransferRig.put(new File(dir, "a.txt"), "alpha".getBytes());
		File b = TransferRig.put(new File(dir, "b.txt"), "beta".getBytes());
		final int[] count = { -1 };
		app.sendOrderedBroadcast(intent("UPLOAD_FILES", upload("file", a, b)), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				count[0] = getResultExtras(true).getInt("tpan.intent.extra.task_count");
			}
		}, null, Activity.RESULT_OK, null, null);
		waitFinished("UPLOAD_FINISH", 2);
		assertEquals(2, count[0]);
		Intent done = last("UPLOAD_FINISH");
		assertEquals(0, done.getIntExtra("error_code", -9));
		assertEquals("b.txt", Appsvr.CloseFileResponse.parseFrom(done.getByteArrayExtra("data")).getFile().getName());
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(TransferRig.remote(USER, "file/a.txt").toPath()));
		assertArrayEquals("beta".getBytes(), Files.readAllBytes(TransferRig.remote(USER, "file/b.txt").toPath()));

		// An upload into a folder the server lacks fails; once the folder is there a retry of that row lands it.
		app.sendOrderedBroadcast(intent("UPLOAD_FILES", upload("file/sub", a)), null);
		waitFinished("UPLOAD_FINISH", 3);
		assertEquals(2001, last("UPLOAD_FINISH").getIntExtra("error_code", -9));
		int row = last("UPLOAD_FINISH").getIntExtra("request_code", -9);
		assertTrue(TransferRig.remote(USER, "file/sub").mkdir());
		Bundle again = upload("file/sub", a);
		again.putInt("tpan.intent.extra.row_id", row);
		app.sendOrderedBroadcast(intent("RE_UPLOAD_FILES", again), null);
		waitFinished("UPLOAD_FINISH", 4);
		assertEquals(0, last("UPLOAD_FINISH").getIntExtra("error_code", -9));
		assertEquals(row, last("UPLOAD_FINISH").getIntExtra("request_code", -9));
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(TransferRig.remote(USER, "file/sub/a.txt").toPath()));
		assertEquals(2, TransferDBHelper.Instance(app).UploadAdapter().fetchOne(row).getState());

		// An upload cancelled while it waits behind another is never made and leaves no row.
		File big = TransferRig.put(new File(dir, "big.bin"), new byte[4 << 20]);
		app.sendOrderedBroadcast(intent("UPLOAD_FILES", upload("file", big, TransferRig.put(new File(dir, "q.txt"), "q".getBytes()))), null);
		app.sendBroadcast(intent("CANCEL_UPLOAD", code(row + 2)));
		waitFinished("UPLOAD_FINISH", 6);
		assertEquals(-2, TransferRig.sent("tpan.intent.action.UPLOAD_FINISH").get(4).getIntExtra("error_code", -9));
		assertEquals(4 << 20, TransferRig.remote(USER, "file/big.bin").length());
		assertFalse(TransferRig.remote(USER, "file/q.txt").exists());
		assertEquals(4, TransferDBHelper.Instance(app).UploadAdapter().fetchAll().size());
	}
}
