/*
 * Registers a new mobile-number account from the Login screen, waits while the app tries to log in
 * until the account is activated, then opens the home screen and downloads a file there.
 * register() fills the three fields, clicks register and returns the latest toast, so the local
 * input checks can be asserted at once. Server answers arrive later and are awaited with
 * TestHost.waitFor. The launch, typing, visibility and started-activity helpers are shared with
 * LoginActivityTest.
 */
package com.dallario.tpan.ui;

import static com.dallario.tpan.ui.LoginActivityTest.launch;
import static com.dallario.tpan.ui.LoginActivityTest.type;
import static com.dallario.tpan.ui.LoginActivityTest.visible;
import static com.dallario.tpan.ui.LoginActivityTest.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;

import com.dallario.tpan.R;
import com.dallario.tpan.TestHost;
import com.dallario.tpan.TransferRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import tpanstub.CloudServer;

/** J5-J7: open registration from Login, register a mobile account, wait for the login, then the home screen downloads. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends TestHost.Tabs {
	/**
	 * Server started fresh for each test and stopped in tearDown.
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
	 * The returned toast is only meaningful for input the screen rejects locally. For input that
	 * goes on to the server, it may be an older toast, so those callers ignore it.
	 */
	private String register(RegisterActivity r, String user, String password, String again) {
		type(r, R.id.register_username, user);
		type(r, R.id.register_password, password);
		type(r, R.id.register_password_again, again);
		r.findViewById(R.id.login_btn_register).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerMobileAccountThenHome() throws Exception {
		// This number already exists on the server, so registering it later fails there rather
		// than locally.
		server.addAccount("13900000000", "secret1");
		LoginActivity login = launch();
		login.findViewById(R.id.login_btn_register).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), open.getComponent().getClassName());
		final RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, open).setup().get();

		// The local checks in turn: empty fields, a 10-digit number, a 5-character password, and
		// passwords that differ.
		assertEquals(app.getString(R.string.register_info_cannt_empty), register(r, "", "", ""));
		assertEquals(app.getString(R.string.register_input_eligible_number), register(r, "1380013800", "secret1", "secret1"));
		assertEquals(app.getString(R.string.register_password_not_eligible), register(r, "13800138000", "12345", "12345"));
		assertEquals(app.getString(R.string.register_password_not_same), register(r, "13800138000", "secret1", "secret2"));

		// A number the server already has: the failure dialog with the server's code.
		register(r, "13900000000", "secret1", "secret1");
		// The server's refusal arrives later as a dialog whose title carries the code -3. The
		// resend button stays enabled.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(app.getString(R.string.register_failed_title), -3), shadowOf(dlg).getTitle().toString());
		assertTrue(r.findViewById(R.id.re_send_sms).isEnabled());
		dlg.dismiss();

		// A number the server does not know yet. Success hides the form, shows the success layout
		// and stores the name under the "register" preferences.
		register(r, "138001380001", "secret1", "secret1");
		TestHost.waitFor(() -> visible(r, R.id.register_success_layout), 20000);
		assertEquals(View.GONE, r.findViewById(R.id.register_info_collect_layout).getVisibility());
		assertEquals("138001380001", app.getSharedPreferences("register", 0).getString("com.dallario.tpan.login.username", null));
		final Button resend = (Button) r.findViewById(R.id.re_send_sms);
		assertFalse(resend.isEnabled());
		// The resend button is disabled and counts down, and its text must reach 59 within 5 s.
		final String second = String.format(app.getString(R.string.register_resend_verify_sms), 59);
		TestHost.waitFor(() -> second.equals(resend.getText().toString()), 5000);

		// The login 5 s later fails while the SMS is unanswered and is tried again; once answered, "finish" shows.
		final String later = String.format(app.getString(R.string.register_resend_verify_sms), 52);
		// The count reaching 52 means about seven seconds have passed since registering, which
		// covers the first login attempt, and finish is still hidden.
		TestHost.waitFor(() -> later.equals(resend.getText().toString()), 15000);
		assertFalse(visible(r, R.id.finish_register));
		// Activating the account on the server lets the next login attempt succeed. Finish then
		// shows and the resend button is hidden.
		server.activate("138001380001");
		TestHost.waitFor(() -> visible(r, R.id.finish_register), 20000);
		assertEquals(View.GONE, resend.getVisibility());
		r.findViewById(R.id.finish_register).performClick();
		// Finish starts the home screen and closes the Register screen.
		Intent home = waitForStarted(r);
		assertEquals(MasterActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(r.isFinishing());

		// The home screen is the new account's, and a tap on a cloud file downloads it.
		assertEquals("138001380001", app.getSharedPreferences("main_pref", 0).getString("com.dallario.tpan.login.username", null));
		// A file placed on the server is listed in the home screen's File tab. Clicking its row
		// must produce one finish broadcast and the same bytes under the account's storage folder.
		TransferRig.put(TransferRig.remote("138001380001", "file/a.txt"), "alpha".getBytes());
		AbsListView list = TransferRig.list(TransferRig.tab(TransferRig.home(home), "File"));
		list.performItemClick(TransferRig.row(list, 0), 0, 0);
		File local = new File(Environment.getExternalStorageDirectory(), "KISTpan/138001380001/storage/file/a.txt");
		TestHost.waitFor(() -> TransferRig.sent("tpan.intent.action.DOWNLOAD_FINISH").size() == 1, 20000);
		assertArrayEquals("alpha".getBytes(), Files.readAllBytes(local.toPath()));
	}
}
