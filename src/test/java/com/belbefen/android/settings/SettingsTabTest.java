/*
 * Tests the settings tab for a company admin with line sharing enabled. The user's first and last
 * name, their phone label with the account id and the extension are shown. The invite, share and
 * extension rows are visible, and tapping the share row opens IMSShareActivity.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	@Test
	public void adminWithImsShareSeesNamePhoneAndTheirRows() throws Exception {
		AppHost.signUp(mPhone, "Pass1234");
		// The org is given a name, and the user gets first and last names, register_flag 0 and
		// sharing on; the visible rows below depend on these server values.
		AppHost.admin("org?user=" + mPhone + "&name=Acme");
		AppHost.admin("user?user=" + mPhone + "&firstname=Ann&lastname=Lee&register_flag=0&ims_share_status=1");
		String id = AppHost.easiioId(mPhone);
		EasiioHomeFragmentPBXActivity home = AppHost.logIn(mPhone, "Pass1234");
		home.findViewById(R.id.home_bottom_button_settings).performClick();
		AppHost.run(100);
		TextView name = (TextView) home.findViewById(R.id.settings_name_view);
		// First and last names are joined with one space: Ann and Lee give "Ann Lee".
		assertEquals("Ann Lee", name.getText().toString());
		assertEquals(home.getString(R.string.user_info_easiio_phone, id),
				((TextView) home.findViewById(R.id.settings_easiio_phone_view)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.settings_invite_member_view).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.settings_ims_share_view).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.settings_ext_number_view).getVisibility());
		// The extension text must be "Ext. " followed by one or more digits, e.g. "Ext. 801".
		assertTrue(((TextView) home.findViewById(R.id.settings_ext_number_view)).getText().toString().matches("Ext\\. \\d+"));
		home.findViewById(R.id.settings_ims_share_view).performClick();
		AppHost.run(100);
		assertTrue(AppHost.top() instanceof IMSShareActivity);
	}
}
