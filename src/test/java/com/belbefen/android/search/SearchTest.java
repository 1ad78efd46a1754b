/*
 * Seeds one of each searchable kind, then types into the search screen and checks both the rows
 * found and the screen each row opens. The setup gives a local contact, a voice mail and a message
 * from that contact's number, a chat message and missed call from the colleague Bob, and two
 * groups whose names start with Bob, one flagged as a group chat. Each search waits for the
 * expected row count, since results arrive asynchronously, and each opened screen is left by its
 * back button before the next click.
 */
package com.belbefen.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceChatActivity;
import com.belbefen.android.contacts.ContactInfoActivity;
import com.belbefen.android.groupchat.GroupChatActivity;
import com.belbefen.android.history.HistoryDetailActivity;
import com.belbefen.android.messages.MessagesContentActivity;
import com.belbefen.android.voicemail.VoiceMailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends HostedTest {

	/**
	 * Fresh numbers per test instance, so server state from other tests cannot match these
	 * searches.
	 */
	private final String mAnn = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void pinyinInitialsNamesAndNumbersFindEachKindOfResultThatOpensItsScreen() throws Exception {
		AppHost.phoneContact("\u5f20\u4e09", "13812345678");
		EasiioHomeFragmentPBXActivity home = AppHost.newCompanyAtHome(mAnn, "Pass1234", mBob + "/Bob");
		// The voice mail is stored on the server; the test then waits for the new voice mail icon
		// after the type 19 message below.
		AppHost.admin("voicemail?user=" + mAnn + "&caller=13812345678&duration=5");
		assertTrue(pjsua_appJNI.remoteMessage("13812345678", "text/html", AppHost.messageJson("13812345678", 19, "")));
		AppHost.runUntil("the voice mail stored", () -> home.findViewById(R.id.top_new_voice_mail_imageview).getVisibility() == View.VISIBLE, 10000);
		String bob = AppHost.easiioId(mBob);
		assertTrue(pjsua_appJNI.remoteMessage(bob, "text/html", AppHost.messageJson(bob, 0, "Lunch?")));
		AppHost.missedCall(bob);
		// The part after & goes on to the admin request; split keeps only the name, and contains
		// marks Bobcats as a group chat and Bobsync as not.
		for (String group : new String[] { "Bobcats&is_group_chat=1", "Bobsync" }) {
			String uuid = new JSONObject(AppHost.admin("conference?user=" + mBob + "&members=" + mAnn + "&conf_name=" + group)).getString("group_uuid");
			// openGroup delivers a first message and opens the group; pressing back right away
			// leaves it listed for search.
			AppHost.openGroup(home, bob, uuid, group.split("&")[0], group.contains("&"), "Hi").findViewById(R.id.button_back).performClick();
		}
		home.findViewById(R.id.button_home_search).performClick();
		AppHost.run(300);
		Activity search = AppHost.top();
		EditText text = (EditText) search.findViewById(R.id.search_edittext);
		ListView results = (ListView) search.findViewById(R.id.search_listview);
		text.setText("zs");
		// zs are the initials of the local contact's name, which shows under the local contact
		// heading in row 1.
		AppHost.runUntil("the pinyin initials found", () -> results.getCount() == 2, 10000);
		assertTrue(AppHost.texts(results).endsWith(search.getString(R.string.search_result_local_contact) + "\n\u5f20\u4e09\n"));
		results.performItemClick(results.getChildAt(1), 1, 1);
		AppHost.run(200);
		Activity contact = AppHost.top();
		assertTrue(String.valueOf(contact), contact instanceof ContactInfoActivity);
		assertEquals("\u5f20\u4e09", ((TextView) contact.findViewById(R.id.name_view)).getText().toString());
		contact.findViewById(R.id.button_back).performClick();
		AppHost.run(100);

		text.setText("bob");
		// bob matches Bob's chat, both groups, the missed call and Bob's card, in that order, each
		// checked below against the screen it opens and a text on it.
		AppHost.runUntil("the colleague's chat, groups, call and card", () -> results.getCount() == 5, 10000);
		Class<?>[] screens = { MessagesContentActivity.class, GroupChatActivity.class, ConferenceChatActivity.class,
				HistoryDetailActivity.class, ContactInfoActivity.class };
		String[] shown = { "Lunch?", "Bobcats", "Bobsync", "Bob", "Bob" };
		for (int i = 0; i < 5; i++) {
			results.performItemClick(results.getChildAt(i), i, i);
			AppHost.run(300);
			Activity opened = AppHost.top();
			assertTrue(String.valueOf(opened), screens[i].isInstance(opened));
			assertTrue(AppHost.texts(opened.getWindow().getDecorView()).contains(shown[i]));
			opened.findViewById(R.id.button_back).performClick();
			AppHost.run(100);
		}

		text.setText("13812");
		// The number prefix finds the voice mail and the contact's number, with the voice mail
		// heading first.
		AppHost.runUntil("the voice mail and number found", () -> results.getCount() == 2, 10000);
		assertTrue(AppHost.texts(results).startsWith(search.getString(R.string.search_result_voice_mails) + "\n\u5f20\u4e09\n"));
		results.performItemClick(results.getChildAt(0), 0, 0);
		AppHost.run(300);
		Activity voiceMail = AppHost.top();
		assertTrue(String.valueOf(voiceMail), voiceMail instanceof VoiceMailActivity);
		ListView mails = ((PullToRefreshListView) voiceMail.findViewById(R.id.voice_mail_listview)).getRefreshableView();
		// Two children are awaited while the one mail is read from child 1, so child 0 is not a
		// mail row.
		AppHost.runUntil("the one voice mail", () -> mails.getChildCount() == 2, 10000);
		assertEquals("\u5f20\u4e09", ((TextView) mails.getChildAt(1).findViewById(R.id.voice_name_view)).getText().toString());
	}
}
