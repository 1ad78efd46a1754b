/*
 * Runs a chat's file features end to end under Robolectric, on top of the shared AppHost setup.
 * First a server document is picked and sent, then downloaded and opened from the file viewer.
 * Then a camera photo is sent, pinch-zoomed, closed with a single tap and saved with a long press.
 * The tap helper finds and clicks a row in an expandable list by its visible text, and pinch
 * builds the two-finger touch events for the zoom. Intents the app sends outside itself are read
 * from AppHost.OUTSIDE, and the newest one is always taken as the latest request.
 */
package com.belbefen.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.utils.FileUtils;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageFilesTest extends HostedTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, because the test reads a downloaded file and writes a photo under
		// external storage paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Searches only the children currently attached to the list, so a row scrolled out of view is
	 * not found. A row that is itself a TextView, such as a group header, is matched directly; any
	 * other row is matched through its file_name_view. If nothing matches, an AssertionError
	 * naming the text is thrown.
	 */
	static void tap(ExpandableListView list, String text) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.file_name_view);
			if (name != null && text.equals(name.getText().toString())) {
				// Child indexes count from the first visible row, so they are shifted to adapter
				// positions: with first visible position 3, child 1 is clicked as position 4.
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				AppHost.run(200);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Builds a two-pointer event with pointer ids 0 and 1, both at y=240 and spread symmetrically
	 * around x=160. For example, spread 20 puts the fingers at x=140 and x=180, which is 40 pixels
	 * apart.
	 */
	static MotionEvent pinch(long t, int action, float spread) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			coords[i].x = 160 + (i == 0 ? -spread : spread);
			coords[i].y = 240;
		}
		// Passes downTime and eventTime both as t, pointerCount 2, precision 1 on both axes, and
		// zero for meta state, buttons, device, edge flags, source and flags.
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void cloudFileIsPickedSentDownloadedOpenedAndImageZooms() throws Exception {
		String bea = AppHost.newPhone(), me = AppHost.newPhone();
		Activity home = AppHost.newCompanyAtHome(me, "Pass1234", bea + "/Bea");
		// Stores a server-side document named plan.txt with the body "The plan" under the current
		// user's server id, so it appears in the user files group of the picker.
		AppHost.admin("document?kind=user&owner=" + AppHost.serverUser(me).getString("id") + "&name=plan.txt",
				"The plan".getBytes());
		MessagesContentActivity chat = ChatTest.openChat(home, AppHost.serverUser(bea).getString("id"));

		chat.findViewById(R.id.button_add).performClick();
		chat.findViewById(R.id.button_message_add_file).performClick();
		AppHost.run(300);
		Activity selector = AppHost.top();
		ExpandableListView files = ((PullToRefreshExpandableListView) selector.findViewById(R.id.message_files_listview))
				.getRefreshableView();
		// The picker's adapter is set only once the server's file list arrives, so the test waits
		// up to 5 seconds before touching any rows.
		AppHost.runUntil("the server's files", () -> files.getExpandableListAdapter() != null, 5000);
		AppHost.run(100);
		// The user files group must be expanded first, because the file row becomes a child only
		// after that.
		tap(files, selector.getString(R.string.user_files));
		tap(files, "plan.txt");
		Button send = (Button) selector.findViewById(R.id.button_send);
		// The send button's label carries the number of selected files, here "1".
		assertEquals(selector.getString(R.string.send_files, "1"), send.getText().toString());
		send.performClick();
		// Waits until Bea's inbox holds a first entry whose text carries a file size and a server
		// URL ending in plan.txt.
		AppHost.runUntil("the shared file sent", () -> ChatTest.inbox(bea).matches("0:E-FILE-SIZE:.* E-FILE-PATH:http://pbx.example/web/docs/\\d+/plan.txt;"), 10000);

		View bubble = ChatTest.bubble(chat, 0);
		assertEquals("plan.txt", ((TextView) bubble.findViewById(R.id.to_file_name_view)).getText().toString());
		bubble.findViewById(R.id.to_content_detail_layout).performClick();
		AppHost.run(300);
		Activity viewer = AppHost.top();
		assertTrue(viewer instanceof MessageFileViewActivity);
		Button download = (Button) viewer.findViewById(R.id.button_download_file);
		download.performClick();
		// The download counts as finished once the same button's label changes to the open-file
		// text.
		AppHost.runUntil("the download", () -> viewer.getString(R.string.open_file).equals(download.getText().toString()), 10000);
		File saved = new File(FileUtils.DOWNLOAD_PATH, "plan.txt");
		assertEquals("The plan", new String(Files.readAllBytes(saved.toPath())));
		// A second click on the now relabelled button opens the saved file through an ACTION_VIEW
		// intent on its path, which is read as the newest entry in OUTSIDE.
		download.performClick();
		AppHost.run(100);
		Intent open = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(saved.getPath(), open.getData().getPath());
		viewer.findViewById(R.id.button_back).performClick();
		AppHost.run(300);

		chat.findViewById(R.id.button_add).performClick();
		chat.findViewById(R.id.button_message_add_take_photo).performClick();
		AppHost.run(100);
		// Writes a 40x30 JPEG at the path the photo is read from, before the capture result is
		// delivered.
		try (FileOutputStream photo = new FileOutputStream(FileUtils.getBizCardPhotoFilePath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		}
		// Answers the newest outside intent, the capture request, with RESULT_OK and no data, so
		// the chat goes on to the send dialog.
		shadowOf(chat).receiveResult(AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1), Activity.RESULT_OK, null);
		AppHost.run(300);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_send).performClick();
		AppHost.runUntil("the image sent", () -> ChatTest.inbox(bea).endsWith("2:;"), 10000);
		AppHost.run(300);
		ChatTest.bubble(chat, 1).findViewById(R.id.to_content_detail_layout).performClick();
		AppHost.run(500);
		Activity image = AppHost.top();
		assertTrue(image instanceof MessageImageViewActivity);
		ImageView picture = (ImageView) image.findViewById(R.id.message_image_view);
		assertNotNull(picture.getDrawable());
		float[] before = new float[9], after = new float[9];
		// Copies the matrix, because getImageMatrix returns the view's own matrix, which the zoom
		// changes in place.
		new Matrix(picture.getImageMatrix()).getValues(before);
		long t = SystemClock.uptimeMillis();
		// The first finger goes down at x=140, which matches pointer 0 of a pinch with spread 20.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 240, 0));
		// Pointer index 1 is shifted into the action bits so the event reads as the second finger
		// going down.
		picture.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20));
		// Each move widens the spread by 20, from 40 up to 120, so the gap between the fingers
		// grows from 80 to 240 over 100 ms.
		for (int i = 1; i <= 5; i++) {
			picture.dispatchTouchEvent(pinch(t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 20));
		}
		picture.getImageMatrix().getValues(after);
		assertTrue("zoomed in", after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
		t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a single tap. After 600 ms of
		// running, the image activity must have closed and returned to the chat.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 240, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 240, 0));
		AppHost.run(600);
		assertTrue("a single tap closes it", AppHost.top() == chat);

		// A long press on the image bubble opens a dialog whose download button saves the
		// attachment. The saved name is then looked up from the latest stored message with Bea.
		ChatTest.bubble(chat, 1).findViewById(R.id.to_content_detail_layout).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_message_download).performClick();
		String name = MessagesUtils.getMessageByOppositeUserId(home, Long.parseLong(AppHost.serverUser(me).getString("id")),
				AppHost.serverUser(bea).getString("id")).attach_name;
		assertTrue("saved to the download folder", new File(FileUtils.DOWNLOAD_PATH, name).exists());
	}
}
