/*
 * Drives the change-password flow end to end for a new user. First a wrong old password must
 * produce the incorrect-old-password prompt. Then a correct change must return to the login
 * screen, empty the stored password, clear the user's push registration on the server and let the
 * new password log in. The single test depends on its order: the wrong attempt runs first, so the
 * awaited prompt can only come from that attempt.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.LoginScreenActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends HostedTest {

	/**
	 * The account's phone number, used to create the user, to read the server's record and to log
	 * in again with the new password.
	 */
	private final String mPhone = AppHost.newPhone();

	@Test
	public void changePasswordChecksTheOldOneAndLogsOut() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Before123");
		// Clicking the reset button inside the settings row opens NewResetPasswordActivity, which
		// is read from the top of the stack after the short run.
		AppHost.settingsRow(home, R.id.settings_default_card_view).findViewById(R.id.button_reset_password).performClick();
		AppHost.run(100);
		Activity reset = AppHost.top();
		assertTrue(reset instanceof NewResetPasswordActivity);
		EditText old = (EditText) reset.findViewById(R.id.input_old_password_edittext);
		EditText new1 = (EditText) reset.findViewById(R.id.input_new_password1_edittext);
		TextView prompt = (TextView) reset.findViewById(R.id.prompt_text_view);
		old.requestFocus();
		old.setText("Wrong1234");
		// Moving focus away from the old-password field is the only action before the prompt is
		// awaited, so the old-password check follows from that focus change and not from a submit.
		new1.requestFocus();
		AppHost.runUntil("the old password checked", () -> reset.getString(R.string.input_incorrect_old_password)
				.equals(prompt.getText().toString()), 10000);

		old.setText("Before123");
		new1.setText("After4567");
		((EditText) reset.findViewById(R.id.input_new_password2_edittext)).setText("After4567");
		reset.findViewById(R.id.button_submit).performClick();
		AppHost.runUntil("the login screen", () -> AppHost.top() instanceof LoginScreenActivity, 10000);
		// Success shows the reset-success toast and finishes the home activity, so the user cannot
		// go back into the old session.
		assertEquals(reset.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
		// The locally stored password is emptied, not kept from before the change.
		assertEquals("", UserInfoDAO.getUserInfo(reset).user_password);
		AppHost.runUntil("the push registration deleted", () -> AppHost.serverUser(mPhone).isNull("push"), 10000);
		// A non-null result from logIn with the new password shows that the server took the
		// change.
		assertTrue(AppHost.logIn(mPhone, "After4567") != null);
	}
}
