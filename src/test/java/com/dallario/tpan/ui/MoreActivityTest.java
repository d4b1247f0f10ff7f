/*
 * Drives the More screen, its dialogs and the home screen's options menu through Robolectric,
 * against a cloud server that is started fresh for each test. Each test signs in on the Login
 * screen through home(), which stores the home screen's controller in master. more() and several
 * tests read master, so home() must run before them. started() takes intents from the
 * application's queue of started activities until one matches, and open() builds the matching
 * activity from that intent. MasterDialogs sends showDialog(int, Bundle) on to the real Activity
 * code, and assertEnds checks that destroying a screen ended the process and marked queued
 * transfers failed.
 */
package com.dallario.tpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TpanApplication;
import com.dallario.tpan.db.TransferDBHelper;
import com.dallario.tpan.service.ICaller;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.function.Predicate;

import tpanstub.CloudServer;

/** J10, J12, J13, J15, J41-J46: the More screen, its dialogs and the home screen's menu, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoreActivityTest.MasterDialogs.class)
public class MoreActivityTest extends TestHost.Tabs {
	/** Robolectric's showDialog asks only onCreateDialog(int); MasterActivity, as on a device, answers onCreateDialog(int, Bundle). */
	@Implements(TabActivity.class)
	public static class MasterDialogs extends TestHost.RealTabActivity {
		/**
		 * The shadowed activity instance, which the shadow needs so it can forward the call to it.
		 */
		@RealObject
		private Activity real;

		/**
		 * Replaces the shadowed two-argument showDialog with the framework's own code, so that the
		 * dialog is built by the activity's onCreateDialog(int, Bundle).
		 */
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The reflector's @Direct method reaches the unshadowed Activity implementation.
			// Calling real.showDialog here would land back in this shadow.
			return reflector(DirectActivity.class, real).showDialog(id, args);
		}
	}

	/**
	 * Reflector view of Activity, used only by MasterDialogs to call past the shadow.
	 */
	@ForType(Activity.class)
	interface DirectActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	/**
	 * Account that home() creates on the server. Its name also keys the per-user preferences file
	 * and the user's folder paths.
	 */
	private static final String USER = "amy@example.com";
	private CloudServer server;
	private TpanApplication app;
	/**
	 * Null until home() runs. The tutorial test replaces it with a second home screen.
	 */
	private ActivityController<MasterActivity> master;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server, and tearDown stops it.
		server = TestHost.start();
		app = (TpanApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/** Signs in on the Login screen and opens the home screen it starts. */
	private MasterActivity home() throws Exception {
		// The password given here must match the one typed below. Otherwise the login fails, no
		// home screen is started, and started() gives up after 20 s.
		server.addAccount(USER, "secret1");
		LoginActivity login = LoginActivityTest.launch();
		LoginActivityTest.type(login, R.id.login_username, USER);
		LoginActivityTest.type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_btn_login).performClick();
		// The home screen is built from the intent that the login queued, so whatever extras the
		// login sets are kept.
		master = Robolectric.buildActivity(MasterActivity.class, started(MasterActivity.class)).setup();
		final MasterActivity m = master.get();
		// Tabs appear some time after setup, so the wait polls for up to 20 s. Tests that follow
		// rely on the tab widget being filled.
		TestHost.waitFor(() -> m.getTabWidget().getTabCount() > 0, 20000);
		return m;
	}

	/** The next started activity that matches; the ones before it are passed over. */
	private Intent started(Predicate<Intent> match) throws Exception {
		// The loop only peeks at the head of the queue, so a matching intent stays queued for the
		// take below. Intents that do not match are removed, so the next peek sees the following
		// one.
		TestHost.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(app).peekNextStartedActivity()) != null && !match.test(i)) {
				shadowOf(app).getNextStartedActivity();
			}
			return i != null;
		}, 20000);
		// After the wait, the matching intent is at the head of the queue, so this take returns
		// it.
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent started(final Class<?> cls) throws Exception {
		// Matches on the component's class name. Implicit intents, such as the install intent with
		// ACTION_VIEW and no component, never match.
		return started(i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
	}

	private void assertNotStarted(Class<?> cls) {
		// Runs pending main-looper tasks first, so that starts they post are queued before the
		// check. The loop then drains the whole queue, so later started() calls see only newer
		// intents.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			assertFalse(i.toString(), i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()));
		}
	}

	private <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
		// Uses up the matching intent, so opening the same class again waits for a new start.
		return Robolectric.buildActivity(cls, started(cls)).setup();
	}

	private ActivityController<MoreActivity> more() throws Exception {
		// Clicks the home-screen menu item whose id is R.string.tab_more.
		shadowOf((Activity) master.get()).clickMenuItem(R.string.tab_more);
		return open(MoreActivity.class);
	}

	private static String text(Object from, int id) {
		// Accepts either an activity or a dialog. Any other object fails the Dialog cast.
		View v = from instanceof Activity ? ((Activity) from).findViewById(id) : ((Dialog) from).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void waitForToast(final String text) throws Exception {
		// Only the most recent toast is compared, so a matching toast shown earlier does not count
		// if another toast followed it.
		TestHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	private static void offered(final Dialog dlg) throws Exception {
		// The update dialog is treated as offered once its do-update button becomes visible, which
		// shows that the server's answer has been handled.
		TestHost.waitFor(() -> dlg.findViewById(R.id.btn_doupdate).getVisibility() == View.VISIBLE, 20000);
	}

	private static void click(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		// Runs the tasks the click posted to the main looper, so their effects can be asserted
		// straight away.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void fling(Activity a, float fromX, float toX) {
		// Down at fromX, a move halfway, then up at toX, 20 ms apart, all at y=200. For example,
		// fling(p, 100, 300) swipes 200 px right and fling(p, 300, 50) swipes 250 px left.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static void back(Activity a) {
		// Sends both key down and key up, so a handler that acts on either one sees a full press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** A transfer in the queue, as the transfer service writes it. */
	private TransferDBHelper runningTransfer() {
		// Inserts one download record and one upload record. assertEnds reads back record 1 of
		// each table, so these must be the first records in each.
		TransferDBHelper db = TransferDBHelper.Instance(app);
		db.DownloadAdapter().insertRecord("f1", "/", "/sd/a.jpg", 10, 0, new Date(), 1, 0, 0, 0);
		db.UploadAdapter().insertRecord("", "p", "/sd/b.jpg", 10, 0, new Date(), 1, 1, 0, 0);
		return db;
	}

	private static void assertEnds(Runnable destroy, TransferDBHelper db) {
		// Any throw from destroy is caught, and its cause chain is searched for
		// TestHost.ExitTrapped. If there was no throw, or the chain holds no such exception, t
		// ends up null and the assertion fails.
		Throwable t = null;
		try {
			destroy.run();
		} catch (Throwable e) {
			t = e;
		}
		while (t != null && !(t instanceof TestHost.ExitTrapped)) t = t.getCause();
		assertTrue("the process was not ended", t != null);
		// State -1 is the failed state, the same one the queue screens mark with "!". Both
		// transfers must be marked failed when the process ends.
		assertEquals(-1, db.DownloadAdapter().fetchOne(1).getState());
		assertEquals(-1, db.UploadAdapter().fetchOne(1).getState());
	}

	@Test
	public void accountAndQuotaMatchTheBytesStored() throws Exception {
		// Quota of 10000 bytes with a 2500-byte file: 2500/1024 gives 2.44KB, 10000/1024 gives
		// 9.77KB, and the bar shows 25.00%, progress 25.
		server.setQuota(10000);
		home();
		// The file is written straight into the user's folder on the server after the login, and
		// the More screen reads the usage when it opens.
		Files.write(new File(server.getDir(), "users/" + USER + "/picture/a.jpg").toPath(), new byte[2500]);
		final ActivityController<MoreActivity> c = more();
		final MoreActivity m = c.get();
		// Usage arrives some time after the screen opens. The percent text filling in shows that
		// all the fields below are set.
		TestHost.waitFor(() -> text(m, R.id.setting_space_info_percent_text).length() > 0, 20000);
		assertEquals(USER, text(m, R.id.setting_acount_info_text));
		assertEquals(String.format(app.getString(R.string.mainview_space_used_info), "2.44KB", "9.77KB"),
				text(m, R.id.setting_space_info_text));
		assertEquals("25.00%", text(m, R.id.setting_space_info_percent_text));
		assertEquals(25, ((ProgressBar) m.findViewById(R.id.setting_space_progressBar)).getProgress());

		// Each return to the screen keeps one caller with the service, and closing it leaves none.
		Map<?, ?> callers = (Map<?, ?>) ReflectionHelpers.getField(app.getProxy(), "mCallerFactory");
		String first = ((ICaller) ReflectionHelpers.getField(m, "mCaller")).getId();
		// A pause and resume replaces the screen's caller: the first one must be gone from the map
		// and the second one present.
		c.pause().resume();
		String second = ((ICaller) ReflectionHelpers.getField(m, "mCaller")).getId();
		assertFalse(callers.containsKey(first));
		assertTrue(callers.containsKey(second));
		// Destroying the screen removes its last caller from the map.
		c.pause().stop().destroy();
		assertFalse(callers.containsKey(second));
	}

	@Test
	public void checkUpdateNoneThenInstallThenForced() throws Exception {
		home();
		MoreActivity m = more().get();
		// With no update on the server yet, the check ends with the no-update toast.
		m.findViewById(R.id.setting_checkupdate).performClick();
		waitForToast(app.getString(R.string.not_need_uplive));

		// Once the server has an update, the same click opens a dialog that offers it with a
		// cancel button.
		server.setUpdate(2, 1, true);
		m.findViewById(R.id.setting_checkupdate).performClick();
		final Dialog dlg = ShadowDialog.getLatestDialog();
		offered(dlg);
		assertEquals("T盘新版本：修复了若干问题。", text(dlg, R.id.checkupdate_show));
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.btn_cancelupdate).getVisibility());
		dlg.findViewById(R.id.btn_doupdate).performClick();
		// The install intent has no component, so it is matched by its action instead of by class.
		Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package file the install intent points to must be byte-for-byte the one the server
		// serves from its update folder.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/update/TPan.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath())));

		// With these update values the dialog becomes a forced one: the must-update message, no
		// cancel button, and back does not close it.
		server.setUpdate(3, 2, true);
		m.findViewById(R.id.setting_checkupdate).performClick();
		Dialog forced = ShadowDialog.getLatestDialog();
		offered(forced);
		assertEquals(app.getString(R.string.tell_user_must_upload_app), text(forced, R.id.checkupdate_show));
		assertEquals(View.GONE, forced.findViewById(R.id.btn_cancelupdate).getVisibility());
		forced.onBackPressed();
		assertTrue(forced.isShowing());
	}

	@Test
	public void newPhotoCheckboxSetsTheUsersFlag() throws Exception {
		home();
		ActivityController<MoreActivity> c = more();
		// A new user starts with the new-photo check unticked.
		assertFalse(((android.widget.CheckBox) c.get().findViewById(R.id.setting_check_new_image_checkbox)).isChecked());
		c.get().findViewById(R.id.setting_check_newimage).performClick();
		// The flag lives in a preferences file named after the user, so each account keeps its own
		// setting.
		assertTrue(app.getSharedPreferences(USER, 0).getBoolean("auto_check_newimage", false));
		c.pause().stop().destroy();
		// The screen opened again must read the flag back from preferences.
		MoreActivity again = more().get();
		assertTrue(((android.widget.CheckBox) again.findViewById(R.id.setting_check_new_image_checkbox)).isChecked());
		// Clicking the check box itself also toggles the flag, not only clicking its row.
		again.findViewById(R.id.setting_check_new_image_checkbox).performClick();
		assertFalse(app.getSharedPreferences(USER, 0).getBoolean("auto_check_newimage", true));
	}

	@Test
	public void aboutShowsTheVersionAndATouchCloses() throws Exception {
		home();
		more().get().findViewById(R.id.setting_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("1.0 (build1)", text(about, R.id.tv_about_version_name));
		// A single touch down anywhere on the about dialog's root view must dismiss it.
		long t = SystemClock.uptimeMillis();
		about.findViewById(R.id.tv_about_show_detail).getRootView()
				.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(about.isShowing());
	}

	@Test
	public void clearCacheEmptiesTheUsersCacheAfterConfirmation() throws Exception {
		home();
		// The cache folder belongs to the user, and the path check shows it sits under the
		// upper-cased user name.
		File thumb = new File(app.getCacheFolder(), "small/1.jpg");
		thumb.getParentFile().mkdirs();
		Files.write(thumb.toPath(), new byte[10]);
		assertTrue(thumb.getAbsolutePath().endsWith(USER.toUpperCase() + "/.cache/small/1.jpg"));
		MoreActivity m = more().get();
		m.findViewById(R.id.setting_clear_caches).performClick();
		// Cancelling the confirmation keeps the file. Only the positive button clears the cache.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(thumb.exists());
		m.findViewById(R.id.setting_clear_caches).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(thumb.exists());
	}

	@Test
	public void lotteryLogsInAgainAndLoadsThePageOrTheErrorPage() throws Exception {
		home();
		MoreActivity m = more().get();
		m.findViewById(R.id.setting_activities).performClick();
		// The lottery screen signs in again and loads a URL carrying the new session id, the user,
		// the lottery task and the URL-encoded query h=600.
		final WebView web = (WebView) open(LotteryActivity.class).get().findViewById(R.id.web_container);
		TestHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 20000);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://www.service.example/tpan/site/diskweb/servlet/login?cmd=validateSid&pp="
				+ USER + "&sid="));
		assertTrue(url, url.matches(".*&sid=\\w+&task=drawlotteryPhone&queryString=h%3D600"));

		// A new password on the server makes that second login fail. The screen then shows its
		// error page through loadData instead of loading a URL.
		server.addAccount(USER, "changed");
		m.findViewById(R.id.setting_activities).performClick();
		final WebView failed = (WebView) open(LotteryActivity.class).get().findViewById(R.id.web_container);
		TestHost.waitFor(() -> shadowOf(failed).getLastLoadData() != null, 20000);
		assertTrue(shadowOf(failed).getLastLoadData().data.contains("页面加载失败"));
	}

	@Test
	public void feedbackFromTheMenuChecksLengthThenReachesTheServer() throws Exception {
		// Feedback opens as a dialog from the home screen's menu.
		shadowOf((Activity) home()).clickMenuItem(R.string.menu_feedback);
		Dialog dlg = ShadowDialog.getLatestDialog();
		((TextView) dlg.findViewById(R.id.feedback_edit_bug_opinion)).setText("太短了");
		dlg.findViewById(R.id.feedback_ok).performClick();
		assertEquals(app.getString(R.string.feedback_content_too_short), ShadowToast.getTextOfLatestToast());
		assertTrue(server.getFeedback().isEmpty());

		((TextView) dlg.findViewById(R.id.feedback_edit_bug_opinion)).setText("上传大文件时进度条不动了");
		((TextView) dlg.findViewById(R.id.feedback_edit_relation)).setText("amy@example.com");
		// The app reads the server address from this property. The changed value makes the
		// feedback request fail, and the old value is put back before the retry.
		String host = System.getProperty("tpan.server");
		System.setProperty("tpan.server", host + "/down"); // the feedback server answers 404
		dlg.findViewById(R.id.feedback_ok).performClick();
		waitForToast(app.getString(R.string.err_1));
		System.setProperty("tpan.server", host);
		// After a failed send, the dialog stays open with the typed text kept, so the user can
		// send again.
		assertTrue(dlg.isShowing());
		assertEquals("上传大文件时进度条不动了", text(dlg, R.id.feedback_edit_bug_opinion));
		dlg.findViewById(R.id.feedback_ok).performClick();
		waitForToast(app.getString(R.string.feedback_success));
		// The first stored feedback carries the text, the contact, the signed-in user and the
		// version name in reserve1.
		Map<String, String> fb = server.getFeedback().get(0);
		assertEquals("上传大文件时进度条不动了", fb.get("fb.content"));
		assertEquals("amy@example.com", fb.get("fb.email"));
		assertEquals(USER, fb.get("fb.name"));
		assertEquals("1.0", fb.get("fb.reserve1"));
		assertFalse(dlg.isShowing());
	}

	@Test
	public void tutorialOnFirstRunAndFromHelp() throws Exception {
		home();
		// The first home screen after the sign-in starts the tutorial. A right swipe on the first
		// page only shows the first-page toast, three left swipes keep it open, and the fourth
		// closes it.
		PresentationActivity p = open(PresentationActivity.class).get();
		fling(p, 100, 300);
		assertEquals(app.getString(R.string.prompt_first_page), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) fling(p, 300, 50);
		assertFalse(p.isFinishing());
		fling(p, 300, 50);
		assertTrue(p.isFinishing());

		// Help opens the tutorial again. A fresh home screen afterwards must not start it, so the
		// first-run tutorial shows only once.
		more().get().findViewById(R.id.setting_help).performClick();
		open(PresentationActivity.class);
		master.pause().stop().destroy();
		master = Robolectric.buildActivity(MasterActivity.class).setup();
		assertNotStarted(PresentationActivity.class);
	}

	@Test
	public void logoutFromTheMenuClearsPasswordAndShowsLogin() throws Exception {
		// Confirming logout finishes the home screen, removes the stored password and the
		// auto-login key, and starts Login with the logout extra.
		shadowOf((Activity) home()).clickMenuItem(R.string.menu_logout);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(master.get().isFinishing());
		assertNull(app.getTPanPreferences().getString("com.dallario.tpan.login.password", null));
		assertFalse(app.getTPanPreferences().contains("com.dallario.tpan.login.autologin"));
		Intent i = started(LoginActivity.class);
		assertTrue(i.getBooleanExtra("logout", false));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		TestHost.waitFor(() -> LoginActivityTest.visible(login, R.id.user_info_show_frame), 20000);
		// Login must not send the user straight back to the home screen after a logout.
		assertNotStarted(MasterActivity.class);
	}

	@Test
	public void backTwiceEndsTheProcessAndFailsRunningTransfers() throws Exception {
		MasterActivity m = home();
		TransferDBHelper db = runningTransfer();
		// The first back press only shows the exit warning. The second, half a second later,
		// finishes the home screen.
		back(m);
		assertEquals(app.getString(R.string.exit_warning), ShadowToast.getTextOfLatestToast());
		Thread.sleep(500);
		back(m);
		assertTrue(m.isFinishing());
		// Destroying the finished home screen is where the process exit happens, and both queued
		// transfers must end as failed.
		assertEnds(() -> master.pause().stop().destroy(), db);
	}

	@Test
	public void exitFromMoreAfterConfirmationEndsTheProcess() throws Exception {
		home();
		TransferDBHelper db = runningTransfer();
		final ActivityController<MoreActivity> c = more();
		// Exit on the More screen asks for confirmation first. A positive answer finishes the
		// screen, and its destroy ends the process.
		c.get().findViewById(R.id.setting_exit).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
		assertEnds(() -> c.pause().stop().destroy(), db);
	}
}
