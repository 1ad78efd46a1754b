/*
 * Two accounts are given one shared email address, and only the staff account joins an
 * organisation named Beta. Logging in by that email must show a domain list with one row per
 * account. Picking Beta must log into the staff account, which is checked through the stored user
 * id and saved user name once the home screen opens.
 */
package com.belbefen.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.domain.DomainBean;
import com.belbefen.android.provider.EasiioProviderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DomainChoiceTest extends HostedTest {

	private final String mFree = AppHost.newPhone();
	private final String mStaff = AppHost.newPhone();
	/**
	 * Built from the staff phone number so each run uses an address no earlier run has taken.
	 */
	private final String mMail = "pat" + mStaff + "@mail.example";

	@Test
	public void nameOfSeveralAccountsLogsIntoTheDomainPicked() throws Exception {
		AppHost.signUp(mFree, "Free12345");
		AppHost.signUp(mStaff, "Staff1234");
		AppHost.admin("user?user=" + mFree + "&email=" + mMail);
		AppHost.admin("user?user=" + mStaff + "&email=" + mMail);
		AppHost.admin("org?user=" + mStaff + "&name=Beta");
		Activity login = AppHost.openLoginForm();
		AppHost.submitLogin(login, mMail, "Staff1234");
		AppHost.runUntil("the domain list", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.domains_listview) != null, 15000);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.domains_listview);
		assertEquals(2, list.getAdapter().getCount());
		// The test does not rely on row order: if row 0 is Beta then beta is 0, otherwise 1.
		int beta = "Beta".equals(((DomainBean) list.getAdapter().getItem(0)).domain_name) ? 0 : 1;
		assertEquals("Beta", ((DomainBean) list.getAdapter().getItem(beta)).domain_name);
		// No row view is passed; position and id are both the Beta row's index.
		list.performItemClick(null, beta, beta);
		AppHost.runUntil("the home screen", () -> AppHost.top() instanceof EasiioHomeFragmentPBXActivity, 20000);
		// The stored id must equal the staff phone's account id, which shows the picked domain
		// decided the account.
		assertEquals(AppHost.easiioId(mStaff), String.valueOf(EasiioProviderHelper.getCurrentUserId(login)));
		assertEquals(mMail, UserInfoDAO.getUserInfo(login).user_name);
	}
}
