/*
 * Full group-chat session against the test server, with incoming messages injected through the
 * native SIP message callback. The first test receives and sends text. It downloads Bob's
 * encrypted voice clip and checks the decrypted bytes, then sends an image, a recording and a
 * file. The file send fails while Ann is dropped from the group and is resent after she is added
 * back. Last, Ann leaves the group. The second test checks that the screen closes without a group
 * id and that a second group is shown in the same activity. Two helpers read the server's message
 * list for a group and parse its last entry.
 */
package com.belbefen.android.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadUploadURLS;
import com.belbefen.android.api.downloadupload.DownloadUploadUtils;
import com.belbefen.android.api.downloadupload.UploadFilesUtils;
import com.belbefen.android.conference.ConferenceDAO;
import com.belbefen.android.messages.MessageJSONBean;
import com.belbefen.android.messages.MessageJSONUtils;
import com.belbefen.android.utils.AESUtils;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();
	private final String mBob = AppHost.newPhone();

	@Test
	public void memberMessageOpensTheGroupAndTheReplyReachesTheServer() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		String bob = AppHost.easiioId(mBob);
		// Bob creates the group and Ann is its only other member.
		String uuid = new JSONObject(AppHost.admin("conference?user=" + mBob + "&members=" + mPhone
				+ "&conf_name=Team&is_group_chat=1")).getString("group_uuid");
		Activity chat = AppHost.openGroup(home, bob, uuid, "Team", true, "Hello team");
		assertTrue(String.valueOf(chat), chat instanceof GroupChatActivity);
		ListView messages = (ListView) chat.findViewById(R.id.messages_content_listview);
		AppHost.runUntil("Bob's message", () -> AppHost.texts(messages).contains("Hello team"), 5000);
		AppHost.runUntil("the input bar", () -> chat.findViewById(R.id.bottom_layout).isShown(), 10000);

		((EditText) chat.findViewById(R.id.input_message_edit)).setText("Hi Bob");
		chat.findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the reply on screen", () -> AppHost.texts(messages).contains("Hi Bob"), 5000);
		// The test waits until the server holds exactly one message, Ann's reply.
		AppHost.runUntil("the reply on the server", () -> new JSONObject(AppHost.admin("conference?group_uuid=" + uuid))
				.getJSONArray("messages").length() == 1, 10000);
		JSONArray sent = new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("messages");
		MessageJSONBean reply = MessageJSONUtils.readMessageJSON(sent.getJSONObject(0).getString("message"));
		assertEquals("Hi Bob", reply.msg_content);
		assertEquals(uuid, reply.to_group_uuid);
		// The input box is cleared after a send.
		assertEquals("", ((EditText) chat.findViewById(R.id.input_message_edit)).getText().toString());

		MessageJSONBean lunch = new MessageJSONBean();
		lunch.msg_content = "Lunch at noon";
		lunch.from_user_id = bob;
		lunch.to_group_uuid = uuid;
		lunch.is_group_chat = true;
		// Bob's message is delivered as if it had come in over SIP.
		pjsua_appJNI.remoteMessage(bob, "text/plain", MessageJSONUtils.createMessageJSON(2, lunch));
		AppHost.runUntil("the reload with Bob's new message", () -> AppHost.texts(messages).contains("Lunch at noon"), 5000);

		File clip = new File(chat.getCacheDir(), "clip.amr");
		File sealed = new File(chat.getCacheDir(), "sealed.amr");
		Files.write(clip.toPath(), new byte[] { 5, 6, 7, 8, 9 });
		// The clip is encrypted with Bob's id and the file name, then uploaded to the voice URL
		// for Bob's hashed id, which is where the app is expected to fetch it.
		AESUtils.encryptFile(bob, "bob_clip.amr", clip, sealed);
		UploadFilesUtils.executeUploadHttpPost(DownloadUploadURLS.getMsgVoiceURLS(DownloadUploadUtils.getMD5UserId(bob),
				"bob_clip.amr"), sealed);
		// The same bean is reused as a type 1 message that names the uploaded file.
		lunch.msg_type = 1;
		lunch.file_name = "bob_clip.amr";
		pjsua_appJNI.remoteMessage(bob, "text/plain", MessageJSONUtils.createMessageJSON(3, lunch));
		AppHost.runUntil("Bob's voice message", () -> messages.getChildAt(messages.getChildCount() - 1)
				.findViewById(R.id.from_voice_layout).isShown(), 5000);
		File heard = new File(FileUtils.getBizCardsMsgVoicePath(AppHost.easiioId(mPhone)) + "bob_clip.amr");
		// Robolectric's media player is told that every source lasts 900 with no preparation
		// delay, so playback can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(900, 0));
		messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.from_content_detail_layout).performClick();
		// Tapping the voice message downloads it into Ann's voice folder; the saved file must be
		// the five original bytes, that is, decrypted.
		AppHost.runUntil("the downloaded voice", () -> heard.exists() && heard.length() == 5, 10000);
		assertEquals(Arrays.toString(new byte[] { 5, 6, 7, 8, 9 }), Arrays.toString(Files.readAllBytes(heard.toPath())));

		File photo = new File(chat.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		chat.findViewById(R.id.button_add).performClick();
		chat.findViewById(R.id.button_message_add_image).performClick();
		AppHost.run(50);
		assertEquals(Intent.ACTION_GET_CONTENT, AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1).getAction());
		// The answer to the content picker points at the 40x30 PNG written above; the send dialog
		// then confirms it.
		AppHost.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send).performClick();
		// The image is the second message on the server, with type 2.
		assertEquals(2, sentType(uuid, 2));

		chat.findViewById(R.id.button_voice).performClick();
		View record = chat.findViewById(R.id.button_record);
		Rect r = new Rect();
		record.getGlobalVisibleRect(r);
		// Pressing inside the record button starts a recording. The test then writes four bytes to
		// the path held in mVoicePath, so that releasing 900 later sends a real file.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		Files.write(Paths.get((String) ReflectionHelpers.getField(chat, "mVoicePath")), new byte[] { 1, 2, 3, 4 });
		record.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		// The recording is the third message, with type 1.
		assertEquals(3, sentType(uuid, 1));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Files.write(new File(FileUtils.getSDPath(), "minutes.txt").toPath(), "Minutes".getBytes());
		chat.findViewById(R.id.button_message_add_file).performClick();
		AppHost.run(50);
		Activity files = AppHost.top();
		files.findViewById(R.id.button_select_local_files).performClick();
		ListView local = (ListView) files.findViewById(R.id.message_local_files_listview);
		// Opens the SD-card entry, then the file; each pass lets the list refresh before its rows
		// are searched.
		for (String name : new String[] { files.getString(R.string.file_sd_card), "minutes.txt" }) {
			AppHost.run(50);
			for (int i = 0; i < local.getChildCount(); i++) {
				if (AppHost.texts(local.getChildAt(i)).contains(name)) {
					local.performItemClick(local.getChildAt(i), i, 0);
					break;
				}
			}
		}
		// Ann is dropped from the group on the server, so the file send that follows is expected
		// not to arrive and the count stays at three.
		AppHost.admin("conference?group_uuid=" + uuid + "&drop=" + mPhone);
		files.findViewById(R.id.button_send).performClick();
		AppHost.run(1000);
		assertTrue(AppHost.top() == chat);
		assertEquals(3, new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("messages").length());
		// Ann is added back before the failed file message is resent through its long-press menu.
		AppHost.admin("conference?group_uuid=" + uuid + "&add=" + mPhone);
		messages.setSelection(messages.getCount() - 1);
		AppHost.run(50);
		messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.to_content_detail_layout).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_message_resend).performClick();
		// The resend arrives as the fourth message, with type 3 and a stored name starting with
		// "file_".
		assertEquals(4, sentType(uuid, 3));
		assertTrue(last(uuid).file_name.startsWith("file_"));

		chat.findViewById(R.id.button_group_info).performClick();
		AppHost.run(50);
		Activity info = AppHost.top();
		AppHost.runUntil("the leave button", () -> info.findViewById(R.id.button_leave_group_chat).isShown(), 10000);
		info.findViewById(R.id.button_leave_group_chat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the chat closed", () -> AppHost.top() == home, 10000);
		// After leaving, the audio mode must be back to normal and the server's members must be
		// Bob alone.
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).getMode());
		assertEquals("[\"" + bob + "\"]", new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("members").toString());
	}

	@Test
	public void screenWithoutAGroupClosesAndAnotherGroupReusesTheScreen() throws Exception {
		Activity home = AppHost.newCompanyAtHome(mPhone, "Pass1234", mBob + "/Bob");
		// Launched without a group id, the chat screen closes at once and home stays on top.
		AppHost.launch(new Intent(home, GroupChatActivity.class));
		assertTrue(AppHost.top() == home);
		String bob = AppHost.easiioId(mBob);
		String team = new JSONObject(AppHost.admin("conference?user=" + mBob + "&members=" + mPhone
				+ "&conf_name=Team&is_group_chat=1")).getString("group_uuid");
		String ops = new JSONObject(AppHost.admin("conference?user=" + mBob + "&members=" + mPhone
				+ "&conf_name=Ops&is_group_chat=1")).getString("group_uuid");
		Activity chat = AppHost.openGroup(home, bob, team, "Team", true, "Hello team");
		MessageJSONBean other = new MessageJSONBean();
		other.msg_content = "Hello ops";
		other.from_user_id = bob;
		other.to_group_uuid = ops;
		other.is_group_chat = true;
		pjsua_appJNI.remoteMessage(bob, "text/plain", MessageJSONUtils.createMessageJSON(4, other));
		// The first message for Ops is what creates its local conference row, and the launch below
		// needs that row.
		AppHost.runUntil("the group Ops", () -> ConferenceDAO.getConferenceByGroupUUID(home, ops) != null, 10000);
		// Launching with the Ops id must bring back the very same activity object.
		assertTrue(AppHost.launch(new Intent(home, GroupChatActivity.class)
				.putExtra("com.belbefen.android.EXTRA_CONFERENCE_CHAT_GROUP_ID", ops)) == chat);
		ListView messages = (ListView) chat.findViewById(R.id.messages_content_listview);
		AppHost.runUntil("the second group's message", () -> AppHost.texts(messages).contains("Hello ops"), 5000);
		// After the switch the list has a single header view.
		assertEquals(1, messages.getHeaderViewsCount());
	}

	/** Waits for the server's group message count to grow to this many; returns it and checks the last one's type. */
	private static int sentType(String uuid, int type) throws Exception {
		// The count is checked to be above zero before last() reads index length - 1.
		AppHost.runUntil("a message of type " + type, () -> new JSONObject(AppHost.admin("conference?group_uuid=" + uuid))
				.getJSONArray("messages").length() > 0 && last(uuid).msg_type == type, 15000);
		return new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("messages").length();
	}

	/**
	 * Parses the "message" string of the newest entry in the server's list for the group.
	 */
	private static MessageJSONBean last(String uuid) throws Exception {
		JSONArray sent = new JSONObject(AppHost.admin("conference?group_uuid=" + uuid)).getJSONArray("messages");
		return MessageJSONUtils.readMessageJSON(sent.getJSONObject(sent.length() - 1).getString("message"));
	}
}
