/*
 * Brings up the test environment for the app: a CloudServer in a fresh temporary folder, with
 * system properties sending the app's HTTP traffic to its loopback port. It also installs a
 * security manager that turns System.exit into an exception and swaps in a new parallel AsyncTask
 * pool. Binds for the two TpanService actions are answered by one real service instance. start and
 * stop must be paired around each test. Between them, waitFor pumps the main looper while other
 * threads work. Tabs carries the shadow configuration that lets Android's real TabHost and
 * LocalActivityManager start tab screens.
 */
package com.dallario.tpan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.dallario.tpan.broadcastreceiver.TransferFileReceiver;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.service.TpanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import tpanstub.CloudServer;

/**
 * The host around the app under Robolectric: the stand-in cloud on loopback with the app pointed at it, the real
 * TpanService handed to the app's binds, a System.exit trap and a main-looper pump for the background threads.
 * Tests that open MasterActivity extend {@link Tabs}, which runs Android's own TabHost and tab children.
 */
public final class TestHost {
	/**
	 * start sets these and stop clears them; tests reach the server through this field.
	 */
	public static CloudServer server;
	public static ServiceController<TpanService> service;
	/** The app's AsyncTask pool, new for each test as for each process. */
	public static ThreadPoolExecutor executor;

	/** Thrown in place of System.exit (LoginActivity.onDestroy before a login, TpanApplication.killMe). */
	public static class ExitTrapped extends SecurityException {
		/**
		 * The exit status the code passed to System.exit.
		 */
		public final int status;

		ExitTrapped(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** Starts the stand-in in a new folder, points the app at it and binds the real service. */
	public static CloudServer start() throws Exception {
		// A new folder on every start, so accounts and files from an earlier test are never seen.
		File dir = Files.createTempDirectory("tpanstub").toFile();
		server = CloudServer.start(dir, 0);
		// The port is read back from the server after it starts rather than fixed here.
		String port = String.valueOf(server.getPort());
		System.setProperty("tpan.server", "http://127.0.0.1:" + port);
		// With the standard java.net proxy properties pointing at the same port, HTTP requests go
		// to the server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		// checkPermission allows everything, so exiting is the only action refused. checkExit
		// throws before the JVM can stop, and the exception carries the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrapped(status);
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// What a phone gives an app of targetSdkVersion 10 and Robolectric does not: free space on external storage,
		// the parallel AsyncTask pool, the manifest priority of TransferFileReceiver; and no database of an earlier test.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		// setDefaultExecutor is not public API, so it is reached by reflection. stop puts
		// SERIAL_EXECUTOR back.
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
				ReflectionHelpers.ClassParameter.from(Executor.class, executor));
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof TransferFileReceiver) {
				// Priority only matters for ordered broadcasts, where it makes
				// TransferFileReceiver run before receivers of lower priority.
				w.intentFilter.setPriority(1000);
			}
		}
		// The static field is checked first, so Instance(app) is only called to close a helper
		// that already exists, never to create one.
		if (ReflectionHelpers.getStaticField(TransferDBHelper.class, "mInstance") != null) {
			TransferDBHelper.Instance(app).close();
		}
		// Only create() is run. The binder each action's onBind returns is registered as the
		// answer to that intent, so every bind in the app reaches this one service object.
		service = Robolectric.buildService(TpanService.class).create();
		for (String action : new String[] { TpanService.ACTION_NORMAL_CALLER, TpanService.ACTION_TRANSFER_CALLER }) {
			Intent i = new Intent(app, TpanService.class).setAction(action);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i,
					new ComponentName(app, TpanService.class), service.get().onBind(i));
		}
		return server;
	}

	public static void stop() {
		// Each field is checked for null, so stop also works in a finally block after start failed
		// partway.
		System.setSecurityManager(null);
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
				ReflectionHelpers.ClassParameter.from(Executor.class, AsyncTask.SERIAL_EXECUTOR));
		if (executor != null) {
			executor.shutdownNow();
		}
		if (server != null) {
			server.stop();
		}
		server = null;
		service = null;
	}

	/** Runs the main looper until done holds, while HTTP, AsyncTask and Timer threads do their part. */
	public static void waitFor(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
		// Each round runs the main looper's pending messages, checks the condition and only then
		// the deadline, so a condition that holds at the deadline still passes. The 20 ms sleep
		// gives HTTP, AsyncTask and Timer threads time to run.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMillis + " ms");
			}
			Thread.sleep(20);
		}
	}

	/** Base of tests that open MasterActivity: Android's TabHost starts the tab screens through LocalActivityManager. */
	@Config(shadows = { RealTabHost.class, RealTabSpec.class, RealTabActivity.class, ChildActivity.class, NoSdkSandbox.class })
	public abstract static class Tabs {
	}

	/**
	 * A shadow that overrides nothing, so TabHost's own framework methods run instead of
	 * Robolectric's default shadow.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** A tab screen's getParent() is the TabActivity that LocalActivityManager attached it to. */
	@Implements(Activity.class)
	public static class ChildActivity extends ShadowActivity {
		/**
		 * The activity this shadow belongs to, read for its mParent field.
		 */
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity p = super.getParent();
			// If the shadow knows no parent, the real mParent field is used; LocalActivityManager
			// sets it on a tab screen.
			return p != null ? p : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}

	/**
	 * Gives TabActivity the same getParent fallback as other activities.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ChildActivity {
	}

	/** ActivityThread asks this (through a package manager Robolectric lacks) before it launches a tab screen. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so ActivityThread launches a tab screen as an ordinary activity.
			return false;
		}
	}
}
