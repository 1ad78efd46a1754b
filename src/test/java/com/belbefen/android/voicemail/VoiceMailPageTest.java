/*
 * Feeds hand-built server replies to parseVoiceMailAndSave for a fixed user id, then reads back
 * the saved voice_mail_table rows. page wraps item strings in the reply envelope with fixed paging
 * fields and a chosen total. item builds one record whose id, caller and read flag vary. The tests
 * cover paging values, naming callers from phone contacts, unread tracking, a broken item, an
 * empty reply, and the affected_rows check.
 */
package com.belbefen.android.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.provider.UriHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailPageTest extends HostedTest {

	private static final long USER = 7880000999L;

	/**
	 * Offset and pagesize are fixed at 20; only total varies, so page.offset is 20 in every reply
	 * built here.
	 */
	private static String page(String items, int total) {
		return "{\"response\":{\"status\":\"ok\",\"data\":{\"paging\":{\"count\":2,\"offset\":20,\"pagesize\":20,\"total\":"
				+ total + "},\"items\":[" + items + "]}}}";
	}

	/**
	 * The id also names vm_file and forms the last digit of create_time. Ids must stay single
	 * digits: id 10 would give a seconds field of 010.
	 */
	private static String item(long id, String caller, boolean read) {
		return "{\"id\":" + id + ",\"duration\":7,\"mark_read\":" + read + ",\"caller\":\"" + caller
				+ "\",\"called\":\"" + USER + "\",\"org_id\":0,\"user_id\":" + USER
				+ ",\"vm_file\":\"vm_" + id + ".wav\",\"create_time\":\"2024-05-01 10:00:0" + id + "\"}";
	}

	@Test
	public void aPageNamesPhoneContactCallersAndCountsTheUnread() throws Exception {
		// The contact is stored with spaces and a country code, yet caller 13900001111 must still
		// resolve to it.
		AppHost.phoneContact("Carl", "+86 139 0000 1111");
		VoicePage page = VoiceMailUtils.parseVoiceMailAndSave(mApp, USER,
				page(item(1, "13900001111", true) + "," + item(2, "6204", false), 42), true);
		assertEquals(20, page.offset);
		assertEquals(42, page.total);
		// Ordering by Voice_ID ascending puts item 1 (contact caller, read) first and item 2
		// (6204, unread) second.
		Cursor c = mApp.getContentResolver().query(UriHelper.getUri("voice_mail_table", USER),
				VoiceMailProjection.SUMMARY_PROJECTION, null, null, "Voice_ID ASC");
		assertTrue(c.moveToFirst());
		VoiceMailBean carl = VoiceMailUtils.getVoiceMailByCursor(c);
		assertEquals("Carl", carl.caller_name);
		assertFalse(carl.is_company);
		assertEquals(1, carl.read_state);
		assertTrue(c.moveToNext());
		// Caller 6204 matches no contact, so its name stays null.
		assertNull(VoiceMailUtils.getVoiceMailByCursor(c).caller_name);
		c.close();
		assertTrue(VoiceMailDAO.hasVoiceMailUnread(mApp, USER));
		// Marking id 2 read clears the only unread row, so the unread check turns false.
		assertTrue(VoiceMailDAO.updateVoiceMailAsRead(mApp, USER, 2));
		assertFalse(VoiceMailDAO.hasVoiceMailUnread(mApp, USER));
	}

	@Test
	public void aBrokenItemKeepsThePagingButSavesNothingAndAnEmptyReplyGivesNoPage() throws Exception {
		// USER + 1 keeps these rows apart from the other test's user. Item {"id":4} lacks every
		// other field. The page still reports total 2, but no unread row is found, so the valid
		// unread item 3 was not saved either.
		VoicePage page = VoiceMailUtils.parseVoiceMailAndSave(mApp, USER + 1,
				page(item(3, "6204", false) + ",{\"id\":4}", 2), true);
		assertEquals(2, page.total);
		assertFalse(VoiceMailDAO.hasVoiceMailUnread(mApp, USER + 1));
		// An empty reply yields no page at all rather than an empty one.
		assertNull(VoiceMailUtils.parseVoiceMailAndSave(mApp, USER + 1, "", true));
		// affected_rows of 1 counts as done on the server; 0 does not.
		assertTrue(VoiceMailUtils.isAffectedInServer("{\"response\":{\"data\":{\"affected_rows\":1}}}"));
		assertFalse(VoiceMailUtils.isAffectedInServer("{\"response\":{\"data\":{\"affected_rows\":0}}}"));
	}
}
