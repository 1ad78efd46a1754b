/*
 * Plays a short tone on the voice-call stream every 2.5 seconds while enabled. startBeep posts a
 * Handler message, and each message plays one 100 ms tone and posts the next; stopBeep breaks that
 * chain.
 */
package com.lanvazo.android.sip.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.utils.ToneGeneratorUtils;

class BeepCallNotification {
	private static final String TAG = "[EASIIO]BeepCallNotification";
	
	private static final int PLAY_NOTIFICATION = 0;
	
	private ToneGeneratorUtils m_toneGenerator = null;
	private Handler m_notificator = null;	
	private static final int BEEP_TONE = 25;
	
	private boolean	isUsed = false;
	
	private static final int INT_DELAY_BETWEEN_BEEPS = 2500; //ms
	private static final int INT_BEEP_VOLUME = 50;
	private static final int INT_SHORT_KEY_TONE_LENGTH_MS = 100;
	
	protected BeepCallNotification(Context context){
		m_toneGenerator = new ToneGeneratorUtils
				(context,AudioManager.STREAM_VOICE_CALL,INT_BEEP_VOLUME);		
		// The no-argument Handler binds to the Looper of the constructing thread, so beeps run on
		// that thread and the constructor needs a thread that has a Looper.
		m_notificator = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				MarketLog.w(TAG, "m_notificator : BEEP");
				if(msg.what == PLAY_NOTIFICATION)
					beepMaker();
			}		
		};
	}

	public synchronized void startBeep(){
		MarketLog.w(TAG, "startBeep : isUsed: " + isUsed);
		// A second startBeep while beeping is ignored, so only one message chain runs at a time.
		if(!isUsed){
			isUsed = true;
			m_notificator.sendEmptyMessageDelayed(PLAY_NOTIFICATION, 0);
		}
	}
	
	public synchronized void stopBeep(){
		MarketLog.w(TAG, "stopBeep : isUsed: " + isUsed);
		// The pending message is removed so the chain ends now.
		isUsed = false;
		m_notificator.removeMessages(PLAY_NOTIFICATION);
	}
	
	public synchronized boolean isBeeping(){
		return isUsed;
	}
	private synchronized void beepMaker(){
		// Checking isUsed also stops a message that was already being dispatched when stopBeep
		// ran.
		if(isUsed){
			playTone();
			m_notificator.sendEmptyMessageDelayed(PLAY_NOTIFICATION, INT_DELAY_BETWEEN_BEEPS);
		}		
	}
	protected void playTone() {
		if (m_toneGenerator != null) {
			m_toneGenerator.playTone(BEEP_TONE, INT_SHORT_KEY_TONE_LENGTH_MS);
		}
	}
}
