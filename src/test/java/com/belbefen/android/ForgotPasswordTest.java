/*
 * Resets a password through the forgot-password flow, where the login form's button opens the
 * sign-up screen in reset mode. That screen asks the server for an SMS code, takes the code that
 * AppHost reads back from the server, and saves a new password. It must then return to the same
 * login form. Afterwards the old password must fail with the invalid-account message, and the new
 * one must log in.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void resetBySmsCodeThenOnlyTheNewPasswordLogsIn() throws Exception {
		AppHost.signUp(mPhone, "Forgot123");
		Activity login = AppHost.openLoginForm();
		login.findViewById(R.id.button_forgot_password).performClick();
		// Lets the app run 50 ms so the new activity is on top before top() reads it.
		AppHost.run(50);
		Activity reset = AppHost.top();
		assertTrue(reset instanceof EasiioSignupActivity);
		((EditText) reset.findViewById(R.id.signup_phone_number_edittext)).setText(mPhone);
		reset.findViewById(R.id.signup_get_verify_code_button).performClick();
		// The code is fetched from the server side for this phone, so no real SMS is needed.
		String code = AppHost.verifyCode(mPhone);
		// Waits for the sent-code toast before filling in the form, so the code request has
		// finished.
		AppHost.runUntil("the code sent", () -> reset.getString(R.string.signup_verify_code_has_sent)
				.equals(ShadowToast.getTextOfLatestToast()), 10000);
		((EditText) reset.findViewById(R.id.signup_verify_code_edittext)).setText(code);
		((EditText) reset.findViewById(R.id.signup_password_edittext)).setText("Remember9");
		((EditText) reset.findViewById(R.id.signup_password_again_edittext)).setText("Remember9");
		reset.findViewById(R.id.signup_register_button).performClick();
		// Success must return to the same login activity instance, not a new one.
		AppHost.runUntil("the login form", () -> AppHost.top() == login, 10000);
		assertEquals(reset.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());

		AppHost.submitLogin(login, mPhone, "Forgot123");
		AppHost.runUntil("the login error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_message) != null, 15000);
		assertEquals(login.getString(R.string.login_error_invalid_account), ((TextView) ShadowDialog
				.getLatestDialog().findViewById(R.id.alert_dialog_message)).getText().toString());
		// A non-null result from logIn means the server accepts the new password.
		assertTrue(AppHost.logIn(mPhone, "Remember9") != null);
	}
}
