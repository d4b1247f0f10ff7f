package com.dallario.tpan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.broadcastreceiver.BootCompletedReceiver;
import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.serviceimpl.CallBackImpl.CBMSG;
import com.dallario.tpan.serviceimpl.TransferImpl;
import com.dallario.tpan.ui.LoginActivity;
import com.dallario.tpan.ui.proxy.SendToTPanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

/** What other apps and the system reach: TpanService, ICaller/ITransfer from another process, the boot receiver, the send target. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	private static final String USER = "13800000000";
	private static final String PASSWORD = "secret1";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> results = new ArrayList<Message>();
	/** what the client does on the first progress of a download: cancel it */
	private interface Canceller {
		void cancel(int request_code) throws RemoteException;
	}
	private Canceller canceller;

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/** J49: connectService starts TpanService in the foreground and binds it; BACKGROUND drops the notification; the last unbind ends the process */
	@Test
	public void serviceForegroundBindsAndLastUnbind() throws Exception {
		TestHost.start();
		TpanApplication tpan = (TpanApplication) app;
		for (String action : new String[] { TpanService.ACTION_FOREGROUND, TpanService.ACTION_BACKGROUND,
				TpanService.ACTION_NORMAL_CALLER, TpanService.ACTION_TRANSFER_CALLER }) {
			Intent i = new Intent(action).setPackage(app.getPackageName());
			assertEquals(TpanService.class.getName(), app.getPackageManager().resolveService(i, 0).serviceInfo.name);
		}
		// a second call while the binds are pending hears of each once it is there
		final List<Object> told = new ArrayList<Object>();
		tpan.connectService(null);
		tpan.connectService(connected -> told.add(tpan.getProxy()));
		tpan.bindTransfer(null);
		tpan.bindTransfer(connected -> told.add(tpan.getTransfer()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tpan.getProxy() instanceof TpanService.CallProxyImpl);
		assertTrue(tpan.getTransfer() instanceof TransferImpl);
		assertEquals(Arrays.asList(tpan.getProxy(), tpan.getTransfer()), told);

		// Robolectric records connectService's Intent object, which it then re-targets for the bind; the system gets a copy
		assertEquals(TpanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		TestHost.service.withIntent(new Intent(TpanService.ACTION_FOREGROUND)).startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(R.string.app_foreground_isrunning);
		assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("T盘", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("T盘正在运行", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		TestHost.service.withIntent(new Intent(TpanService.ACTION_BACKGROUND)).startCommand(0, 2);
		assertNull(shadowOf(nm).getNotification(R.string.app_foreground_isrunning));
		// the system restarts a killed sticky service with no intent
		assertEquals(Service.START_STICKY, TestHost.service.get().onStartCommand(null, 0, 3));

		// both clients go: the system unbinds each binding, then destroys the service
		TpanService service = TestHost.service.get();
		service.setSessionId("s");
		tpan.disconnectService();
		tpan.unbindTransfer();
		service.onUnbind(new Intent(TpanService.ACTION_NORMAL_CALLER));
		service.onUnbind(new Intent(TpanService.ACTION_TRANSFER_CALLER));
		try {
			TestHost.service.destroy();
			fail("process not ended");
		} catch (TestHost.ExitTrapped e) {
			assertEquals(-1, e.status);
		}
		assertNull(service.getSessionId());
	}

	/** J50: a client in another process logs in, lists, makes a folder, asks for space, uploads, cancels a download and fetches thumbnails */
	@Test
	public void callerThroughProxy() throws Exception {
		ICaller caller = signIn();
		assertFalse(caller instanceof ICaller.Stub);
		assertTrue(caller.getUserStorageFolder().endsWith(USER + "/storage"));
		String folder = find(list(caller, null), "file").getId();

		caller.mkdir("/", "新建文件夹");
		Bundle mk = await(CBMSG.MSG_ID_MKDIR_FINISH);
		assertEquals(0, mk.getInt("error_code"));
		assertEquals("新建文件夹", Appsvr.MkDirResponse.parseFrom(mk.getByteArray("data")).getFile().getName());

		caller.getspace();
		Bundle space = await(CBMSG.MSG_ID_GETSPACE_FINISH);
		assertEquals(0, space.getInt("error_code"));
		assertTrue(Appsvr.GetSpaceResponse.parseFrom(space.getByteArray("data")).getUser().getTotalPersistSpace() > 0);

		caller.upload_file(7, folder, source().getPath());
		Bundle up = await(CBMSG.MSG_ID_UPLOAD_FINISH);
		assertEquals(0, up.getInt("error_code"));
		assertEquals(7, up.getInt("task_id"));
		Common.FileInfo3 f = find(list(caller, folder), "big.bin");
		assertEquals(1024 * 1024, f.getSize());

		canceller = caller::cancel_download;
		File target = new File(Files.createTempDirectory("tpan").toFile(), "big.bin");
		caller.download_file(8, folder, f.getId(), target.getPath(), 0);
		Bundle down = await(CBMSG.MSG_ID_DOWNLOAD_FINISH);
		assertEquals(-2, down.getInt("error_code"));
		assertEquals(8, down.getInt("task_id"));
		assertFalse(target.exists());

		// two pictures' thumbnails in one asynchronous call; an id the cloud does not hold still gets its one answer
		File pictures = new File(TestHost.server.getDir(), "users/" + USER + "/picture");
		HashMap<String, String> files = new HashMap<String, String>();
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, name));
		}
		for (Common.FileInfo3 p : list(caller, find(list(caller, null), "picture").getId()).getFileListList()) {
			files.put(p.getId(), p.getName());
		}
		File thumbs = Files.createTempDirectory("thumbs").toFile();
		caller.download_thumbs(7, files, thumbs.getPath(), 1);
		Bundle got = await(CBMSG.MSG_ID_DOWNLOAD_THUMBS_FINISH);
		assertEquals(0, got.getInt("error_code"));
		assertEquals(7, got.getInt("request_code"));
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			assertEquals(144, ImageIO.read(new File(thumbs, name)).getWidth());
		}
		files.clear();
		files.put("no-such-id", "c.jpg");
		caller.download_thumbs(9, files, thumbs.getPath(), 1);
		assertEquals(9, await(CBMSG.MSG_ID_DOWNLOAD_THUMBS_FINISH).getInt("request_code"));
		assertFalse(new File(thumbs, "c.jpg").exists());
	}

	/** J51: a client in another process watches ITransfer, uploads a file, then starts a download and cancels it */
	@Test
	public void transferThroughProxy() throws Exception {
		ICaller caller = signIn();
		String folder = find(list(caller, null), "file").getId();
		ITransfer transfer = ITransfer.Stub.asInterface(bind(TpanService.ACTION_TRANSFER_CALLER));
		assertFalse(transfer instanceof ITransfer.Stub);
		transfer.registerObserver(callback());

		File src = source();
		transfer.upload_file(folder, src.getPath(), src.length());
		int up = await(CBMSG.MSG_ID_UPLOAD_START).getInt("task_id");
		Bundle done = await(CBMSG.MSG_ID_UPLOAD_FINISH);
		assertEquals(0, done.getInt("error_code"));
		assertEquals(up, done.getInt("task_id"));
		Common.FileInfo3 f = find(list(caller, folder), "big.bin");
		assertEquals(src.length(), f.getSize());

		canceller = transfer::cancel_download;
		File target = new File(Files.createTempDirectory("tpan").toFile(), "big.bin");
		transfer.download_file(folder, f.getId(), target.getPath(), f.getSize(), 0);
		int rc = await(CBMSG.MSG_ID_DOWNLOAD_START).getInt("task_id");
		// the cancel is queued on the service's handler: a download that beat it finishes first, then the cancel reports -2
		Bundle down;
		while ((down = await(CBMSG.MSG_ID_DOWNLOAD_FINISH)).getInt("error_code") == 0);
		assertEquals(-2, down.getInt("error_code"));
		assertEquals(rc, down.getInt("task_id"));
	}

	/** J52: the system's BOOT_COMPLETED reaches BootCompletedReceiver through the manifest */
	@Test
	public void bootCompletedReachesReceiver() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(BootCompletedReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		app.sendBroadcast(boot);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Machine boot completed", ShadowLog.getLogsForTag("TpanApp.BootCompletedReceiver").get(0).msg);
	}

	/** J53: another app sends a file; SendToTPanActivity shows its path */
	@Test
	public void sendToTPanShowsPath() {
		Intent send = new Intent(Intent.ACTION_SEND).setDataAndType(Uri.parse("file:///sdcard/DCIM/a.jpg"), "image/jpeg");
		String name = app.getPackageManager().resolveActivity(send, 0).activityInfo.name;
		assertEquals(SendToTPanActivity.class.getName(), name);
		Activity a = Robolectric.buildActivity(SendToTPanActivity.class, send.setClassName(app, name)).setup().get();
		assertEquals("要上传的文件路径:/sdcard/DCIM/a.jpg", ((TextView) a.findViewById(R.id.textview_prompt_ctrl)).getText().toString());
		Intent stream = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/DCIM/b.jpg"));
		a = Robolectric.buildActivity(SendToTPanActivity.class, stream.setClassName(app, name)).setup().get();
		assertEquals("要上传的文件路径:/sdcard/DCIM/b.jpg", ((TextView) a.findViewById(R.id.textview_prompt_ctrl)).getText().toString());
	}

	/** binds as a client does and returns the binder as another process holds it */
	private IBinder bind(String action) {
		final IBinder[] got = new IBinder[1];
		app.bindService(new Intent(app, TpanService.class).setAction(action), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				got[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		return remote(got[0]);
	}

	/** a binder with no local interface: asInterface makes a Proxy and every call goes through Parcels and transact */
	private static IBinder remote(final IBinder binder) {
		return new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
	}

	/** the client's callback as the service sees it from another process */
	private ICallBack callback() {
		return ICallBack.Stub.asInterface(remote(new CallBackImpl(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				results.add(Message.obtain(msg));
			}
		}) {
			@Override
			public void onDownloadProgress(long block_size, long download_size, long total_size, int request_code,
					int thumb_type) throws RemoteException {
				if (canceller != null) canceller.cancel(request_code);
				canceller = null;
				super.onDownloadProgress(block_size, download_size, total_size, request_code, thumb_type);
			}
		}));
	}

	private ICaller signIn() throws Exception {
		TestHost.start().addAccount(USER, PASSWORD);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
		ICallProxy proxy = ICallProxy.Stub.asInterface(bind(TpanService.ACTION_NORMAL_CALLER));
		ICaller caller = ICaller.Stub.asInterface(remote(proxy.registerCaller(callback()).asBinder()));
		caller.login(USER, PASSWORD);
		Bundle login = await(CBMSG.MSG_ID_LOGIN_FINISH);
		assertEquals(0, login.getInt("error_code"));
		assertEquals(login.getString("session"), TestHost.service.get().getSessionId());
		return caller;
	}

	private Bundle await(final int what) throws Exception {
		TestHost.waitFor(() -> results.stream().anyMatch(m -> m.what == what), 30000);
		for (Message m : results) {
			if (m.what == what) {
				results.remove(m);
				return m.getData();
			}
		}
		return null;
	}

	private Appsvr.ListResponse list(ICaller caller, String folder_id) throws Exception {
		caller.list(folder_id);
		return Appsvr.ListResponse.parseFrom(await(CBMSG.MSG_ID_LIST_FINISH).getByteArray("data"));
	}

	private static Common.FileInfo3 find(Appsvr.ListResponse list, String name) {
		for (Common.FileInfo3 f : list.getFileListList()) {
			if (f.getName().equals(name)) return f;
		}
		return null;
	}

	/** 1 MB, so a download of it gives several progress calls */
	private static File source() throws Exception {
		File src = new File(Files.createTempDirectory("tpan").toFile(), "big.bin");
		Files.write(src.toPath(), new byte[1024 * 1024]);
		return src;
	}
}
