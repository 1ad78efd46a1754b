/*
 * Follows a brand-new user from the first launch. The guide pager is jumped to its last page and
 * the start button tapped. The login screen opens sign-up, and the code read from the server
 * completes registration. The app then returns to the login form filled with the new account and
 * goes on by itself to a four-page home screen and a SIP registration.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.android.account.UserInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void newUserSignsUpLogsInAndReachesHome() throws Exception {
		Activity guide = AppHost.launch();
		assertTrue(guide instanceof GuideScreenActivity);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		// Jumps straight to the last page; false turns off the smooth scroll, so no animation has
		// to run.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
		AppHost.run(50);
		// Only attached pages are children of the pager, so each is searched and only a start
		// button that is visible gets clicked.
		for (int i = 0; i < pages.getChildCount(); i++) {
			View start = pages.getChildAt(i).findViewById(R.id.guide_page_start);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
		AppHost.run(50);
		Activity login = AppHost.top();
		assertTrue(String.valueOf(login), login instanceof LoginScreenActivity);

		login.findViewById(R.id.button_sign_up).performClick();
		AppHost.run(50);
		Activity signup = AppHost.top();
		assertTrue(signup instanceof EasiioSignupActivity);
		((EditText) signup.findViewById(R.id.signup_phone_number_edittext)).setText(mPhone);
		signup.findViewById(R.id.signup_get_verify_code_button).performClick();
		// The verification code is read back from the server by the host, as the user would
		// receive it by message.
		String code = AppHost.verifyCode(mPhone);
		((EditText) signup.findViewById(R.id.signup_verify_code_edittext)).setText(code);
		((EditText) signup.findViewById(R.id.signup_password_edittext)).setText("Pass1234");
		((EditText) signup.findViewById(R.id.signup_password_again_edittext)).setText("Pass1234");
		signup.findViewById(R.id.signup_register_button).performClick();

		// The field is read from the earlier login instance, so this wait passes only if sign-up
		// returns to that same activity and fills it with the new number.
		AppHost.runUntil("the login form with the new account", () -> AppHost.top() instanceof LoginScreenActivity
				&& mPhone.equals(((TextView) login.findViewById(R.id.edittext_user_name)).getText().toString()), 15000);
		assertEquals("Pass1234", ((TextView) login.findViewById(R.id.edittext_password)).getText().toString());
		// Login then proceeds on its own, with no further tap, once the form is filled.
		AppHost.runUntil("the home screen", () -> AppHost.top() instanceof EasiioHomeFragmentPBXActivity, 20000);
		Activity home = AppHost.top();
		assertEquals(4, ((ViewPager) home.findViewById(R.id.home_view_pager)).getAdapter().getCount());
		assertEquals(mPhone, UserInfoDAO.getUserInfo(home).user_name);
		AppHost.runUntil("the SIP registration", () -> pjsua_appJNI.registeredAccount() != null, 20000);
	}
}
