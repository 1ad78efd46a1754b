package com.belbefen.android.utils;

import android.content.Context;
import android.media.ToneGenerator;

import com.lanvazo.android.logging.MarketLog;

/**
 * Plays dial pad and notification tones on one stream. When the tone generator cannot be made,
 * tones are skipped.
 */
public class ToneGeneratorUtils {
	private static final String TAG = "[EASIIO] ToneGeneratorUtils";

	private ToneGenerator mToneGenerator;

	public ToneGeneratorUtils(Context context, int streamType, int volume) {
		try {
			mToneGenerator = new ToneGenerator(streamType, volume);
		} catch (RuntimeException e) {
			MarketLog.w(TAG, "Cannot create tone generator: " + e.getMessage());
			mToneGenerator = null;
		}
	}

	public synchronized void playTone(int toneType, int durationMs) {
		if (mToneGenerator != null) {
			mToneGenerator.startTone(toneType, durationMs);
		}
	}

	public synchronized void destroy() {
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}
}
