/*
 * Checks the home screen's network banner. It is hidden while online, and shows the unavailable
 * message once Wi-Fi drops. When Wi-Fi returns it switches to the connecting message, and it hides
 * again once a new login has replaced the saved access token.
 */
package com.belbefen.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateObserverTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void lostNetworkShowsTheBannerAndItsReturnLogsInAgain() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Wifi1234");
		View banner = home.findViewById(R.id.network_notify_layout);
		TextView message = (TextView) home.findViewById(R.id.network_notify_message_textview);
		assertEquals(View.GONE, banner.getVisibility());
		// Token taken before the outage, so the last assertion can prove a fresh login happened.
		String token = UserInfoDAO.getUserInfo(home).access_token;

		AppHost.wifi(false);
		// 100 ms of host time is enough for the change to reach the banner.
		AppHost.run(100);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(home.getString(R.string.your_network_unavailable), message.getText().toString());

		AppHost.wifi(true);
		// Idling only the main looper, without advancing host time, catches the connecting message
		// before the new login finishes and hides the banner.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.connecting_with_server), message.getText().toString());
		AppHost.runUntil("the banner gone after the new login", () -> banner.getVisibility() == View.GONE, 15000);
		assertNotEquals(token, UserInfoDAO.getUserInfo(home).access_token);
	}
}
