/*
 * Runs the app end to end against a CloudServer on loopback, starting from the Login screen.
 * Without a tpan.user property it registers a new random account through the Register screen and
 * activates it on the server. With one, it adds that account to the server and signs in on the
 * Login screen. Both paths end with an intent to MasterActivity, which is built next so its tabs
 * can be printed. The test then asks the app's proxy for a listing, waits for the reply on the
 * main looper and prints the entries.
 */
package com.dallario.tpan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dallario.tpan.model.protos.Appsvr;
import com.dallario.tpan.model.protos.Common;
import com.dallario.tpan.serviceimpl.CallBackImpl;
import com.dallario.tpan.ui.LoginActivity;
import com.dallario.tpan.ui.MasterActivity;
import com.dallario.tpan.ui.RegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The start: the stand-in cloud on loopback, then the app from its launcher screen. It registers a mobile account
 * through the Register screen, which signs in when the account works (or signs in on the Login screen with the
 * account given), and prints the home screen's tabs and the root folder's entries.
 * <pre>mvn -B -o test -Dtest=Start [-Dtpan.user=NAME -Dtpan.password=PASSWORD]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends TestHost.Tabs {
	@Test
	public void start() throws Exception {
		// The finally block runs TestHost.stop even after a timeout or an ExitTrapped, so the
		// security manager, AsyncTask executor and server never outlive this test.
		try {
			TestHost.start();
			String user = System.getProperty("tpan.user"), password = System.getProperty("tpan.password");
			final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			// Buttons are pressed only after the Login screen has shown its user frame.
			TestHost.waitFor(() -> login.findViewById(R.id.user_info_show_frame).isShown(), 20000);
			final android.app.Activity signIn;
			if (user == null) {
				// nextInt(90000000) gives 0 to 89999999, so the suffix is always eight digits and
				// the name eleven characters; a draw of 42 gives "13910000042".
				user = "139" + (10000000 + new Random().nextInt(90000000));
				// substring(7) keeps the last four characters, so "13910000042" gets the password
				// "tpan0042".
				password = "tpan" + user.substring(7);
				login.findViewById(R.id.login_btn_register).performClick();
				// The Register screen is built from the intent Login actually started, keeping
				// whatever extras Login put on it.
				signIn = Robolectric.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
				type(signIn, R.id.register_username, user);
				type(signIn, R.id.register_password, password);
				type(signIn, R.id.register_password_again, password);
				signIn.findViewById(R.id.login_btn_register).performClick();
				TestHost.waitFor(() -> signIn.findViewById(R.id.register_success_layout).isShown(), 30000);
				// The finish button only appears after the server has activated the account, so
				// this must come after the success layout shows.
				TestHost.server.activate(user); // the user answers the activation SMS
				TestHost.waitFor(() -> signIn.findViewById(R.id.finish_register).isShown(), 30000);
				System.out.println("registered " + user + " / " + password);
				signIn.findViewById(R.id.finish_register).performClick();
			} else {
				// signIn is set to login on this path, so the home-screen intent below is read
				// from whichever screen did the signing in.
				TestHost.server.addAccount(user, password);
				signIn = login;
				type(login, R.id.login_username, user);
				type(login, R.id.login_password, password);
				login.findViewById(R.id.login_btn_login).performClick();
				// peek leaves the intent queued, so getNextStartedActivity can still take it
				// below.
				TestHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
			}
			System.out.println("signed in as " + user);

			final MasterActivity master = Robolectric.buildActivity(MasterActivity.class,
					shadowOf(signIn).getNextStartedActivity()).setup().get();
			TestHost.waitFor(() -> master.getTabHost().getTabWidget().getTabCount() > 0, 20000);
			TabWidget tabs = master.getTabHost().getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_indicator_title);
				System.out.println("tab " + i + ": " + title.getText() + (i == master.getTabHost().getCurrentTab() ? " *" : ""));
			}

			final List<Common.FileInfo3> root = new ArrayList<Common.FileInfo3>();
			// A one-element array, because the handler needs a final reference it can still write
			// to.
			final boolean[] listed = new boolean[1];
			TpanApplication app = (TpanApplication) RuntimeEnvironment.getApplication();
			// The reply comes back as a Message whose "data" bytes are parsed as a ListResponse.
			// Its entries are appended to root.
			app.getProxy().registerCaller(new CallBackImpl(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					try {
						root.addAll(Appsvr.ListResponse.parseFrom(msg.getData().getByteArray("data")).getFileListList());
					} catch (Exception e) {
						// listed is set even when parsing fails, so the wait below ends with an
						// empty list instead of timing out.
						e.printStackTrace();
					}
					listed[0] = true;
				}
			})).list(null);
			// The handler runs on the main looper, which only advances while waitFor idles it.
			TestHost.waitFor(() -> listed[0], 20000);
			System.out.println("root folder: " + root.size() + " entries");
			for (Common.FileInfo3 f : root) {
				System.out.println("  " + f.getName() + "  id=" + f.getId() + "  size=" + f.getSize());
			}
			assertTrue(tabs.getTabCount() > 0);
		} finally {
			TestHost.stop();
		}
	}

	/**
	 * Sets the text directly, with no key events, as if the user had typed it.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
