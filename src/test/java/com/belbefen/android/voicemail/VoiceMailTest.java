/*
 * Runs the voice mail feature against the hosted server. An admin call creates a mail for the
 * signed-in user, and a remote message makes home show its unread dot. The list opened from the
 * home menu names the caller from contacts. The mail is played, sought by touching the seek bar,
 * paused and marked read, then the speaker is turned on. It is then deleted, and the server count
 * must drop to zero. Last, 21 new mails are created, and pulling down then up loads them over two
 * steps.
 */
package com.belbefen.android.voicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.EasiioMediaPlayer;
import com.belbefen.android.utils.FileUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua_appJNI;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailTest extends HostedTest {

	private final String mAnn = AppHost.newPhone();

	@Test
	public void newVoiceMailLightsTheDotIsPlayedSeekedAndDeletedAndTheListPages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mAnn, "Pass1234");
		AppHost.phoneContact("Carl", "13900001111");
		// The admin call stores a short RIFF header as the file and returns its name. That name
		// under the current user's voice mail directory is given a 3000 ms duration in
		// ShadowMediaPlayer, so play and seek have a length to work with.
		String file = new JSONObject(AppHost.admin("voicemail?user=" + mAnn + "&caller=13900001111&duration=3",
				new byte[] { 'R', 'I', 'F', 'F', 0, 0, 0, 0 })).getString("vm_file");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtils.getVoiceMailFilesPath(
				String.valueOf(EasiioProviderHelper.getCurrentUserId(home))) + file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// After the remote message from the caller's number, the home screen must show the unread
		// dot within 10 s.
		assertTrue(pjsua_appJNI.remoteMessage("13900001111", "text/html", AppHost.messageJson("13900001111", 19, "")));
		AppHost.runUntil("the unread dot", () -> home.findViewById(R.id.top_new_voice_mail_imageview).getVisibility() == View.VISIBLE, 10000);

		home.findViewById(R.id.button_home_menu).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.button_popup_voice_mail).performClick();
		AppHost.run(300);
		Activity mails = AppHost.top();
		assertTrue(String.valueOf(mails), mails instanceof VoiceMailActivity);
		ListView rows = ((PullToRefreshListView) mails.findViewById(R.id.voice_mail_listview)).getRefreshableView();
		// One mail gives the list two children, and the mail's row is child 1.
		AppHost.runUntil("the voice mail", () -> rows.getChildCount() == 2, 10000);
		View row = rows.getChildAt(1);
		assertEquals("Carl", ((TextView) row.findViewById(R.id.voice_name_view)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.voice_unread_view).getVisibility());
		row.findViewById(R.id.voice_btn_play).performClick();
		// The pause button appearing is the sign that playback began.
		AppHost.runUntil("the playing", () -> row.findViewById(R.id.voice_btn_pause).getVisibility() == View.VISIBLE, 10000);
		SeekBar bar = (SeekBar) row.findViewById(R.id.voice_seekbar);
		long t = SystemClock.uptimeMillis();
		// x lies two thirds along the track between the paddings. With 3000 ms that seeks to 2000
		// ms, and the following 50 ms run moves playback to about 2050, checked within 100.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		AppHost.run(50);
		assertTrue(EasiioMediaPlayer.getInstance().isPlaying());
		assertEquals(2050, EasiioMediaPlayer.getInstance().getCurrentPosition(), 100);
		// Pausing swaps the buttons back and stops the shared player.
		row.findViewById(R.id.voice_btn_pause).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.voice_btn_play).getVisibility());
		assertTrue(!EasiioMediaPlayer.getInstance().isPlaying());
		// Playing marks the mail read, and the row's unread dot must go.
		AppHost.runUntil("marked read", () -> row.findViewById(R.id.voice_unread_view).getVisibility() == View.GONE, 10000);
		mails.findViewById(R.id.button_speaker).performClick();
		assertTrue(mails.findViewById(R.id.button_speaker).isSelected());
		assertTrue(((AudioManager) mails.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		row.findViewById(R.id.voice_btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		AppHost.runUntil("the voice mail deleted", () -> rows.getChildCount() == 1, 10000);
		// The server's own count confirms the delete reached the server, not just the list.
		assertEquals(0, AppHost.serverUser(mAnn).getInt("voicemails"));

		// Callers 6100 to 6120, each a one-second mail.
		for (int i = 0; i < 21; i++) {
			AppHost.admin("voicemail?user=" + mAnn + "&caller=6" + (100 + i) + "&duration=1");
		}
		PullToRefreshListView pull = (PullToRefreshListView) mails.findViewById(R.id.voice_mail_listview);
		// Pull down refreshes to 21 rows. Selecting position 20 then pulling up loads the next
		// page, which adds one more row for 22.
		AppHost.pull(pull, true);
		AppHost.runUntil("the first page", () -> rows.getCount() == 21, 10000);
		rows.setSelection(20);
		AppHost.run(100);
		AppHost.pull(pull, false);
		AppHost.runUntil("the next page", () -> rows.getCount() == 22, 10000);
	}
}
