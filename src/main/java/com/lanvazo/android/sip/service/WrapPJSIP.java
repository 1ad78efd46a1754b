/*
 * Starts a notification thread as soon as an instance is built. Otherwise each instance method
 * maps one to one onto a static PJSIP call and returns its result unchanged. The thread binds to
 * the ServicePJSIP instance that is current at construction, and loops while that instance is
 * still current and still has a handler. On each pass it polls getnotify, pads the result to nine
 * strings and passes them to notifyStart on the thread itself.
 */
package com.lanvazo.android.sip.service;

import android.view.Surface;

import com.lanvazo.android.logging.MarketLog;

/**
 * The service's instance layer over PJSIP for calls, messages, tones and video. It also runs the
 * thread that takes the engine's notifications from PJSIP.getnotify() (arrays of up to nine
 * strings: the function name and its parameters) and hands them to the service's notifyStart.
 * The thread ends when its service is destroyed or replaced.
 */
public class WrapPJSIP {
	private static final String TAG = "[EASIIO]WrapPJSIP";

	private static final long IDLE_POLL_INTERVAL = 100;
	private static final long ENGINE_NOT_LOADED_INTERVAL = 1000;

	private final ServicePJSIP mOwner;

	public WrapPJSIP() {
		// Captured once: if no service exists yet, isOwnerAlive is false and the thread ends at
		// once.
		mOwner = ServicePJSIP.getInstance();
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				pumpNotifications();
			}
		}, "PJSIPNotify");
		// As a daemon, the thread does not keep the VM from exiting.
		pump.setDaemon(true);
		pump.start();
	}

	private boolean isOwnerAlive() {
		return mOwner != null && ServicePJSIP.getInstance() == mOwner && mOwner.getHandler() != null;
	}

	private void pumpNotifications() {
		while (isOwnerAlive()) {
			Object notify;
			try {
				notify = PJSIP.getnotify();
			} catch (UnsatisfiedLinkError e) {
				// The native library is not loaded yet, so the thread waits a second and polls
				// again instead of ending.
				sleep(ENGINE_NOT_LOADED_INTERVAL);
				continue;
			} catch (Throwable t) {
				MarketLog.e(TAG, "getnotify failed: " + t.toString());
				sleep(ENGINE_NOT_LOADED_INTERVAL);
				continue;
			}
			// Anything other than a string array, null included, means no notification is waiting;
			// the next poll comes 100 ms later.
			if (!(notify instanceof String[])) {
				sleep(IDLE_POLL_INTERVAL);
				continue;
			}
			String[] p = new String[9];
			String[] n = (String[]) notify;
			// Copies at most nine entries: {"f","3"} leaves p[2] to p[8] null, and a twelve-entry
			// array loses its last three.
			System.arraycopy(n, 0, p, 0, Math.min(n.length, p.length));
			try {
				// This runs on the pump thread, not the service's handler; catching here keeps one
				// failing notification from ending the loop.
				mOwner.notifyStart(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8]);
			} catch (Throwable t) {
				MarketLog.e(TAG, "notifyStart failed: " + t.toString());
			}
		}
		MarketLog.i(TAG, "notification thread ends");
	}

	private static void sleep(long ms) {
		try {
			// An interrupt only cuts the wait short; the loop ends only through isOwnerAlive.
			Thread.sleep(ms);
		} catch (InterruptedException ignored) {
		}
	}

	public int PJSIP_make_call(String callNumber, String fromNumber, String domain, int hasVideo) {
		return PJSIP.makecall(callNumber, fromNumber, domain, hasVideo);
	}

	public int PJSIP_make_call_with_header(String callNumber, String fromNumber, String domain, int hasVideo,
			String headerName, String headerValue) {
		return PJSIP.makecallwithheader(callNumber, fromNumber, domain, hasVideo, headerName, headerValue);
	}

	public int PJSIP_answer_call(int callId, int code, int hasVideo) {
		// code is the SIP status sent in the answer; PJSIP_reject_call uses this same call with
		// 603.
		return PJSIP.answercall(callId, code, hasVideo);
	}

	/**
	 * Declines a ringing incoming call with 603 Decline.
	 */
	public int PJSIP_reject_call(int callId) {
		return PJSIP.answercall(callId, 603, 0);
	}

	public int PJSIP_hang_call(int callId) {
		return PJSIP.hangcall(callId);
	}

	public int PJSIP_hang_call_with_head(int callId, int hasVideo, String headerName, String headerValue) {
		// Like PJSIP_hang_call, but it also passes hasVideo and a custom header name and value to
		// the engine.
		return PJSIP.hangcallwithheader(callId, hasVideo, headerName, headerValue);
	}

	public int PJSIP_hold(int callId) {
		return PJSIP.hold(callId);
	}

	public int PJSIP_unhold(int callId) {
		return PJSIP.unhold(callId);
	}

	public int PJSIP_transfer_call(int callId, String callNumber, String domain) {
		return PJSIP.transferCall(callId, callNumber, domain);
	}

	public int PJSIP_dial_dtmf(int callId, String digits) {
		return PJSIP.dialdtmf(callId, digits);
	}

	public int PJSIP_adjust_mic_level(int level) {
		return PJSIP.adjustmiclevel(level);
	}

	public int PJSIP_adjust_speaker_level(int level) {
		return PJSIP.adjustspeakerlevel(level);
	}

	public int PJSIP_send_message(String destUrl, String fromNumber, String mimeType, String content) {
		return PJSIP.sendmessage(destUrl, fromNumber, mimeType, content);
	}

	/**
	 * The engine's tone player gives the ring-back of an outgoing call.
	 */
	public void PJSIP_pjsip_ring_start() {
		PJSIP.reinittoneplayer();
	}

	public void PJSIP_pjsip_ring_stop() {
		// Destroying the tone player ends the ring-back; PJSIP_pjsip_ring_start builds it again.
		PJSIP.destroytoneplayer();
	}

	public int PJSIP_switch_camera(int callId, int index) {
		return PJSIP.switchCamera(callId, index);
	}

	public void PJSIP_set_incoming_video_renderer(Surface surface) {
		PJSIP.setIncomingVideoRenderer(surface);
	}

	public void PJSIP_rotate_video_window(int degree) {
		PJSIP.rotateVideoWindow(degree);
	}

	public void PJSIP_position_video_window(int x, int y) {
		PJSIP.positionVideoWindow(x, y);
	}

	public void PJSIP_stop_send_video(int callId) {
		PJSIP.stopSendVideo(callId);
	}

	public void PJSIP_start_send_video(int callId) {
		PJSIP.startSendVideo(callId);
	}

	public void PJSIP_video_support_p2p(int flag) {
		PJSIP.videoSupportP2P(flag);
	}

	public void PJSIP_set_open_gl_rotation(float degree) {
		PJSIP.setOpenGlRotation(degree);
	}

	public void PJSIP_set_open_gl_translation(float x, float y, float z) {
		PJSIP.setOpenGlTranslation(x, y, z);
	}

	public void PJSIP_set_camera_rotation(int degree) {
		PJSIP.setCameraRotation(degree);
	}

	public void PJSIP_start_share_desktop() {
		PJSIP.startDesktopShare();
	}

	public void PJSIP_stop_share_desktop() {
		PJSIP.stopDesktopShare();
	}

	public void PJSIP_start_send_key_frame(int callId) {
		PJSIP.startSendKeyFrame(callId);
	}

	public void PJSIP_send_user_data(int callId, int type, int seq, int length, String content) {
		PJSIP.sendUserData(callId, type, seq, length, content);
	}

	public int PJSIP_get_video_stream_width() {
		return PJSIP.getVideoStreamWidth();
	}

	public int PJSIP_get_video_stream_height() {
		return PJSIP.getVideoStreamHeight();
	}

	public int PJSIP_notify_screen_orientation_changed(int callId, int orientation) {
		return PJSIP.notifyScreenOrientationChanged(callId, orientation);
	}
}
