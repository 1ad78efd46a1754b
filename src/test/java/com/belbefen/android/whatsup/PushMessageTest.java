/*
 * Tests push notices from 8000. push() sends a type-17 message carrying a push type, a Base64
 * title, text or a URL, a Base64 sender name and a logo. The test opens the resulting thread,
 * which must be read-only and list the pushes, then each push's detail screen, showing either text
 * or a web page. row() and contains() search the visible rows for a text view whose trimmed text
 * equals the given text, and tapRow() waits for such a row, clicks it and returns whatever
 * activity is then on top; ConversationListTest also uses row().
 */
package com.belbefen.android.whatsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.messages.MessagesContentActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends HostedTest {

	static void push(String pushType, String title, String text, String url) throws Exception {
		// Title and sender name are sent Base64 in UTF-8 without line breaks; the asserts on
		// "Company news" and "Acme News" check that the app shows them decoded.
		String b64 = Base64.encodeToString(title.getBytes("UTF-8"), Base64.NO_WRAP);
		String name = Base64.encodeToString("Acme News".getBytes("UTF-8"), Base64.NO_WRAP);
		assertTrue(pjsua_appJNI.remoteMessage("8000", "text/html", AppHost.messageJson("8000", 17, text,
				"push_type", pushType, "push_title", b64, "push_url", url, "displayname", name,
				"head_image", "http://pbx.example/web/news-logo.png")));
	}

	static Activity tapRow(ListView list, String text) throws Exception {
		AppHost.runUntil("a row showing " + text, () -> row(list, text) >= 0, 5000);
		int i = row(list, text);
		// Lists with an item listener get an item click at the adapter position, the visible index
		// plus the first visible position; otherwise the row view's own click is used.
		if (list.getOnItemClickListener() != null) {
			list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
		} else {
			list.getChildAt(i).performClick();
		}
		AppHost.run(300);
		// After 300 ms the top activity is returned, which is still the same one if the tap opened
		// nothing.
		return AppHost.top();
	}

	static int row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (contains(list.getChildAt(i), text)) {
				// The first match wins, so of two rows with the same text the upper one is used.
				return i;
			}
		}
		return -1;
	}

	static boolean contains(View row, String text) {
		if (row instanceof TextView) {
			// Exact match after trimming: "Web news" does not match a view reading "Web news
			// today".
			return ((TextView) row).getText().toString().trim().equals(text);
		}
		if (row instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) {
				if (contains(((android.view.ViewGroup) row).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void pushThreadListsItsMessagesAndShowsTextOrPage() throws Exception {
		Activity home = AppHost.newUserAtHome(AppHost.newPhone(), "Pass1234");
		push("1", "Company news", "<b>Big</b> news", "");
		// The thread row is found below by "Web news", the title of the second push.
		AppHost.run(1500);
		push("0", "Web news", "", "http://pbx.example/web/news.html");
		home.findViewById(R.id.home_bottom_button_whatsup).performClick();
		AppHost.run(300);
		ListView threads = ((PullToRefreshListView) home.findViewById(R.id.whatsup_listview)).getRefreshableView();

		MessagesContentActivity thread = (MessagesContentActivity) tapRow(threads, "Web news");
		assertEquals("Acme News", ((TextView) thread.findViewById(R.id.title_view)).getText().toString());
		assertEquals("read only", View.GONE, thread.findViewById(R.id.bottom_layout).getVisibility());
		ListView pushes = (ListView) thread.findViewById(R.id.messages_content_listview);
		assertEquals(3, pushes.getAdapter().getCount());

		Activity detail = tapRow(pushes, "Company news");
		assertTrue(detail instanceof WhatsUpPushActivity);
		assertEquals("Company news", ((TextView) detail.findViewById(R.id.push_content_title_view)).getText().toString());
		// The HTML text "<b>Big</b> news" must show as plain "Big news", and with no URL the web
		// view stays hidden.
		assertEquals("Big news", ((TextView) detail.findViewById(R.id.push_content_view)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.push_webview).getVisibility());
		detail.findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		detail = tapRow(pushes, "Web news");
		WebView page = (WebView) detail.findViewById(R.id.push_webview);
		assertEquals(View.VISIBLE, page.getVisibility());
		// A push with a URL and empty text shows its page in the web view instead.
		assertEquals("http://pbx.example/web/news.html", shadowOf(page).getLastLoadedUrl());

		// A new intent naming an opposite user id, delivered to the same thread activity, must
		// show the input area that is hidden for the push thread.
		new Instrumentation().callActivityOnNewIntent(thread, new Intent(home, MessagesContentActivity.class)
				.putExtra("com.belbefen.android.extra.EXTRA_MESSAGE_OPPOSITE_USER_ID", "7301"));
		assertEquals("a chat to write in", View.VISIBLE, thread.findViewById(R.id.bottom_layout).getVisibility());
	}
}
