/*
 * Drives one conference chat page through a server admin endpoint and the simulated pjsua layer,
 * covering a join notice, copying, a refused send and its resend, an image send and download, a
 * file send and a delete. Most steps first change this phone's membership through AppHost.admin,
 * then act in the UI, then poll with runUntil. The steps must run in this order, because the
 * server's message count grows from 0 to 3 and later steps read messages by those indexes. All
 * three long-press helpers end in press, which picks the outgoing or incoming bubble and taps an
 * option in the dialog that opens.
 */
package com.belbefen.android.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConferenceChatPageTest extends HostedTest {

	/**
	 * A fresh number for this phone and another for Bob, made per test instance.
	 */
	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void chatPageSendsCopiesResendsDownloadsDeletesAndShowsNotices() throws Exception {
		// Bob is added to the company as "number/Name", and this phone is logged in and left on
		// the home screen.
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		String bob = AppHost.easiioId(mBob);
		// Bob owns the conference and this phone is its only member; the reply's group_uuid is
		// used for every later server query.
		String uuid = new JSONObject(AppHost.admin("conference?user=" + mBob + "&members=" + mPhone
				+ "&conf_name=Sales")).getString("group_uuid");
		// "Welcome" is the text that is later looked for in the chat list as Bob's message.
		Activity conf = AppHost.openGroup(home, bob, uuid, "Sales", false, "Welcome");

		// A notice of msg_type 11 whose content names Bob and the add-member action is delivered
		// as an incoming message from "conference".
		MessageJSONBean notice = new MessageJSONBean();
		notice.msg_type = 11;
		notice.to_group_uuid = uuid;
		notice.msg_content = "{\"member\":\"" + bob + "\",\"action\":\"add-member\"}";
		pjsua_appJNI.remoteMessage("conference", "text/plain", MessageJSONUtils.createMessageJSON(5, notice));
		// The visibility check is made on the parent of the notify text view, because the parent
		// is the strip that is shown or hidden.
		View strip = (View) conf.findViewById(R.id.popup_notify_text_view).getParent();
		AppHost.runUntil("the join notice", () -> strip.isShown() && AppHost.texts(strip).contains("Bob"), 5000);
		assertTrue(AppHost.texts(strip).contains(conf.getString(R.string.join_meeting)));

		// Switches to the message page; the short run lets the list lay out its rows.
		conf.findViewById(R.id.button_conference_message).performClick();
		AppHost.run(50);
		ListView chats = (ListView) conf.findViewById(R.id.messages_content_listview);
		AppHost.runUntil("Bob's message", () -> AppHost.texts(chats).contains("Welcome"), 5000);
		longClick(chats, "Welcome", R.id.button_message_copy);
		assertEquals("Welcome", ((ClipboardManager) conf.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// With this phone dropped from the group, the send is refused, so the row still appears
		// locally but the server stores nothing.
		AppHost.admin("conference?group_uuid=" + uuid + "&drop=" + mPhone);
		EditText input = (EditText) conf.findViewById(R.id.input_message_edit);
		input.setText("Numbers attached");
		conf.findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the refused message", () -> AppHost.texts(chats).contains("Numbers attached"), 5000);
		// The extra second gives a late upload time to show up before the count of 0 is asserted.
		AppHost.run(1000);
		assertEquals(0, messages(uuid).length());
		// After rejoining, the resend stores exactly one message, and its content must match the
		// typed text.
		AppHost.admin("conference?group_uuid=" + uuid + "&add=" + mPhone);
		longClick(chats, "Numbers attached", R.id.button_message_resend);
		AppHost.runUntil("the resent message", () -> messages(uuid).length() == 1, 10000);
		assertEquals("Numbers attached", MessageJSONUtils.readMessageJSON(messages(uuid).getJSONObject(0)
				.getString("message")).msg_content);

		// A blank 30 by 20 PNG in the cache directory serves as the picked photo.
		File photo = new File(conf.getCacheDir(), "chart.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Dropped again, the image send fails and the server count stays at 1.
		AppHost.admin("conference?group_uuid=" + uuid + "&drop=" + mPhone);
		conf.findViewById(R.id.button_add).performClick();
		conf.findViewById(R.id.button_message_add_image).performClick();
		AppHost.run(50);
		// Answers the picker that the add-image button started, handing it the photo's file URI.
		AppHost.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The preview dialog has its own send button.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send).performClick();
		AppHost.run(1000);
		assertEquals(1, messages(uuid).length());
		AppHost.admin("conference?group_uuid=" + uuid + "&add=" + mPhone);
		// The image is the newest row, so it is resent from the bottom of the list; the test
		// expects it to be stored with msg_type 2.
		longClickLast(chats, R.id.button_message_resend);
		AppHost.runUntil("the image on the server", () -> messages(uuid).length() == 2, 15000);
		assertEquals(2, MessageJSONUtils.readMessageJSON(messages(uuid).getJSONObject(1).getString("message")).msg_type);
		String image = MessageJSONUtils.readMessageJSON(messages(uuid).getJSONObject(1).getString("message")).file_name;
		// The download directory is created first, so that the download can write the server's
		// file_name into it and show a toast naming the file.
		new File(FileUtils.DOWNLOAD_PATH).mkdirs();
		AppHost.run(500);
		longClickLast(chats, R.id.button_message_download);
		assertTrue(new File(FileUtils.DOWNLOAD_PATH, image).exists());
		assertTrue(ShadowToast.getTextOfLatestToast().contains(image));

		// External storage is marked mounted so that getSDPath gives a usable folder for plan.txt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.write(new File(FileUtils.getSDPath(), "plan.txt").toPath(), "Plan".getBytes());
		conf.findViewById(R.id.button_message_add_file).performClick();
		AppHost.run(50);
		// The file picker opens as a new activity; the SD card row opens the folder, and then
		// plan.txt is picked.
		Activity files = AppHost.top();
		files.findViewById(R.id.button_select_local_files).performClick();
		ListView local = (ListView) files.findViewById(R.id.message_local_files_listview);
		AppHost.clickRow(local, files.getString(R.string.file_sd_card));
		AppHost.clickRow(local, "plan.txt");
		files.findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the file on the server", () -> messages(uuid).length() == 3, 15000);
		assertEquals(3, MessageJSONUtils.readMessageJSON(messages(uuid).getJSONObject(2).getString("message")).msg_type);

		// setSelection(0) runs on every poll, scrolling back until the first row is laid out,
		// because longClick searches only visible children.
		AppHost.runUntil("the first message scrolled to", () -> {
			chats.setSelection(0);
			return AppHost.texts(chats).contains("Welcome");
		}, 5000);
		longClick(chats, "Welcome", R.id.button_message_delete);
		AppHost.runUntil("the deleted message gone", () -> !AppHost.texts(chats).contains("Welcome"), 5000);
	}

	/**
	 * Reads the server's stored messages for the group, indexed in the order the tests expect: 0,
	 * 1, 2.
	 */
	private static JSONArray messages(String uuid) throws Exception {
		return new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("messages");
	}

	/** Long-presses the message holding this text and taps the option in the dialog that opens. */
	private static void longClick(ListView chats, String text, int option) throws Exception {
		// Only children on screen are searched, so a row scrolled out of view causes the
		// AssertionError even if it exists.
		for (int i = 0; i < chats.getChildCount(); i++) {
			View row = chats.getChildAt(i);
			if (AppHost.texts(row).contains(text)) {
				press(row, option);
				return;
			}
		}
		throw new AssertionError("no message " + text);
	}

	/**
	 * Scrolls to the last adapter position and lets layout run, so the last visible child is the
	 * newest message.
	 */
	private static void longClickLast(ListView chats, int option) throws Exception {
		chats.setSelection(chats.getCount() - 1);
		AppHost.run(50);
		press(chats.getChildAt(chats.getChildCount() - 1), option);
	}

	/**
	 * An outgoing row shows to_content_detail_layout; when it is hidden, the row is incoming and
	 * the from layout is long-pressed instead.
	 */
	private static void press(View row, int option) throws Exception {
		View to = row.findViewById(R.id.to_content_detail_layout);
		(to.isShown() ? to : row.findViewById(R.id.from_content_detail_layout)).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(option).performClick();
		AppHost.run(100);
	}
}
