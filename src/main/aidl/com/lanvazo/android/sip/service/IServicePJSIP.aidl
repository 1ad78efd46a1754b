package com.lanvazo.android.sip.service;

import android.view.Surface;
import com.lanvazo.android.sip.service.CallInfo;
import com.lanvazo.android.sip.service.IServicePJSIPCallback;
import com.lanvazo.android.utils.media.AudioState;

interface IServicePJSIP {
    int getSipServicePID();
    void registerCallback(int hashcode, IServicePJSIPCallback callback);
    void unregisterCallback(int hashcode);

    boolean isStartedSipStack();
    void startSipStack();
    void stopSipStack();
    void restartSipStack();
    void resetCodec();

    int makecall(String toNumber, String toUUID, String fromNumber, String toName, String domain, int hasVideo);
    int makecallwithheader(String toNumber, String toUUID, String fromNumber, String toName, String domain,
            int hasVideo, String headerName, String headerValue);
    void answercall(int callId, String callToName, int delayMs, int hasVideo);
    int rejectcall(int callId);
    int hangcall(int callId);
    int hangcallwithheader(int callId, int hasVideo, String headerName, String headerValue);
    int hold(int callId);
    int unhold(int callId);
    int transfercall(int callId, String number, String domain);
    int dialdtmf(int callId, String digits);
    int adjustmiclevel(int level);
    int set_mute_state(boolean mute, int micLevel);
    CallInfo get_current_call_info();

    CallInfo get_conference_call_info();
    int makeconferencecall(String toNumber, String fromNumber, String domain);
    int hangup_conference();

    int sendmessage(String destUrl, String fromNumber, String mimeType, String content);

    AudioState getAudioState();
    void toggleSpeakerState();
    void toggleBluetoothState();
    void routeInternal();
    void routeSpeaker();
    void routeBluetooth();
    void ring_stop();
    void ringtone_stop();
    void releaseWakeLock();

    void setVideoSurface(in Surface surface);
    int getVideoStreamWidth();
    int getVideoStreamHeight();
    void setReceiveRotation(int degree);
    void startSendVideo(int callId);
    void stopSendVideo(int callId);
    void startSendKeyFrame(int callId);
    void startDesktopShare();
    void sendUserData(int callId, int type, int seq, int length, String content);
    int switchCamera(int callId, int index);
    void notifyScreenOrientationChanged(int callId, int orientation);
}
