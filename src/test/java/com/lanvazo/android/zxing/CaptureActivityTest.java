/*
 * Tests binding a desk phone by QR code. The settings row opens the capture screen, and the test
 * starts its camera by calling the preview surface's callbacks, then feeds synthetic frames
 * through the shadow camera. A blank frame must not bind, while a frame with a QR code must set
 * svp3300_bind to 1 on the server and in the app's user info. Tapping the row again offers
 * unbinding; confirming logs out and back in, after which the server value is 0. bound() reads
 * that server flag through the admin call, and frame() builds the frames.
 */
package com.lanvazo.android.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belbefen.android.AppHost;
import com.belbefen.android.EasiioHomeFragmentPBXActivity;
import com.belbefen.android.HostedTest;
import com.belbefen.android.R;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest extends HostedTest {

	private final String mPhone = AppHost.newPhone();

	private int bound() throws Exception {
		return new JSONObject(AppHost.admin("user?user=" + mPhone)).getJSONObject("user").getInt("svp3300_bind");
	}

	/** A camera preview frame (NV21) of the given size: white, or showing the QR code of the text. */
	private static byte[] frame(Camera.Size size, String text) throws Exception {
		// NV21 is a full-size luma plane followed by half as many bytes of interleaved chroma: for
		// 640x480 that is 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, so the frame has no colour; the luma plane is then set to 235,
		// the top of the video luma range, giving white.
		Arrays.fill(nv21, (byte) 128);
		Arrays.fill(nv21, 0, size.width * size.height, (byte) 235);
		if (text != null) {
			// The code is drawn as a square of the shorter side in the top-left corner, with dark
			// modules set to luma 16, the bottom of the range.
			int side = Math.min(size.width, size.height);
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						nv21[y * size.width + x] = 16;
					}
				}
			}
		}
		return nv21;
	}

	@Test
	public void deskPhoneIsBoundByItsQrCodeAndUnboundFromSettings() throws Exception {
		Activity home = AppHost.newUserAtHome(mPhone, "Pass1234");
		Activity capture = AppHost.settingsRow(home, R.id.settings_bind_hardphone_view);
		assertTrue(capture instanceof CaptureActivity);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// surfaceCreated is called by hand on each registered callback so the activity can open
		// its camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		AppHost.run(50);
		// The activity's private mCamera is read by reflection for the preview size the frames
		// must match.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(size, null));
		AppHost.run(400);
		// After 400 ms a blank frame must have left the server flag at 0.
		assertEquals(0, bound());
		shadowOf(camera).invokePreviewCallback(frame(size, "00:1A:2B:3C:4D:5E"));
		AppHost.runUntil("the desk phone bound on the server", () -> bound() == 1, 10000);
		AppHost.runUntil("the bound phone in the user info", () -> EasiioProviderHelper.hasSVP3300Bind(home), 10000);
		assertTrue(AppHost.top() == home);

		home.findViewById(R.id.settings_bind_hardphone_view).performClick();
		assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(home.getString(R.string.unbind_svp3300_msg)));
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_positive).performClick();
		// Logging out keeps the password, so the login screen logs straight in again.
		AppHost.runUntil("the logout and the automatic login after unbinding", () -> home.isFinishing()
				&& AppHost.top() instanceof EasiioHomeFragmentPBXActivity && AppHost.top() != home, 20000);
		// The unbinding reached the server, which reports 0 again.
		assertEquals(0, bound());
	}
}
