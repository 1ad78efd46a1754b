/*
 * Sends each kind of attachment from a colleague chat (a voice recording, a camera photo and a
 * local file) and checks that the server receives them in order. The voice and file uploads are
 * fetched back through DownloadFilesUtils and compared with what was sent. setUp mounts external
 * storage, creates a Download folder and gives every media source a 3000 ms duration. The test
 * then plays the voice bubble and opens the file bubble in its viewer, downloading it to confirm
 * the saved copy holds the original text.
 */
package com.belbefen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.api.downloadupload.DownloadFilesUtils;
import com.belbefen.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentTest extends HostedTest {

	@Before
	public void setUp() throws Exception {
		// Storage is marked mounted and the Download folder created before any step touches paths
		// under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		// Every media source reports 3000 ms, which is where the voice bubble's "00:03" comes
		// from.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The file as the receiving phone fetches and decrypts it from the server (0 image, 2 voice, 3 file). */
	static byte[] received(Activity app, String senderId, String name, int kind) throws Exception {
		// The id 1 passed here is also the suffix of the folder read below; the assert fails if
		// the download reports failure.
		assertTrue(DownloadFilesUtils.downloadMsgFile(app, 1, senderId, name, kind));
		// Kinds other than 0 and 2 fall through to the file folder, so 3 and any unknown kind are
		// read there.
		String folder = kind == 0 ? FileUtils.getBizCardsMsgImagePath("1")
				: kind == 2 ? FileUtils.getBizCardsMsgVoicePath("1") : FileUtils.getBizCardsMsgFilePath("1");
		return Files.readAllBytes(new File(folder + name).toPath());
	}

	@Test
	public void voiceImageAndFileAreEncryptedUploadedAndSent() throws Exception {
		String bea = AppHost.newPhone(), me = AppHost.newPhone();
		Activity home = AppHost.newCompanyAtHome(me, "Pass1234", bea + "/Bea");
		String myId = AppHost.serverUser(me).getString("id");
		MessagesContentActivity chat = ChatTest.openChat(home, AppHost.serverUser(bea).getString("id"));

		chat.findViewById(R.id.button_voice).performClick();
		View record = chat.findViewById(R.id.button_record);
		Rect r = new Rect();
		record.getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		// A down event at the centre of the record button starts recording; the recorder is then
		// read from the activity's mMediaRecorder field to find its output path.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		MediaRecorder recorder = ReflectionHelpers.getField(chat, "mMediaRecorder");
		File voice = new File(shadowOf(recorder).getOutputPath());
		// These bytes are written to the recorder's output path before the button is released, and
		// the same bytes must come back from received with kind 2.
		byte[] audio = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' };
		Files.write(voice.toPath(), audio);
		// The up event is stamped 2000 ms after the down event.
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
		// The inbox reads "1:;" after the voice message: msg_type 1 with empty decoded content.
		AppHost.runUntil("the voice message sent", () -> ChatTest.inbox(bea).equals("1:;"), 10000);
		assertTrue(Arrays.equals(audio, received(home, myId, voice.getName(), 2)));

		chat.findViewById(R.id.button_add).performClick();
		chat.findViewById(R.id.button_message_add_take_photo).performClick();
		AppHost.run(100);
		// The most recent intent sent outside the app is the camera request; a 40x30 JPEG is
		// written at the photo path before RESULT_OK is delivered against that intent.
		Intent camera = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		try (FileOutputStream photo = new FileOutputStream(FileUtils.getBizCardPhotoFilePath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		AppHost.run(300);
		// The photo result opens a dialog whose send button sends the image, appending "2:;" to
		// the inbox.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the image message sent", () -> ChatTest.inbox(bea).equals("1:;2:;"), 10000);

		// The document is written under the public external storage root, where the local file
		// list looks for it.
		File doc = new File(Environment.getExternalStoragePublicDirectory(""), "report.pdf");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), "quarterly figures".getBytes());
		chat.findViewById(R.id.button_add).performClick();
		chat.findViewById(R.id.button_message_add_file).performClick();
		AppHost.run(500);
		Activity selector = AppHost.top();
		selector.findViewById(R.id.button_select_local_files).performClick();
		ListView files = (ListView) selector.findViewById(R.id.message_local_files_listview);
		// Row 0 is clicked and the list left to update before the rows are searched by file name
		// for report.pdf.
		files.performItemClick(files.getChildAt(0), 0, 0);
		AppHost.run(100);
		for (int i = 0; i < files.getChildCount(); i++) {
			if ("report.pdf".equals(((TextView) files.getChildAt(i).findViewById(R.id.file_name_view)).getText().toString())) {
				files.performItemClick(files.getChildAt(i), i, 0);
			}
		}
		selector.findViewById(R.id.button_send).performClick();
		// Only the prefix is checked, since the file message's content part is not compared here.
		AppHost.runUntil("the file message sent", () -> ChatTest.inbox(bea).startsWith("1:;2:;3:"), 10000);
		// The latest stored message with Bea gives the attachment name used to fetch the file
		// back; type 3 matches the kind passed to received.
		MessageBean sent = MessagesUtils.getMessageByOppositeUserId(home, Long.parseLong(myId), AppHost.serverUser(bea).getString("id"));
		assertEquals(3, sent.message_type);
		assertEquals("quarterly figures", new String(received(home, myId, sent.attach_name, 3)));

		ListView list = (ListView) chat.findViewById(R.id.messages_content_listview);
		// Four rows for three attachments, so the list holds one row more than the messages.
		AppHost.runUntil("three sent attachments", () -> list.getAdapter().getCount() == 4, 5000);
		ChatTest.bubble(chat, 0).findViewById(R.id.to_content_detail_layout).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.voice_play_mode_layout).getVisibility());
		assertEquals("00:03", ((TextView) ChatTest.bubble(chat, 0).findViewById(R.id.to_duration_view)).getText().toString());

		// Bubble 2 is the file; its viewer downloads to FileUtils.DOWNLOAD_PATH, and the wait
		// needs 17 bytes, the length of "quarterly figures".
		ChatTest.bubble(chat, 2).findViewById(R.id.to_content_detail_layout).performClick();
		AppHost.run(300);
		Activity viewer = AppHost.top();
		assertTrue(viewer instanceof MessageFileViewActivity);
		viewer.findViewById(R.id.button_download_file).performClick();
		File saved = new File(FileUtils.DOWNLOAD_PATH, "report.pdf");
		AppHost.runUntil("the decrypted download", () -> saved.exists() && saved.length() == 17, 10000);
		assertEquals("quarterly figures", new String(Files.readAllBytes(saved.toPath())));
	}
}
