package com.lanvazo.android.sip.service;

import com.lanvazo.android.sip.service.EasiioMessage;
import com.lanvazo.android.utils.media.AudioState;

interface IServicePJSIPCallback {
    void on_notify_call_state(int callId, String callState, String resultCode);
    void on_notify_new_message(in EasiioMessage message);
    void on_audio_route_changed(in AudioState audioState);
    void on_update_call_control();
    void on_nofity_conference_state(int callId, String callState, String resultCode);
    void on_hold_call();
    void on_unhold_call();
    void on_update_orientation(int orientation);
    void on_update_call_info();
}
