/*
 * Checks settings rules that need no server: which numbers count as mobile for invites, how a
 * blacklist reply is saved, and how a speed-dial reply is saved with names taken from phone
 * contacts. A bad reply returns -1 and leaves the stored data as it was, while a good one replaces
 * it whole. The tests use mApp as the context for storage.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.settings.blacklist.BlacklistDAO;
import com.belbefen.android.settings.blacklist.BlacklistUtils;
import com.belbefen.android.settings.speeddial.SpeedDialBean;
import com.belbefen.android.settings.speeddial.SpeedDialDAO;
import com.belbefen.android.settings.speeddial.SpeedDialUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest extends HostedTest {

	@Test
	public void onlyTheMobilePrefixesTheInviteAcceptsPass() {
		// Accepted: eleven digits starting 130, 139, 150, 159, 180, 185 or 189.
		for (String ok : new String[] { "13012345678", "13912345678", "15012345678", "15912345678", "18012345678",
				"18512345678", "18912345678" }) {
			assertTrue(ok, SettingsUtils.isMobileNO(ok));
		}
		// Rejected: the prefixes 154, 181 and 147, ten digits, twelve digits, a leading +86 and a
		// letter in place of a digit.
		for (String bad : new String[] { "15412345678", "18112345678", "14712345678", "1391234567", "139123456789",
				"+8613912345678", "1391234567a" }) {
			assertFalse(bad, SettingsUtils.isMobileNO(bad));
		}
	}

	@Test
	public void blacklistReplyReplacesTheStoredListAndABadReplyKeepsIt() {
		// A reply with code 2 and two rows returns 2, and both numbers are then found in the
		// blacklist store.
		assertEquals(2, BlacklistUtils.parseBlacklistAndSave(mApp, "{\"code\":2,\"results\":["
				+ "{\"phone_number\":\"13800000077\",\"create_time\":\"1700000000\"},"
				+ "{\"phone_number\":\"13800000088\",\"create_time\":\"1700000001\"}]}"));
		assertTrue(BlacklistDAO.hasInBlacklist(mApp, "13800000077"));
		assertTrue(BlacklistDAO.hasInBlacklist(mApp, "13800000088"));

		// A row without phone_number makes the whole reply fail with -1, and text that is not JSON
		// fails the same way; in both cases the earlier list is kept.
		assertEquals(-1, BlacklistUtils.parseBlacklistAndSave(mApp, "{\"code\":2,\"results\":[{\"create_time\":\"1\"}]}"));
		assertTrue(BlacklistDAO.hasInBlacklist(mApp, "13800000088"));
		assertEquals(-1, BlacklistUtils.parseBlacklistAndSave(mApp, "not json"));
		assertTrue(BlacklistDAO.hasInBlacklist(mApp, "13800000088"));

		// An empty results array still returns code 2 and replaces the stored list, so 13800000077
		// is gone.
		assertEquals(2, BlacklistUtils.parseBlacklistAndSave(mApp, "{\"code\":2,\"results\":[]}"));
		assertFalse(BlacklistDAO.hasInBlacklist(mApp, "13800000077"));
	}

	@Test
	public void speedDialReplyIsStoredByKeyWithNamesFromContacts() {
		AppHost.phoneContact("Carol Reed", "13800000099");
		// Entries are keyed by "number". The one whose call_number matches a phone contact takes
		// that contact's name, while 5550 has no contact and is stored by number only.
		assertEquals(2, SpeedDialUtils.parseSpeedDialAndSave(mApp, "{\"code\":2,\"results\":["
				+ "{\"number\":\"3\",\"call_number\":\"13800000099\"},{\"number\":\"7\",\"call_number\":\"5550\"}]}"));
		SpeedDialBean three = SpeedDialDAO.getSpeedDialBeanByShortNumber(mApp, "3");
		assertEquals("13800000099", three.dial_number);
		assertEquals("Carol Reed", three.display_name);
		assertEquals("5550", SpeedDialDAO.getSpeedDialNumberByShortNumber(mApp, "7"));

		// An entry without call_number fails with -1 and the two stored entries remain.
		assertEquals(-1, SpeedDialUtils.parseSpeedDialAndSave(mApp, "{\"code\":2,\"results\":[{\"number\":\"4\"}]}"));
		List<SpeedDialBean> kept = SpeedDialDAO.getSpeedDialList(mApp);
		assertEquals(2, kept.size());
	}
}
