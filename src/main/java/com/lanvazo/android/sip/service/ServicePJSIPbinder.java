/*
 * Exposes the SIP service over IServicePJSIP. Most calls forward straight to ServicePJSIP, its
 * CallManager or its media manager, and return their result. Outgoing calls are the exception:
 * makeOutgoingCall checks settings, network, busy state and stack state, then writes a history
 * row, creates the call record, opens the call screen and posts MSG_MAKE_CALL_COMPLETE, in that
 * order. Requests that reach a null media manager or CallManager do nothing, or return null where
 * a value is asked.
 */
package com.lanvazo.android.sip.service;

import android.content.Intent;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.Process;
import android.view.Surface;

import com.belbefen.android.EasiioConstants;
import com.belbefen.android.history.HistoryDAO;
import com.belbefen.android.voip.VoIPSettingsDAO;
import com.belbefen.android.voip.VoipCallStatusActivity;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.utils.media.AudioState;
import com.lanvazo.android.utils.media.EasiioMediaManager;

/**
 * The binder ServicePJSIP hands to its clients. It forwards each request to the service, and
 * sets up outgoing calls: checks, call record, history row and call screen.
 */
public class ServicePJSIPbinder extends IServicePJSIP.Stub {
	private static final String TAG = "[EASIIO]ServicePJSIPbinder";

	private final ServicePJSIP mService;

	public ServicePJSIPbinder(ServicePJSIP service) {
		mService = service;
	}

	@Override
	public int getSipServicePID() {
		// This runs inside the service's process, so the result is that process's id, not the
		// caller's.
		return Process.myPid();
	}

	@Override
	public void registerCallback(int hashcode, IServicePJSIPCallback callback) {
		mService.PJSIP_addCallback(hashcode, callback);
	}

	@Override
	public void unregisterCallback(int hashcode) {
		mService.PJSIP_removeCallback(hashcode);
	}

	@Override
	public boolean isStartedSipStack() {
		return mService.getState().isSipStackStarted();
	}

	@Override
	public void startSipStack() {
		mService.stackRun();
	}

	@Override
	public void stopSipStack() {
		mService.stackStop();
	}

	@Override
	public void restartSipStack() {
		mService.restartStack(true);
	}

	@Override
	public void resetCodec() {
		mService.resetCodec();
	}

	@Override
	public int makecall(String toNumber, String toUUID, String fromNumber, String toName, String domain,
			int hasVideo) {
		// Both entry points share makeOutgoingCall; fromNumber is not passed on, and the plain
		// call sends empty header strings with withHeader false.
		return makeOutgoingCall(toNumber, toUUID, toName, domain, hasVideo, false, "", "");
	}

	@Override
	public int makecallwithheader(String toNumber, String toUUID, String fromNumber, String toName, String domain,
			int hasVideo, String headerName, String headerValue) {
		return makeOutgoingCall(toNumber, toUUID, toName, domain, hasVideo, true, headerName, headerValue);
	}

	/**
	 * Returns a CallManager.MAKE_VOIP_CALL_* code. With the stack off the call is still set up:
	 * MSG_MAKE_CALL_COMPLETE then starts the stack.
	 */
	private int makeOutgoingCall(String toNumber, String toUUID, String toName, String domain, int hasVideo,
			boolean withHeader, String headerName, String headerValue) {
		MarketLog.i(TAG, "makecall: to = " + toNumber + ", hasVideo = " + hasVideo + ", withHeader = " + withHeader);
		// Settings and network are checked first, so those failures report their own codes before
		// the busy or stack checks run.
		int check = checkVoipAllowed();
		if (check != CallManager.MAKE_VOIP_CALL_SUCCESS) {
			// The failing check's code is returned unchanged, so callers see why VoIP is refused.
			return check;
		}
		CallManager callMng = mService.getCallMng();
		// A null number, or a service without a CallManager, fails before anything is written.
		if (toNumber == null || callMng == null) {
			return CallManager.MAKE_VOIP_CALL_FAILED;
		}
		if (callMng.hasCallAlive() || callMng.isInConference()) {
			return CallManager.MAKE_VOIP_CALL_FAILED_BUSY;
		}
		// state() returns 2 both while a start is requested and while the stack initialises, so
		// either step refuses the call.
		if (mService.getState().state() == 2) {
			return CallManager.MAKE_VOIP_CALL_FAILED_SIP_STARTING;
		}

		long now = System.currentTimeMillis();
		// Bytes received plus bytes sent so far by the calling app's uid, stored with the history
		// row as the starting traffic count.
		long traffic = TrafficStats.getUidRxBytes(Binder.getCallingUid())
				+ TrafficStats.getUidTxBytes(Binder.getCallingUid());
		// History gets type 23 when hasVideo is 1 and 3 otherwise, with the same start time as the
		// call record.
		HistoryDAO.saveHistory(mService, hasVideo == 1 ? 23 : 3, toNumber, now, 0, traffic);
		callMng.createNewOutCallInfo(toNumber, toUUID, toName, now, domain, withHeader, headerName, headerValue,
				hasVideo);

		Intent intent = new Intent(mService.getApplicationContext(), VoipCallStatusActivity.class);
		intent.putExtra(EasiioConstants.EXTRA_VOIP_CALL_TO_NUMBER, toNumber);
		intent.putExtra(EasiioConstants.EXTRA_VOIP_CALL_TO_NAME, toName);
		intent.putExtra(EasiioConstants.EXTRA_VOIP_HAS_VIDEO, hasVideo);
		mService.setIncomingCallActivityFlags(intent);
		mService.getApplication().startActivity(intent);

		// Without a handler the message is skipped, yet the call is still reported as set up.
		Handler handler = mService.getHandler();
		if (handler != null) {
			handler.sendEmptyMessage(ServicePJSIP.MSG_MAKE_CALL_COMPLETE);
		}
		mService.updateCallsNotification(toNumber);
		return CallManager.MAKE_VOIP_CALL_SUCCESS;
	}

	/**
	 * VoIP must be switched on, and on mobile data also allowed there.
	 */
	private int checkVoipAllowed() {
		// Switched-off VoIP is checked before the network, so it wins when both checks would fail.
		if (!VoIPSettingsDAO.isOpenVoIP(mService)) {
			return CallManager.MAKE_VOIP_CALL_FAILED_CLOSED;
		}
		// On any network that is3G4GNetwork does not flag, the mobile data setting is not
		// consulted.
		if (mService.is3G4GNetwork(mService.getCurrentNetworkInfo())
				&& !VoIPSettingsDAO.isOpen3G_4G_or_Wifi(mService)) {
			return CallManager.MAKE_VOIP_CALL_FAILED_NOT_SUPPORT_3G_4G;
		}
		return CallManager.MAKE_VOIP_CALL_SUCCESS;
	}

	@Override
	public void answercall(int callId, String callToName, int delayMs, int hasVideo) {
		Handler handler = mService.getHandler();
		if (handler != null) {
			// The answer runs later on the service handler, with arg1 the call id, arg2 hasVideo
			// and obj the name. A delay of 0 posts it at once, and without a handler nothing
			// happens.
			handler.sendMessageDelayed(
					handler.obtainMessage(ServicePJSIP.MSG_CALL_ANSWER, callId, hasVideo, callToName), delayMs);
		}
	}

	@Override
	public int rejectcall(int callId) {
		// Returns the service's result code as is; the hold, transfer, DTMF and mic requests below
		// do the same.
		return mService.rejectCall(callId);
	}

	@Override
	public int hangcall(int callId) {
		return mService.hangupCallByCallId(callId);
	}

	@Override
	public int hangcallwithheader(int callId, int hasVideo, String headerName, String headerValue) {
		return mService.hangupCallByCallIdWithHeader(callId, hasVideo, headerName, headerValue);
	}

	@Override
	public int hold(int callId) {
		return mService.holdCall(callId);
	}

	@Override
	public int unhold(int callId) {
		return mService.unholdCall(callId);
	}

	@Override
	public int transfercall(int callId, String number, String domain) {
		return mService.transferCall(callId, number, domain);
	}

	@Override
	public int dialdtmf(int callId, String digits) {
		return mService.callDtmf(callId, digits);
	}

	@Override
	public int adjustmiclevel(int level) {
		return mService.adjustMicLevel(level);
	}

	@Override
	public int set_mute_state(boolean mute, int micLevel) {
		return mService.setMuteState(mute, micLevel);
	}

	@Override
	public CallInfo get_current_call_info() {
		CallManager callMng = mService.getCallMng();
		// Null when the service has no CallManager.
		return callMng != null ? callMng.getCurrentCallInfo() : null;
	}

	@Override
	public CallInfo get_conference_call_info() {
		CallManager callMng = mService.getCallMng();
		return callMng != null ? callMng.getConferenceCallInfo() : null;
	}

	/**
	 * Conference calls use the conference codec set; hangup_conference restores the user's.
	 */
	@Override
	public int makeconferencecall(String toNumber, String fromNumber, String domain) {
		// Only the settings and network checks run here. The codec switch comes before the call,
		// so the call uses the conference set.
		int check = checkVoipAllowed();
		if (check != CallManager.MAKE_VOIP_CALL_SUCCESS) {
			return check;
		}
		mService.refreshCodecForConference();
		mService.makeConferenceCall(toNumber, fromNumber, domain);
		return CallManager.MAKE_VOIP_CALL_SUCCESS;
	}

	@Override
	public int hangup_conference() {
		int result = mService.hangupConferenceCall();
		// The codec is reset after the hangup whatever its result, and that result is returned.
		mService.resetCodec();
		return result;
	}

	@Override
	public int sendmessage(String destUrl, String fromNumber, String mimeType, String content) {
		return mService.sendmessage(destUrl, fromNumber, mimeType, content);
	}

	@Override
	public AudioState getAudioState() {
		// Reads the service's media manager field on each call, so a manager created or dropped
		// later is seen; a null manager gives a null state.
		EasiioMediaManager mediaManager = mService.mMediaManager;
		return mediaManager != null ? mediaManager.getAudioState() : null;
	}

	@Override
	public void toggleSpeakerState() {
		EasiioMediaManager mediaManager = mService.mMediaManager;
		// Route and toggle requests are dropped while the service has no media manager.
		if (mediaManager != null) {
			mediaManager.toggleSpeakerState();
		}
	}

	@Override
	public void toggleBluetoothState() {
		EasiioMediaManager mediaManager = mService.mMediaManager;
		if (mediaManager != null) {
			mediaManager.toggleBluetoothState();
		}
	}

	@Override
	public void routeInternal() {
		EasiioMediaManager mediaManager = mService.mMediaManager;
		if (mediaManager != null) {
			mediaManager.routeInternal();
		}
	}

	@Override
	public void routeSpeaker() {
		EasiioMediaManager mediaManager = mService.mMediaManager;
		if (mediaManager != null) {
			mediaManager.routeSpeaker();
		}
	}

	@Override
	public void routeBluetooth() {
		EasiioMediaManager mediaManager = mService.mMediaManager;
		if (mediaManager != null) {
			mediaManager.routeBluetooth();
		}
	}

	@Override
	public void ring_stop() {
		mService.stopRings();
	}

	@Override
	public void ringtone_stop() {
		mService.RingtoneStop();
	}

	@Override
	public void releaseWakeLock() {
		mService.releaseNativeWakeLock();
	}

	@Override
	public void setVideoSurface(Surface surface) {
		// Video requests pass straight to the service with no check here.
		mService.setVideoRendererSurface(surface);
	}

	@Override
	public int getVideoStreamWidth() {
		return mService.getVideoStreamWidth();
	}

	@Override
	public int getVideoStreamHeight() {
		return mService.getVideoStreamHeight();
	}

	@Override
	public void setReceiveRotation(int degree) {
		mService.rotateVideoWindow(degree);
	}

	@Override
	public void startSendVideo(int callId) {
		mService.startSendVideo(callId);
	}

	@Override
	public void stopSendVideo(int callId) {
		mService.stopSendVideo(callId);
	}

	@Override
	public void startSendKeyFrame(int callId) {
		mService.startSendKeyFrame(callId);
	}

	@Override
	public void startDesktopShare() {
		mService.startDesktopShare();
	}

	@Override
	public void sendUserData(int callId, int type, int seq, int length, String content) {
		mService.sendUserData(callId, type, seq, length, content);
	}

	@Override
	public int switchCamera(int callId, int index) {
		return mService.switchCamera(callId, index);
	}

	@Override
	public void notifyScreenOrientationChanged(int callId, int orientation) {
		mService.notifyScreenOrientationChanged(callId, orientation);
	}
}
