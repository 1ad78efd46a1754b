/*
 * Exercises the refusals of the sign-up form. Each test starts from the sign-up activity opened on
 * the login form, fills fields through type and waits in assertToast for the expected message. One
 * test walks a too-short number, an already registered number and unequal passwords in turn. The
 * other sends a wrong verification code and checks that the form stays on top.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupErrorsTest extends HostedTest {

	private Activity mSignup;

	@Before
	public void setUp() throws Exception {
		// The 50 ms run lets the sign-up activity come to the top before it is stored for the
		// helpers.
		AppHost.openLoginForm().findViewById(R.id.button_sign_up).performClick();
		AppHost.run(50);
		mSignup = AppHost.top();
	}

	private void type(int field, String text) {
		((EditText) mSignup.findViewById(field)).setText(text);
	}

	/**
	 * Polls up to 10 s until the latest toast equals the given string resource, instead of reading
	 * it once right after the click.
	 */
	private void assertToast(int message) throws Exception {
		AppHost.runUntil("the toast", () -> mSignup.getString(message).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void badNumberTakenNumberAndUnequalPasswordsAreRefused() throws Exception {
		type(R.id.signup_phone_number_edittext, "12345");
		mSignup.findViewById(R.id.signup_get_verify_code_button).performClick();
		assertToast(R.string.wrong_phone_message);

		// A number registered through the host must be refused with the already-exists message
		// when a code is requested for it.
		String taken = AppHost.newPhone();
		AppHost.signUp(taken, "Taken1234");
		type(R.id.signup_phone_number_edittext, taken);
		mSignup.findViewById(R.id.signup_get_verify_code_button).performClick();
		assertToast(R.string.signup_failed_exist);

		type(R.id.signup_verify_code_edittext, "000000");
		type(R.id.signup_password_edittext, "First1234");
		type(R.id.signup_password_again_edittext, "Other1234");
		mSignup.findViewById(R.id.signup_register_button).performClick();
		assertToast(R.string.input_diff_password);
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		String phone = AppHost.newPhone();
		type(R.id.signup_phone_number_edittext, phone);
		mSignup.findViewById(R.id.signup_get_verify_code_button).performClick();
		String code = AppHost.verifyCode(phone);
		// Picks a code that must differ from the real one: 000000 in most cases, or 111111 when
		// the real code happens to be 000000.
		type(R.id.signup_verify_code_edittext, code.equals("000000") ? "111111" : "000000");
		type(R.id.signup_password_edittext, "Right1234");
		type(R.id.signup_password_again_edittext, "Right1234");
		mSignup.findViewById(R.id.signup_register_button).performClick();
		assertToast(R.string.signup_failed_verify_code);
		assertSame(mSignup, AppHost.top());
	}
}
