/*
 * Covers three places where a contact's number is picked and must reach the caller. The dial-pad
 * search finds Zed and calls his number with the dashes removed. The directory long-press menu
 * calls Bob's mobile. The conference member picker adds a searched phone contact to the new
 * conference grid. Each call is ended so that the screen under it is back on top before the next
 * step.
 */
package com.belbefen.android.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.conference.ConferenceContactSelectorActivity;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickersTest extends HostedTest {

	private final String mAnn = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void pickedNumbersAndMembersReachTheCaller() throws Exception {
		// Zed's number is stored with dashes, and the call must still use digits only.
		AppHost.phoneContact("Zed Alpha", "139-0000-2222");
		AppHost.phoneContact("Amy Beta", "13700001111");
		EasiioHomeFragmentPBXActivity home = AppHost.newCompanyAtHome(mAnn, "Pass1234", mBob + "/Bob");

		// Keys 9, 3, 3 spell "Zed" by the letters on a phone keypad; neither stored number
		// contains 933.
		for (int key : new int[] { R.id.nine, R.id.three, R.id.three }) {
			home.findViewById(key).performClick();
		}
		AppHost.run(500);
		ListView found = (ListView) home.findViewById(R.id.ringout_search_listview);
		AppHost.clickRow(found, "Zed Alpha");
		Dialog numbers = ShadowDialog.getLatestDialog();
		// The number dialog shows the number as stored, dashes included.
		assertTrue(AppHost.texts(numbers.getWindow().getDecorView()).contains("Mobile\n139-0000-2222\n"));
		ViewGroup rows = (ViewGroup) numbers.findViewById(R.id.contact_info_phone_layout);
		// The last row of the phone layout is the one that starts the call.
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		AppHost.runUntil("the call", () -> AppHost.top() instanceof VoipCallStatusActivity, 10000);
		assertEquals("13900002222", ((TextView) AppHost.top().findViewById(R.id.voip_call_number_textview)).getText().toString());
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		AppHost.runUntil("the call ended", () -> AppHost.top() == home, 10000);

		home.findViewById(R.id.home_bottom_button_contacts).performClick();
		AppHost.run(100);
		home.findViewById(R.id.company_contacts_item_layout).performClick();
		AppHost.run(300);
		Activity directory = AppHost.top();
		ListView members = ((PullToRefreshListView) directory.findViewById(R.id.contacts_result_listview)).getRefreshableView();
		AppHost.runUntil("the members", () -> AppHost.texts(members).contains("Bob"), 10000);
		// Bob's row is index 2 or 3, depending on member order.
		int bob = AppHost.texts(members.getChildAt(2)).contains("Bob") ? 2 : 3;
		members.getOnItemLongClickListener().onItemLongClick(members, members.getChildAt(bob), bob, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_call_contact).performClick();
		Dialog phones = ShadowDialog.getLatestDialog();
		AppHost.run(50);
		ListView choices = (ListView) ((ViewGroup) phones.findViewById(R.id.alert_dialog_content)).getChildAt(0);
		// The localized HD-call label is replaced by a fixed text, so the comparison does not
		// depend on the resource's wording.
		assertEquals("HD call\n" + mBob + "\nMobile\n", AppHost.texts(choices).replace(phones.getContext().getString(R.string.hd_call), "HD call"));
		// Index 1 is Bob's number, not the HD-call entry.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		AppHost.runUntil("the call to Bob's mobile", () -> AppHost.top() instanceof VoipCallStatusActivity, 10000);
		assertEquals(mBob, ((TextView) AppHost.top().findViewById(R.id.voip_call_number_textview)).getText().toString());
		AppHost.top().findViewById(R.id.voip_call_button_endcall).performClick();
		AppHost.runUntil("the call ended", () -> AppHost.top() == directory, 10000);
		directory.findViewById(R.id.button_back).performClick();
		AppHost.run(100);

		home.findViewById(R.id.button_home_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.button_popup_conference).performClick();
		AppHost.run(200);
		Activity create = AppHost.top();
		GridView grid = (GridView) create.findViewById(R.id.group_grid_view);
		// The second-to-last grid item opens the member picker.
		grid.performItemClick(grid.getChildAt(grid.getAdapter().getCount() - 2), grid.getAdapter().getCount() - 2, 0);
		AppHost.run(200);
		Activity picker = AppHost.top();
		assertTrue(String.valueOf(picker), picker instanceof ConferenceContactSelectorActivity);
		picker.findViewById(R.id.button_select_local).performClick();
		((EditText) picker.findViewById(R.id.search_edittext)).setText("13900002");
		ListView list = (ListView) picker.findViewById(R.id.contacts_result_listview);
		AppHost.run(500);
		AppHost.clickRow(list, "Zed Alpha");
		picker.findViewById(R.id.button_done).performClick();
		AppHost.run(300);
		assertTrue(AppHost.top() == create);
		// The grid grows to three items once Zed is added.
		assertEquals(3, grid.getAdapter().getCount());
		assertTrue(AppHost.texts(grid).contains("Zed Alpha"));
	}
}
