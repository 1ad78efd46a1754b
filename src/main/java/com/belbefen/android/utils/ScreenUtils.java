package com.belbefen.android.utils;

import android.view.OrientationEventListener;

/**
 * Device rotation angles of an OrientationEventListener, quantised for video calls.
 */
public class ScreenUtils {

	/**
	 * The angle to the nearest of 0, 90, 180 and 270 degrees; unknown (flat) gives 0.
	 */
	public static int getFormatReceivedOrientation(int rotationDeg) {
		if (rotationDeg == OrientationEventListener.ORIENTATION_UNKNOWN) {
			return 0;
		}
		return ((rotationDeg + 45) / 90 % 4) * 90;
	}

	/**
	 * 0 for portrait (near 0 or 180 degrees), 1 for landscape (near 90 or 270).
	 */
	public static int getScreenOrientation(int rotationDeg) {
		int quantised = getFormatReceivedOrientation(rotationDeg);
		return (quantised == 90 || quantised == 270) ? 1 : 0;
	}
}
