/*
 * Walks the account screen's head image change from both sources: the camera, which depends on
 * external storage, and the gallery, whose pick goes on to a crop step. Activities outside the app
 * are not run; the test reads each intent started from AppHost.OUTSIDE and answers it with
 * receiveResult. After the crop the image is uploaded, and the test waits until the user info
 * holds the value the server stores, then reopens the screen to see the 160-pixel image.
 */
package com.belbefen.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.belbefen.android.AppHost;
import com.belbefen.android.HostedTest;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountHeadImageTest extends HostedTest {

	/**
	 * A fresh number per instance, so the server's user record read at the end belongs to this
	 * test alone.
	 */
	private final String mPhone = AppHost.newPhone();

	@Before
	public void setUp() throws Exception {
		// Each test starts with storage mounted; the camera case below unmounts it for one press.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The device's media scanner, which the platform asks for a content URI of the camera's file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}
		@Override
		public boolean onCreate() {
			return true;
		}
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}
		@Override
		public String getType(Uri uri) {
			return null;
		}
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraOrGalleryPhotoIsCroppedUploadedAndShownAgain() throws Exception {
		EasiioHomeFragmentPBXActivity home = AppHost.newUserAtHome(mPhone, "Pass1234");
		Activity account = AppHost.settingsRow(home, R.id.settings_default_card_view);
		assertTrue(account instanceof AccountSettings2Activity);

		// Registered under the media store authority so the platform's calls to that authority
		// reach MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		account.findViewById(R.id.button_change_head_image).performClick();
		ShadowDialog chooser = shadowOf(ShadowDialog.getLatestDialog());
		// With storage removed, take photo must only show a toast and leave the chooser open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_take_photo).performClick();
		assertEquals(account.getString(R.string.cannot_take_photo_by_storage), ShadowToast.getTextOfLatestToast());
		assertTrue(!chooser.hasBeenDismissed());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_take_photo).performClick();
		AppHost.run(50);
		assertTrue(chooser.hasBeenDismissed());
		// The latest intent the account screen started outside the app.
		Intent camera = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File taken = FileUtils.getBizCardPhotoFile();
		// The app reads the photo from the file it asked the camera to write, so a real JPEG is
		// written there before the result comes back.
		try (FileOutputStream file = new FileOutputStream(taken)) {
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// The camera result carries no data; the app goes on with its own file, which the next
		// intent carries as its data URI.
		shadowOf(account).receiveResult(camera, Activity.RESULT_OK, null);
		AppHost.run(50);
		assertEquals(Uri.fromFile(taken), AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1).getData());

		account.findViewById(R.id.button_change_head_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_photo).performClick();
		AppHost.run(50);
		Intent gallery = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Content reads of the picked URI return this red 640x480 JPEG.
		shadowOf(account.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(account).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		AppHost.run(50);
		Intent crop = AppHost.OUTSIDE.get(AppHost.OUTSIDE.size() - 1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop is asked for 160 pixels wide, and the returned 160x160 bitmap is what the
		// screen later shows.
		assertEquals(160, crop.getIntExtra("outputX", 0));
		shadowOf(account).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createScaledBitmap(photo, 160, 160, false)));
		AppHost.run(50);

		// Confirms the cropped image in the dialog that follows the crop.
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();

		// The upload runs asynchronously, so this polls for up to 20 s until the stored user info
		// has a non-empty head image.
		AppHost.runUntil("the head image on the server and in the user info", () -> {
			String image = UserInfoDAO.getUserInfo(account).user_head_image;
			return image != null && !image.isEmpty();
		}, 20000);
		String stored = new JSONObject(AppHost.admin("user?user=" + mPhone)).getJSONObject("user").getString("headimage");
		// The local value must equal what the server recorded as headimage.
		assertEquals(stored, UserInfoDAO.getUserInfo(account).user_head_image);

		account.findViewById(R.id.button_back).performClick();
		home.findViewById(R.id.settings_default_card_view).performClick();
		AppHost.run(50);
		Activity again = AppHost.top();
		ImageView shown = (ImageView) again.findViewById(R.id.icon_head_image);
		// The reopened screen must show a bitmap 160 wide, the cropped size, once it has loaded.
		AppHost.runUntil("the new head image shown", () -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 160, 10000);
		// The reset password button on this screen opens NewResetPasswordActivity.
		again.findViewById(R.id.button_reset_password).performClick();
		AppHost.run(50);
		assertTrue(AppHost.top() instanceof NewResetPasswordActivity);
	}
}
