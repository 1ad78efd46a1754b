/*
 * Static facade over the native SIP stack: each method hands its arguments straight to the
 * matching method of pjsua_appJNI and, where that method returns a value, returns it unchanged.
 * Nothing is cached or checked on the Java side, so argument validation, call state and threading
 * are left to the native layer. The constants give callers a shared vocabulary for call ids,
 * status codes, video flags and the file names of the shared libraries behind the bindings.
 */
package com.lanvazo.android.sip.service;

import android.view.Surface;

import org.pjsip.pjsua.pjsua_appJNI;

public class PJSIP {

	/**
	 * Sentinel for "no call"; it equals PJSIP_FAILED, so the two cannot be told apart by value
	 * alone.
	 */
	public static final int VOIP_INVALID_CALL_ID = -1;

	/**
	 * Status codes to compare against the int results returned below; only 0 and -1 are named, so
	 * any other return value has no constant here.
	 */
	public static final int PJSIP_SUCCESS = 0;
	public static final int PJSIP_FAILED = -1;

    /**
     * Video is expressed as an int flag rather than a boolean, in the same way that makecall and
     * answercall take hasVideo as an int.
     */
    public static final int VIDEO_OPEN = 1;
    public static final int VIDEO_CLOSE = 0;

    public static final int KEEP_ALIVE_TIME_OUT = 300;

	/**
	 * File names of native shared libraries; the version suffix is part of each name, so a library
	 * built with a different suffix has a different name.
	 */
	public static final String sf_PJSIP_LIB_NAME = "libpjsua_app.so";

	public static final String sf_PJSIP_LIB_SSL = "libssl.so";
	public static final String sf_PJSIP_LIB_CRYPTO = "libcrypto.so";

    public static final String sf_YUV_LIB_NAME = "libyuv.so";
    public static final String sf_X264_LIB_NAME = "libx264.so";
    public static final String sf_VPX_LIB_NAME = "libvpx.so";
    public static final String sf_AVFORMAT_LIB_NAME = "libavformat-56.so";
    public static final String sf_AVCODEC_LIB_NAME = "libavcodec-56.so";
    public static final String sf_AVFILTER_LIB_NAME = "libavfilter-5.so";
    public static final String sf_SWSCALE_LIB_NAME = "libswscale-3.so";
    public static final String sf_AVDEVICE_LIB_NAME = "libavdevice-56.so";
    public static final String sf_AVUTIL_LIB_NAME = "libavutil-54.so";
    public static final String sf_POSTPROC_LIB_NAME = "libpostproc-53.so";
    public static final String sf_SWRESAMPLE_LIB_NAME = "libswresample-1.so";

	/**
	 * Codec name strings. setcodec takes the name as a plain String, so a misspelled name compiles
	 * and is only rejected, if at all, by the native side.
	 */
	public static class CODEC {
		public static final String PCMU = "PCMU";
		public static final String PCMA = "PCMA";
        public static final String SILK = "SILK";
        public static final String OPUS= "OPUS";
        public static final String SILK16= "SILK16";
	}

	/**
	 * Registration takes port as a String and useproxy as an int flag, exactly as the native
	 * signature expects.
	 */
	public final static int setupuac(int accountId, String activeNumber,
			String password, String domain, String proxy,
			int useproxy, String sipauthId,
			String transport, String port, String instanceId)
    {
		return pjsua_appJNI.setupuac(accountId, activeNumber, password, domain,
				proxy, useproxy, sipauthId, transport, port, instanceId);
	}

	/**
	 * The String and int arguments are passed through as given; the returned int is the native
	 * result, compared by callers against the status constants.
	 */
	public final static int makecall(String callNumber, String fromNumber,
			String domain, int hasVideo)
    {
		return pjsua_appJNI.makecall(callNumber, fromNumber, domain, hasVideo);
	}

	public final static int hangcall(int callId) {
		return pjsua_appJNI.hangcall(callId);
	}

	/**
	 * code is passed to the native answer call alongside the call id and the video flag.
	 */
	public final static int answercall(int callId, int code, int hasVideo) {
		return pjsua_appJNI.answercall(callId, code, hasVideo);
	}

    public final static int hold(int callId) {
        return pjsua_appJNI.hold(callId);
    }

    public final static int unhold(int callId) {
        return pjsua_appJNI.unhold(callId);
    }

    /**
     * The tone player has separate reinit and destroy entry points, so the order in which they are
     * called is up to the caller.
     */
    public final static int reinittoneplayer() {
        return pjsua_appJNI.reinittoneplayer();
    }

    public final static int destroytoneplayer() {
        return pjsua_appJNI.destroytoneplayer();
    }

    public final static int playtone(String filepath) {
        return pjsua_appJNI.playtone(filepath);
    }

    public final static int playfile(String filepath) {
        return pjsua_appJNI.playfile(filepath);
    }

	public final static int teardownuac() {
		return pjsua_appJNI.teardownuac();
	}

	/**
	 * digits is a String, so several DTMF digits can be handed over in one call.
	 */
	public final static int dialdtmf(int callId, String digits) {
		return pjsua_appJNI.dialdtmf(callId, digits);
	}



	public final static int streamfile(int callId, String filename) {
		return pjsua_appJNI.streamfile(callId, filename);
	}

	public final static int adjustmiclevel(int volumeChange) {
		return pjsua_appJNI.adjustmiclevel(volumeChange);
	}

	public final static int adjustspeakerlevel(int volumeChange) {
		return pjsua_appJNI.adjustspeakerlevel(volumeChange);
	}

	public final static int sendmessage(String sdesturl, String fromnumber,
			String smimetype, String scontent) {
		return pjsua_appJNI.sendmessage(sdesturl, fromnumber,
				smimetype, scontent);
	}

	/**
	 * Returns an untyped Object from native code; the caller must know its runtime type before
	 * casting it.
	 */
	public final static Object getnotify() {
		return pjsua_appJNI.getnotify();
	}

	public final static int resetcodec() {
		return pjsua_appJNI.resetcodec();
	}

	public final static int setcodec(String cname, int cpriority) {
		return pjsua_appJNI.setcodec(cname, cpriority);
	}

	public final static int setuaversion(String version) {

		return pjsua_appJNI.setuaversion(version);
	}

	/**
	 * seconds is forwarded as given; nothing here bounds it or relates it to KEEP_ALIVE_TIME_OUT.
	 */
	public final static void keepAliveFunction(int seconds) {
		pjsua_appJNI.keepAliveFunction(seconds);
	}

	/**
	 * Note the case change: this forwards to the native transfercall.
	 */
	public final static int transferCall(int callId, String dialString, String domain) {
		return pjsua_appJNI.transfercall(callId, dialString, domain);
	}

    public final static void setEchoType(int echoType) {
        pjsua_appJNI.setEchoType(echoType);
    }

    public final static void rotateVideoWindow(int orientation) {
        pjsua_appJNI.rotateVideoWindow(orientation);
    }

    public final static void positionVideoWindow( int xCenter, int yCenter ) {
        pjsua_appJNI.positionVideoWindow( xCenter, yCenter );
    }

    public final static void stopSendVideo(int callId) {
        pjsua_appJNI.stopSendVideo(callId);
    }

    public final static void startSendVideo(int callId) {
        pjsua_appJNI.startSendVideo(callId);
    }

    public final static void sendInfoXmlRequest( int callId, String request ) {
        pjsua_appJNI.sendInfoXmlRequest(callId, request);
    }

    /**
     * The Surface object itself is handed to native code, so its lifetime must be managed by
     * whoever passes it.
     */
    public final static void setIncomingVideoRenderer(Surface surface)
    {
        pjsua_appJNI.setIncomingVideoRenderer( surface );
    }

    public final static void videoSupportP2P(int enable)
    {
        pjsua_appJNI.videoSupportP2P( enable );
    }

    public final static void setOpenGlRotation(float orientation)
    {
        pjsua_appJNI.setOpenGlRotation( orientation );
    }

    /**
     * Rotation and translation for OpenGL rendering are set through separate calls, each taking
     * float values.
     */
    public static final void setOpenGlTranslation( float tx, float ty, float sx) {

        pjsua_appJNI.setOpenGlTranslation( tx, ty, sx );
    }

    public static final void videoSetSettings(int width, int height, int fps, int bitRate) {
        pjsua_appJNI.videoSetSettings(width, height, fps, bitRate);
    }

    /**
     * The header variants add one extra header name and value to the plain hangcall and makecall
     * parameters.
     */
    public static int hangcallwithheader(int callid, int hasVideo, String headerName, String headerValue) {
        return pjsua_appJNI.hangcallwithheader(callid, hasVideo, headerName, headerValue);
    }

    public static int makecallwithheader(String number, String localNumber, String domain, int hasVideo, String headerName, String headerValue) {
        return pjsua_appJNI.makecallwithheader(number, localNumber, domain, hasVideo, headerName, headerValue);
    }

    public static void setCameraRotation(int rotation) {
        pjsua_appJNI.setCameraRotation(rotation);
    }

    /**
     * Forwards to startSendKeyframe, whose name uses a lowercase f.
     */
    public static void startSendKeyFrame(int callId) {
        pjsua_appJNI.startSendKeyframe(callId);
    }

    public static void startDesktopShare() {
        pjsua_appJNI.startDesktopShare();
    }

    public static void stopDesktopShare() {
        pjsua_appJNI.stopDesktopShare();
    }

    public static int getVideoStreamWidth() {
        return pjsua_appJNI.getVideoStreamWidth();
    }

    public static int getVideoStreamHeight() {
       return pjsua_appJNI.getVideoStreamHeight();
    }

    /**
     * start and length are passed with payload as given; no check is made here that they fall
     * inside the string.
     */
    public static int sendUserData(int callId, int type, int start, int length, String payload) {
        return pjsua_appJNI.sendUserData(callId, type, start, length, payload);
    }

    public static int switchCamera(int callId, int camera) {
        return pjsua_appJNI.switchCamera(callId, camera);
    }

    public static void setVideoSkipFrames(int skippedFrames) {
        pjsua_appJNI.setVideoSkipFrames(skippedFrames);
    }

    /**
     * Returns the native status for the orientation change of the given call.
     */
    public static int notifyScreenOrientationChanged(int callid, int orientation) {
        return pjsua_appJNI.notifyScreenOrientationChanged(callid, orientation);
    }
}
