/*
 * A registered phone with a wrong password must bring up the app's alert dialog with the
 * invalid-account message, while the login form stays the top activity.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void wrongPasswordShowsTheLoginErrorAndStays() throws Exception {
		AppHost.signUp(mPhone, "Right1234");
		Activity login = AppHost.openLoginForm();
		assertTrue(login instanceof LoginScreenActivity);
		AppHost.submitLogin(login, mPhone, "Wrong1234");
		// Only a showing dialog of the app's own alert class ends the wait, which lasts at most
		// 15000 ms; other dialog types do not count.
		AppHost.runUntil("the login error", () -> ShadowDialog.getLatestDialog() instanceof EasiioAlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 15000);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message);
		assertEquals(login.getString(R.string.login_error_invalid_account), message.getText().toString());
		// Checks identity: the same login activity must still be on top, not a newly started one.
		assertTrue(AppHost.top() == login);
	}
}
