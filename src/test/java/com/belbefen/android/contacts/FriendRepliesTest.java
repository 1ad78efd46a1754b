/*
 * Feeds hand-written server replies to the two friend parsers and checks what they give back. The
 * app-users parser takes its display name and contact id from the matching phone contact and fills
 * in an empty head image when none is sent. The friends parser sets friend_type from what is
 * stored locally and from the organization id. Replies that are refused or that lack required
 * fields give null, while a reply that is "ok" but has no list gives an empty list.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendBean;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsDAO;
import com.belbefen.android.contacts.easiiofriends.EasiioFriendsUtils;
import com.belbefen.android.contacts.friends.FriendBean;
import com.belbefen.android.contacts.friends.FriendsJsonUtils;
import com.belbefen.android.provider.EasiioProviderHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendRepliesTest extends HostedTest {

	@Test
	public void foundNumbersTakeThePhoneNameAndKnownFriendsTheirType() throws Exception {
		// The contact's number has spaces and a prefix, yet the reply number 13900001111 still
		// matches it, so the first result takes the name "Carl" and this contact id.
		long carl = AppHost.phoneContact("Carl", "+86 139 0000 1111");
		List<EasiioFriendBean> found = EasiioFriendsUtils.parseEasiioFriendsResponse(mApp,
				"{\"response\":{\"status\":\"ok\",\"results\":[{\"number\":\"13900001111\",\"easiio_id\":\"7880000501\"},"
						+ "{\"number\":\"13700002222\",\"easiio_id\":\"7880000502\",\"head_image\":\"/h/2.jpg\"}]}}");
		assertEquals("Carl", found.get(0).display_name);
		assertEquals(carl, found.get(0).local_contact_id);
		// The first result has no head_image key, and it comes back as an empty string rather than
		// null.
		assertEquals("", found.get(0).head_image);
		assertEquals("/h/2.jpg", found.get(1).head_image);

		// Only Carl's entry is saved as an app user, so that the friends reply below can match his
		// id against the stored list.
		EasiioFriendsDAO.saveEasiioFriendsList(mApp, EasiioProviderHelper.getCurrentUserId(mApp), found.subList(0, 1));
		List<FriendBean> friends = FriendsJsonUtils.getFriendsList(mApp, "{\"response\":{\"status\":\"ok\",\"friends\":["
				+ "{\"friend_easiio_id\":\"7880000501\",\"friend_name\":\"C\"},"
				+ "{\"friend_easiio_id\":\"7880000503\",\"friend_name\":\"Dora\",\"friend_org_id\":2001}]}}");
		// 7880000501 is a stored app user, so it gets type 1, and the stored name "Carl" replaces
		// the server's "C". 7880000503 has an org id, so it gets type 2 and keeps its server name.
		assertEquals(1, friends.get(0).friend_type);
		assertEquals("Carl", friends.get(0).friend_name);
		assertEquals(2, friends.get(1).friend_type);
		assertEquals("Dora", friends.get(1).friend_name);
		assertEquals(2001, friends.get(1).friend_org_id);
	}

	@Test
	public void refusedOrIncompleteRepliesGiveNoList() throws Exception {
		// A status other than "ok" gives null even when an empty results array is present.
		assertNull(EasiioFriendsUtils.parseEasiioFriendsResponse(mApp,
				"{\"response\":{\"status\":\"error\",\"code\":2,\"results\":[]}}"));
		// A result without easiio_id makes the whole reply null, not just a shorter list.
		assertNull(EasiioFriendsUtils.parseEasiioFriendsResponse(mApp,
				"{\"response\":{\"status\":\"ok\",\"results\":[{\"number\":\"13900001111\"}]}}"));
		assertNull(FriendsJsonUtils.getFriendsList(mApp, "{\"response\":{\"status\":\"error\"}}"));
		// "ok" with no friends array gives an empty list, which is unlike the error case above.
		assertEquals(0, FriendsJsonUtils.getFriendsList(mApp, "{\"response\":{\"status\":\"ok\"}}").size());
	}
}
