/*
 * Scans a QR code from the camera preview and sends it to the server to bind a desk phone. Frames
 * are pulled one at a time: mRequestFrame asks the camera for a single preview callback, and
 * onPreviewFrame decodes that frame. If no code is found, the next request is scheduled
 * FRAME_INTERVAL later; otherwise binding starts. mBinding blocks frame requests while the server
 * call is pending. A failed bind clears it and resumes scanning, while a success syncs user info
 * and closes the screen. The camera lives from surfaceCreated to surfaceDestroyed.
 */
package com.lanvazo.android.zxing;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbefen.android.R;
import com.belbefen.android.api.IResponseListener;
import com.belbefen.android.api.SettingsAPI;
import com.belbefen.android.api.UserInfoAPI;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Binds a desk phone: decodes the QR code of the phone from the camera preview, binds the code on
 * the server and syncs the user info, so the settings offer unbinding afterwards.
 */
public class CaptureActivity extends EasiioActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private static final String TAG = "[EASIIO]CaptureActivity";

	/**
	 * Delay in milliseconds between a frame that held no code and the next frame request.
	 */
	private static final long FRAME_INTERVAL = 200;

	private final MultiFormatReader mReader = new MultiFormatReader();
	private final Handler mHandler = new Handler();
	private Camera mCamera;
	private TextView mHintView;
	private boolean mBinding = false;

	private final Runnable mRequestFrame = new Runnable() {
		@Override
		public void run() {
			// Checked when the runnable runs, not when it is posted. A request queued before
			// binding began, or after the camera closed, therefore does nothing.
			if (mCamera != null && !mBinding) {
				mCamera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_screen);
		mHintView = (TextView) findViewById(R.id.capture_hint);
		((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Limiting the reader to QR codes keeps each decode from trying other barcode formats.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		mReader.setHints(hints);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending frame request so it cannot fire after the activity is gone.
		mHandler.removeCallbacks(mRequestFrame);
		closeCamera();
		leakCleanUpRootView();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			// Rotates only the on-screen preview; the bytes passed to onPreviewFrame stay in
			// sensor orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mHandler.post(mRequestFrame);
		} catch (Exception e) {
			MarketLog.e(TAG, "Camera failed: " + e.toString());
			// closeCamera also handles a partly opened camera, including the null left when open
			// returns none and the next call throws.
			closeCamera();
			showToast(R.string.capture_camera_failed, Toast.LENGTH_SHORT);
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The byte array carries no dimensions, so the current preview size is read from the
		// camera.
		Camera.Size size = camera.getParameters().getPreviewSize();
		String code = decode(data, size.width, size.height);
		if (code == null) {
			mHandler.postDelayed(mRequestFrame, FRAME_INTERVAL);
		} else {
			bind(code);
		}
	}

	/**
	 * The text of the QR code in an NV21 preview frame, or null when the frame shows none.
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			// The whole frame is used as the crop area, and only the luminance plane at the start
			// of the NV21 data is read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height,
					false);
			return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		} catch (RuntimeException e) {
			MarketLog.e(TAG, "decode failed: " + e.toString());
			return null;
		} finally {
			// Clears the reader's state after every attempt, whether it succeeded or failed, so
			// the next frame starts fresh.
			mReader.reset();
		}
	}

	private void bind(String code) {
		MarketLog.i(TAG, "Scanned desk phone code: " + code);
		mBinding = true;
		mHintView.setText(R.string.capture_binding);
		SettingsAPI.bindSVP3300(this, code, new IResponseListener() {
			@Override
			public void onResponseResult(boolean success, int errorCode, String msg) {
				// The response can arrive after the screen is closing; in that case neither the
				// views nor the scan loop are touched.
				if (isFinishing()) {
					return;
				}
				if (success) {
					UserInfoAPI.syncUserInfo(getApplicationContext());
					showToast(R.string.capture_bind_success, Toast.LENGTH_SHORT);
					finish();
				} else {
					showToast(R.string.capture_bind_failed, Toast.LENGTH_SHORT);
					mHintView.setText(R.string.capture_hint);
					mBinding = false;
					mHandler.postDelayed(mRequestFrame, FRAME_INTERVAL);
				}
			}
		});
	}

	private void closeCamera() {
		if (mCamera != null) {
			try {
				mCamera.setOneShotPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
			} catch (Exception e) {
				MarketLog.e(TAG, "Camera release failed: " + e.toString());
			}
			mCamera = null;
		}
	}
}
