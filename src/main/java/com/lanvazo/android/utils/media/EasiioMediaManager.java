/*
 * Keeps the call-audio state of the SIP side under the object's monitor: whether the audio mode is
 * set, the requested route (speaker, Bluetooth SCO or earpiece) and the mute flag. Route and mute
 * changes are stored even before startAudio runs. applyRoute pushes the route to AudioManager only
 * while audio is started, and startAudio applies whatever route was stored earlier. After each
 * change a fresh AudioState is built under the lock and passed to the callback outside it. destroy
 * resets the audio and drops the callback, so later changes report nothing.
 */
package com.lanvazo.android.utils.media;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.belbefen.android.EasiioApp;
import com.lanvazo.android.logging.MarketLog;
import com.lanvazo.android.sip.service.IServicePJSIPCallback;

/**
 * Owns the call audio of the SIP service: the audio mode while a call runs, the route
 * (earpiece, loudspeaker or Bluetooth SCO) and the mute state. Every change is reported to the
 * call screens through on_audio_route_changed.
 */
public class EasiioMediaManager {
	private static final String TAG = "[EASIIO]EasiioMediaManager";

	private IServicePJSIPCallback mCallback;
	private AudioManager mAudioManager;
	private boolean mAudioStarted = false;
	private boolean mMute = false;
	private boolean mSpeaker = false;
	private boolean mBluetooth = false;

	public EasiioMediaManager(IServicePJSIPCallback callback) {
		mCallback = callback;
		// Without a context, mAudioManager stays null. startAudio and stopAudio then return early,
		// and Bluetooth reads as unavailable.
		Context context = EasiioApp.getContextEasiio();
		if (context != null) {
			mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	public void startAudio(int audioMode) {
		synchronized (this) {
			if (mAudioStarted || mAudioManager == null) {
				return;
			}
			MarketLog.i(TAG, "startAudio mode = " + audioMode);
			mAudioManager.setMode(audioMode);
			mAudioStarted = true;
			applyRoute();
		}
		notifyAudioState();
	}

	public void stopAudio() {
		synchronized (this) {
			if (!mAudioStarted || mAudioManager == null) {
				return;
			}
			MarketLog.i(TAG, "stopAudio");
			// Route and mute are reset before applyRoute runs. This stops the SCO link and turns
			// the speaker off before the mode returns to normal, so the next call starts on the
			// earpiece, unmuted.
			mSpeaker = false;
			mBluetooth = false;
			mMute = false;
			applyRoute();
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioStarted = false;
		}
		notifyAudioState();
	}

	public void changeAudioMuteState(boolean mute) {
		synchronized (this) {
			// Only stores and reports the flag; nothing here touches the microphone itself.
			mMute = mute;
		}
		notifyAudioState();
	}

	public void toggleSpeakerState() {
		// Turning the speaker off always goes to the earpiece, even when Bluetooth is available.
		if (getAudioState().isSpeaker()) {
			routeInternal();
		} else {
			routeSpeaker();
		}
	}

	public void toggleBluetoothState() {
		if (getAudioState().isBluetooth()) {
			routeInternal();
		} else {
			routeBluetooth();
		}
	}

	public void routeInternal() {
		setRoute(false, false);
	}

	public void routeSpeaker() {
		setRoute(true, false);
	}

	public void routeBluetooth() {
		// When no SCO output device is present, the request is dropped and no state is reported.
		if (isBluetoothAvailable()) {
			setRoute(false, true);
		}
	}

	public synchronized AudioState getAudioState() {
		// speakerEnabled is always true, while bluetoothEnabled is queried live from the device
		// list on every call.
		return new AudioState(mMute, mSpeaker, true, mBluetooth, isBluetoothAvailable());
	}

	public void destroy() {
		stopAudio();
		synchronized (this) {
			mCallback = null;
		}
	}

	private void setRoute(boolean speaker, boolean bluetooth) {
		synchronized (this) {
			mSpeaker = speaker;
			mBluetooth = bluetooth;
			if (mAudioStarted) {
				applyRoute();
			}
		}
		notifyAudioState();
	}

	private void applyRoute() {
		try {
			// Bluetooth takes precedence over mSpeaker. The speaker is switched off first so that
			// audio does not stay on the loudspeaker.
			if (mBluetooth) {
				mAudioManager.setSpeakerphoneOn(false);
				mAudioManager.startBluetoothSco();
				mAudioManager.setBluetoothScoOn(true);
			} else {
				if (mAudioManager.isBluetoothScoOn()) {
					mAudioManager.setBluetoothScoOn(false);
					mAudioManager.stopBluetoothSco();
				}
				mAudioManager.setSpeakerphoneOn(mSpeaker);
			}
		} catch (Throwable t) {
			MarketLog.e(TAG, "applyRoute failed: " + t.toString());
		}
	}

	private boolean isBluetoothAvailable() {
		// getDevices needs API 23 (M), so on older versions Bluetooth is always reported as
		// unavailable.
		if (mAudioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		try {
			for (AudioDeviceInfo device : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
				if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
					return true;
				}
			}
		} catch (Throwable t) {
			MarketLog.e(TAG, "isBluetoothAvailable failed: " + t.toString());
		}
		return false;
	}

	private void notifyAudioState() {
		IServicePJSIPCallback callback;
		AudioState state;
		// The callback is copied under the lock, so destroy clearing it cannot interleave with the
		// null check below. The callback call itself runs without the lock.
		synchronized (this) {
			callback = mCallback;
			state = getAudioState();
		}
		if (callback == null) {
			return;
		}
		try {
			callback.on_audio_route_changed(state);
		} catch (Throwable t) {
			MarketLog.e(TAG, "on_audio_route_changed failed: " + t.toString());
		}
	}
}
