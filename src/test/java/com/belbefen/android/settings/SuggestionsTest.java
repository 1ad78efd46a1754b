/*
 * Tests the suggestions screen. The confirm button starts disabled, and a sent suggestion reaches
 * the server with its content and contact. Success shows a toast and clears the content field.
 * Leaving with unsent text asks first: the negative button stays on the screen and the positive
 * one returns home.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	/**
	 * Scans the server's suggestions from last to first and returns the form of the newest one
	 * sent from this user's id, or null if there is none yet, so runUntil can poll it.
	 */
	private JSONObject received() throws Exception {
		JSONArray all = new JSONObject(AppHost.admin("state")).getJSONArray("suggestions");
		String id = AppHost.easiioId(mPhone);
		for (int i = all.length() - 1; i >= 0; i--) {
			if (id.equals(all.getJSONObject(i).getString("from"))) {
				return all.getJSONObject(i).getJSONObject("form");
			}
		}
		return null;
	}

	@Test
	public void suggestionAndContactReachTheServerAndLeavingAsksFirst() throws Exception {
		Activity home = AppHost.newUserAtHome(mPhone, "Pass1234");
		Activity screen = AppHost.settingsRow(home, R.id.settings_suggestions_view);
		assertTrue(screen instanceof SuggestionsActivity);
		// With both fields empty the confirm button is disabled.
		assertFalse(screen.findViewById(R.id.confirm_button).isEnabled());

		EditText content = (EditText) screen.findViewById(R.id.reply_content);
		content.setText("Please add a dark theme");
		((EditText) screen.findViewById(R.id.reply_contacts)).setText("ann@example.com");
		screen.findViewById(R.id.confirm_button).performClick();
		AppHost.runUntil("the suggestion on the server", () -> received() != null, 10000);
		assertEquals("Please add a dark theme", received().getString("content"));
		assertEquals("ann@example.com", received().getString("contact"));
		// The server check comes first; the short run then lets the success toast and the clearing
		// of the field take place.
		AppHost.run(100);
		assertEquals(screen.getString(R.string.submit_suggestion_success), ShadowToast.getTextOfLatestToast());
		assertEquals("", content.getText().toString());

		content.setText("Half a thought");
		screen.findViewById(R.id.button_back).performClick();
		// With unsent text, back opens a dialog; its negative button keeps the same screen on top.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_negative).performClick();
		AppHost.run(50);
		assertSame(screen, AppHost.top());
		screen.findViewById(R.id.button_back).performClick();
		// The positive button leaves the screen and returns to home.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.run(50);
		assertSame(home, AppHost.top());
	}
}
