/*
 * Robolectric tests of LoginActivity against the CloudServer that TestHost.start runs: service
 * start and foreground notice, the update check deciding whether register shows, auto-login by
 * saved session age, field checks and server errors, and the not-activated SMS resend. Each test
 * seeds accounts and update data on the server and login values in the "main_pref", per-user or
 * "register" preferences. It then calls launch, which waits for whichever outcome the seed leads
 * to: the input frame, a started activity or a dialog. Static helpers here have package access for
 * other tests, and RealDialogs replaces Robolectric's showDialog for the one test that reuses a
 * dialog.
 */
package com.dallario.tpan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.service.TpanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tpanstub.CloudServer;

/** J1-J4: the start, auto-login, login and the activation SMS, on the Login screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	/**
	 * Used to seed accounts, update data and activation.
	 */
	private CloudServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = TestHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TestHost.stop();
	}

	/**
	 * setup runs the activity through resume; any of the three outcomes ends the wait, since which
	 * one happens depends on the seeded state.
	 */
	static LoginActivity launch() throws Exception {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestHost.waitFor(() -> visible(a, R.id.user_info_show_frame) || shadowOf(a).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		return a;
	}

	static boolean visible(android.app.Activity a, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both return false.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static Intent waitForStarted(final android.app.Activity a) throws Exception {
		// peek leaves the intent queued, and the get below consumes it, so the next call waits for
		// a later start.
		TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 20000);
		return shadowOf(a).getNextStartedActivity();
	}

	private AlertDialog waitForDialog() throws Exception {
		// Any dialog ends the wait, including one left showing from an earlier step.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startRunsServiceAndSilentUpdateCheck() throws Exception {
		// The last argument, true here and false in the next test, decides whether the register
		// button shows.
		server.setUpdate(1, 1, true);
		LoginActivity a = launch();

		// Robolectric keeps the Intent object itself, which the app then reuses for its bind; a device copies it.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TpanService.class.getName(), start.getComponent().getClassName());
		// startCommand passes flags 0 and start id 1.
		TestHost.service.withIntent(new Intent(start).setAction(TpanService.ACTION_FOREGROUND)).startCommand(0, 1);
		Notification n = shadowOf(TestHost.service.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_foreground_isrunning), n.tickerText.toString());

		// A silent check shows no dialog when there is no newer version to offer.
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_btn_register).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_progress_bar).getVisibility());
	}

	@Test
	public void updateFileWithoutCanRegisterHidesRegister() throws Exception {
		server.setUpdate(1, 1, false);
		LoginActivity a = launch();
		assertEquals(View.GONE, a.findViewById(R.id.login_btn_register).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_btn_login).getVisibility());
	}

	@Test
	public void autoLoginFullAfter30DaysElseRelogin() throws Exception {
		server.addAccount("ann@example.com", "secret1");
		// These three main_pref keys are what auto-login reads back.
		app.getSharedPreferences("main_pref", 0).edit().putString("com.dallario.tpan.login.username", "ann@example.com")
				.putString("com.dallario.tpan.login.password", "secret1")
				.putBoolean("com.dallario.tpan.login.autologin", true).commit();
		SharedPreferences user = app.getSharedPreferences("ann@example.com", 0);
		// last_login 31 days back is past the 30-day limit, so the start does a full login and
		// stores a new session.
		user.edit().putString("session", "old").putLong("last_login", System.currentTimeMillis() - 31L * 86400000).commit();

		Intent next = waitForStarted(launch());
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		String session = user.getString("session", "old");
		assertNotEquals("old", session);

		// A later start within 30 days signs in again with the saved session.
		next = waitForStarted(launch());
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(session, user.getString("session", null));

		// A session the server no longer knows gives the failure dialog and the input area.
		user.edit().putString("session", "gone").commit();
		LoginActivity a = launch();
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		assertEquals(app.getString(R.string.login_message_account_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.user_info_show_frame).getVisibility());

		// Credentials cached by a registration sign in as that account, not with the last user's session.
		user.edit().putString("session", session).commit();
		// The "register" preferences use the same keys as main_pref.
		server.addAccount("13800138000", "secret1");
		app.getSharedPreferences("register", 0).edit().putString("com.dallario.tpan.login.username", "13800138000")
				.putString("com.dallario.tpan.login.password", "secret1")
				.putBoolean("com.dallario.tpan.login.autologin", true).commit();
		waitForStarted(launch());
		// The cached registration account replaces the last user as the saved username.
		assertEquals("13800138000", app.getSharedPreferences("main_pref", 0).getString("com.dallario.tpan.login.username", null));
	}

	@Test
	public void loginChecksFieldsAndShowsServerError() throws Exception {
		server.addAccount("bob@example.com", "secret1");
		LoginActivity a = launch();

		// Both fields are checked before any server call, username first: an empty username
		// toasts, then an empty password.
		a.findViewById(R.id.login_btn_login).performClick();
		assertEquals(app.getString(R.string.login_prompt_username_not_allowed_empty), ShadowToast.getTextOfLatestToast());
		type(a, R.id.login_username, "bob@example.com");
		a.findViewById(R.id.login_btn_login).performClick();
		assertEquals(app.getString(R.string.login_prompt_password_not_allowed_empty), ShadowToast.getTextOfLatestToast());

		type(a, R.id.login_password, "wrong12");
		a.findViewById(R.id.login_btn_login).performClick();
		AlertDialog dlg = waitForDialog();
		assertEquals(app.getString(R.string.login_title_error), shadowOf(dlg).getTitle().toString());
		assertEquals(app.getString(R.string.login_message_account_error), shadowOf(dlg).getMessage().toString());
		dlg.dismiss();

		type(a, R.id.login_password, "secret1");
		a.findViewById(R.id.login_btn_login).performClick();
		Intent next = waitForStarted(a);
		assertEquals(MasterActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences main = app.getSharedPreferences("main_pref", 0);
		assertEquals("bob@example.com", main.getString("com.dallario.tpan.login.username", null));
		assertEquals(true, main.getBoolean("com.dallario.tpan.login.autologin", false));
		// The session is stored in the preferences named by the account.
		assertNotNull(app.getSharedPreferences("bob@example.com", 0).getString("session", null));
	}

	/** Robolectric's showDialog prepares a dialog only when it creates it; a device prepares it at every show. */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		/**
		 * Robolectric injects the Activity this shadow stands for.
		 */
		@RealObject
		private Activity real;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// The reflector on MoreActivityTest.DirectActivity calls the Activity's own showDialog
			// past the shadow, so a reused dialog gets its message and buttons set again.
			return reflector(MoreActivityTest.DirectActivity.class, real).showDialog(id, args);
		}
	}

	@Test
	@Config(shadows = RealDialogs.class)
	public void notActivatedMobileUserResendsSms() throws Exception {
		LoginActivity a = launch();
		a.findViewById(R.id.login_btn_register).performClick();
		// The register screen is built from the intent the login screen started.
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		type(r, R.id.register_username, "13800138000");
		type(r, R.id.register_password, "secret1");
		type(r, R.id.register_password_again, "secret1");
		r.findViewById(R.id.login_btn_register).performClick();
		TestHost.waitFor(() -> visible(r, R.id.register_success_layout), 20000);

		// Back on the login screen with the freshly registered, not yet activated account.
		type(a, R.id.login_username, "13800138000");
		type(a, R.id.login_password, "secret1");
		a.findViewById(R.id.login_btn_login).performClick();
		AlertDialog dlg = waitForDialog();
		assertEquals(app.getString(R.string.login_message_account_not_active), shadowOf(dlg).getMessage().toString());
		assertEquals(app.getString(R.string.btn_resend_validate_sms), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The resend closes the first dialog and shows a different one confirming the SMS.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dlg, 20000);
		assertEquals(app.getString(R.string.resend_verify_sms_finish_content),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A later failure for another reason: its button only closes the dialog, and no SMS goes out with that password.
		type(a, R.id.login_password, "wrong12");
		a.findViewById(R.id.login_btn_login).performClick();
		// showDialog hands back the same dialog object, so its new message and button text prove
		// it was prepared again.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == dlg, 20000);
		assertEquals(app.getString(R.string.login_message_account_error), shadowOf(dlg).getMessage().toString());
		assertEquals(app.getString(R.string.btn_iknown), dlg.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.waitFor(() -> !dlg.isShowing(), 20000);
		// Activating the account on the server lets the last login reach MasterActivity.
		server.activate("13800138000");
		type(a, R.id.login_password, "secret1");
		a.findViewById(R.id.login_btn_login).performClick();
		assertEquals(MasterActivity.class.getName(), waitForStarted(a).getComponent().getClassName());
	}
}
