/*
 * Checks that sending the company-user sync broadcast pulls a server-side name change into the
 * app. After the name is changed on the server, the settings tab must show "Zed Quill" and the
 * stored user info must hold the same display name.
 */
package com.belbefen.android.contacts.company;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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
public class SyncCompanyUserBroadcastTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void theBroadcastSyncsTheUserInfoFromTheServer() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Name1234");
		home.findViewById(R.id.home_bottom_button_settings).performClick();
		AppHost.run(100);
		// The name is changed only on the server, after login, so the app cannot know it until the
		// broadcast makes it sync.
		AppHost.admin("user?user=" + mPhone + "&firstname=Zed&lastname=Quill");

		// An explicit intent aimed at the receiver class, sent from the home activity.
		home.sendBroadcast(new Intent(home, SyncCompanyUserBroadcast.class));
		TextView name = (TextView) home.findViewById(R.id.settings_name_view);
		AppHost.runUntil("the new name on the settings tab", () -> "Zed Quill".equals(name.getText().toString()), 10000);
		assertEquals("Zed Quill", UserInfoDAO.getUserInfo(home).user_display_name);
	}
}
