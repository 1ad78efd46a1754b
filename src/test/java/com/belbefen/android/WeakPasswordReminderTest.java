/*
 * Signs up with a password made only of letters. It then checks that the home screen raises a
 * reminder dialog and that the dialog's positive button opens the password reset activity.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.belbefen.android.settings.NewResetPasswordActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeakPasswordReminderTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void passwordWithoutDigitsBringsTheReminder() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "lettersonly");
		// Idles 10 s of virtual main-looper time first, so delayed work can post the dialog before
		// the real-time wait of up to 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppHost.runUntil("the reminder", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertEquals(home.getString(R.string.msg_reset_password), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.alert_dialog_message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.run(100);
		assertTrue(AppHost.top() instanceof NewResetPasswordActivity);
	}
}
