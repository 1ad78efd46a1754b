package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.belbefen.android.AppHost;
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
public class FriendRepliesTest {

	@Test
	public void foundNumbersTakeThePhoneNameAndKnownFriendsTheirType() throws Exception {
		Application app = AppHost.install();
		long carl = AppHost.phoneContact("Carl", "+86 139 0000 1111");
		List<EasiioFriendBean> found = EasiioFriendsUtils.parseEasiioFriendsResponse(app,
				"{\"response\":{\"status\":\"ok\",\"results\":[{\"number\":\"13900001111\",\"easiio_id\":\"7880000501\"},"
						+ "{\"number\":\"13700002222\",\"easiio_id\":\"7880000502\",\"head_image\":\"/h/2.jpg\"}]}}");
		assertEquals("Carl", found.get(0).display_name);
		assertEquals(carl, found.get(0).local_contact_id);
		assertEquals("", found.get(0).head_image);
		assertEquals("/h/2.jpg", found.get(1).head_image);

		EasiioFriendsDAO.saveEasiioFriendsList(app, EasiioProviderHelper.getCurrentUserId(app), found.subList(0, 1));
		List<FriendBean> friends = FriendsJsonUtils.getFriendsList(app, "{\"response\":{\"status\":\"ok\",\"friends\":["
				+ "{\"friend_easiio_id\":\"7880000501\",\"friend_name\":\"C\"},"
				+ "{\"friend_easiio_id\":\"7880000503\",\"friend_name\":\"Dora\",\"friend_org_id\":2001}]}}");
		assertEquals(1, friends.get(0).friend_type);
		assertEquals("Carl", friends.get(0).friend_name);
		assertEquals(2, friends.get(1).friend_type);
		assertEquals("Dora", friends.get(1).friend_name);
		assertEquals(2001, friends.get(1).friend_org_id);
	}

	@Test
	public void refusedOrIncompleteRepliesGiveNoList() throws Exception {
		Application app = AppHost.install();
		assertNull(EasiioFriendsUtils.parseEasiioFriendsResponse(app,
				"{\"response\":{\"status\":\"error\",\"code\":2,\"results\":[]}}"));
		assertNull(EasiioFriendsUtils.parseEasiioFriendsResponse(app,
				"{\"response\":{\"status\":\"ok\",\"results\":[{\"number\":\"13900001111\"}]}}"));
		assertNull(FriendsJsonUtils.getFriendsList(app, "{\"response\":{\"status\":\"error\"}}"));
		assertEquals(0, FriendsJsonUtils.getFriendsList(app, "{\"response\":{\"status\":\"ok\"}}").size());
	}
}
