/*
 * Covers three login failures on a login form opened before each test: an unknown email, no
 * network and an empty password. assertError waits for the app's alert dialog, compares its text
 * with the given string resource, and checks that the login form is still on top. The
 * empty-password case instead checks that nothing happens at all.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.TextView;

import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest extends HostedTest {

	private Activity mLogin;

	@Before
	public void setUp() throws Exception {
		mLogin = AppHost.openLoginForm();
	}

	/**
	 * message is a string resource id, resolved through the login activity before it is compared
	 * with the dialog text.
	 */
	private void assertError(int message) throws Exception {
		AppHost.runUntil("the login error", () -> ShadowDialog.getLatestDialog() instanceof EasiioAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 15000);
		assertEquals(mLogin.getString(message), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.alert_dialog_message)).getText().toString());
		assertSame(mLogin, AppHost.top());
	}

	@Test
	public void unknownNameIsAnInvalidAccount() throws Exception {
		// The name is built from a fresh phone number, so no account can already hold it.
		AppHost.submitLogin(mLogin, "nobody" + AppHost.newPhone() + "@mail.example", "Some12345");
		assertError(R.string.login_error_invalid_account);
	}

	@Test
	public void noNetworkIsReportedBeforeAnyRequest() throws Exception {
		// Wi-Fi is turned off and the app runs 100 ms so it sees the change before the form is
		// submitted.
		AppHost.wifi(false);
		AppHost.run(100);
		AppHost.submitLogin(mLogin, AppHost.newPhone(), "Some12345");
		assertError(R.string.login_error_no_available_network);
	}

	@Test
	public void emptyPasswordKeepsTheButtonOff() throws Exception {
		// With an empty password the login button must stay disabled, so the submit cannot start a
		// login.
		AppHost.submitLogin(mLogin, AppHost.newPhone(), "");
		assertFalse(mLogin.findViewById(R.id.button_login).isEnabled());
		AppHost.run(500);
		// Even after 500 ms no dialog may have been shown.
		assertNull(ShadowDialog.getLatestDialog());
		assertSame(mLogin, AppHost.top());
	}
}
