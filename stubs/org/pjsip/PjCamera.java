/*
 * Stand-in for the camera helper of the native video engine (PjCamera of the pjsip Android
 * video support), with the three statics the call screen uses. It keeps what it is given; there
 * is no camera capture here.
 */
package org.pjsip;

import android.view.SurfaceView;

public class PjCamera {
	private static int sScreenOrientation = 0;
	private static int sScreenRotation = 0;
	private static SurfaceView sLocalSurfaceView = null;

	public static synchronized void setScreenOrientation(int orientation) {
		sScreenOrientation = orientation;
	}

	public static synchronized void setScreenRotation(int rotation) {
		sScreenRotation = rotation;
	}

	public static synchronized void setLocalSurfaceView(SurfaceView surfaceView) {
		sLocalSurfaceView = surfaceView;
	}
}
