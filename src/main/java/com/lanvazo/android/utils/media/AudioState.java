/*
 * Holds an immutable snapshot of five call-audio flags that can cross process boundaries as a
 * Parcelable. Each flag is written to the Parcel as an int, 1 for true and 0 for false, in a fixed
 * order. The Parcel constructor reads the flags back in that same order.
 */
package com.lanvazo.android.utils.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of the call audio: microphone mute, the active route (loudspeaker or Bluetooth, else
 * the earpiece) and which routes are available. Passed to the call screens across processes.
 */
public class AudioState implements Parcelable {
	private final boolean mMute;
	private final boolean mSpeaker;
	private final boolean mSpeakerEnabled;
	private final boolean mBluetooth;
	private final boolean mBluetoothEnabled;

	public AudioState(boolean mute, boolean speaker, boolean speakerEnabled, boolean bluetooth,
			boolean bluetoothEnabled) {
		mMute = mute;
		mSpeaker = speaker;
		mSpeakerEnabled = speakerEnabled;
		mBluetooth = bluetooth;
		mBluetoothEnabled = bluetoothEnabled;
	}

	/**
	 * The reads must follow the exact order of writeToParcel. All five values are ints, so
	 * swapping two reads would silently swap the flags. Any value other than 1 reads as false.
	 */
	private AudioState(Parcel in) {
		mMute = in.readInt() == 1;
		mSpeaker = in.readInt() == 1;
		mSpeakerEnabled = in.readInt() == 1;
		mBluetooth = in.readInt() == 1;
		mBluetoothEnabled = in.readInt() == 1;
	}

	public boolean isMute() {
		return mMute;
	}

	public boolean isSpeaker() {
		return mSpeaker;
	}

	public boolean isSpeakerEnabled() {
		return mSpeakerEnabled;
	}

	public boolean isBluetooth() {
		return mBluetooth;
	}

	public boolean isBluetoothEnabled() {
		return mBluetoothEnabled;
	}

	@Override
	public int describeContents() {
		// Nothing special, such as a file descriptor, is written, so no content flags are
		// reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mMute ? 1 : 0);
		dest.writeInt(mSpeaker ? 1 : 0);
		dest.writeInt(mSpeakerEnabled ? 1 : 0);
		dest.writeInt(mBluetooth ? 1 : 0);
		dest.writeInt(mBluetoothEnabled ? 1 : 0);
	}

	@Override
	public String toString() {
		return "AudioState[mute=" + mMute + ", speaker=" + mSpeaker + ", speakerEnabled=" + mSpeakerEnabled
				+ ", bluetooth=" + mBluetooth + ", bluetoothEnabled=" + mBluetoothEnabled + "]";
	}

	/**
	 * Android looks up this field by name to rebuild instances on the receiving side, so it must
	 * stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<AudioState> CREATOR = new Parcelable.Creator<AudioState>() {
		public AudioState createFromParcel(Parcel in) {
			return new AudioState(in);
		}

		public AudioState[] newArray(int size) {
			return new AudioState[size];
		}
	};
}
