package com.belbefen.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;

import com.belbefen.android.EasiioApp;
import com.lanvazo.android.logging.MarketLog;

/**
 * The voice mail player. It plays on the voice call stream in communication mode, so the speaker
 * switch moves the sound between earpiece and speaker, and it moves the seek bar it is given while
 * playing, except while the user drags it.
 */
public class EasiioMediaPlayer {
	private static final String TAG = "[EASIIO] EasiioMediaPlayer";

	private static final int PROGRESS_INTERVAL_MS = 200;

	private static EasiioMediaPlayer sInstance;

	private MediaPlayer mPlayer;
	private boolean mReady;
	private SeekBar mSeekBar;
	private boolean mFromUser;

	private boolean mHasBackup;
	private int mBackupMode;
	private boolean mBackupSpeakerOn;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				if (!mFromUser && mSeekBar != null) {
					mSeekBar.setProgress(mPlayer.getCurrentPosition());
				}
				mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public static synchronized EasiioMediaPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new EasiioMediaPlayer();
		}
		return sInstance;
	}

	private AudioManager getAudioManager() {
		Context context = EasiioApp.getContextEasiio();
		return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Plays the file from the start. Returns its duration in ms, or -1 when it cannot be played.
	 */
	public int play(String path, MediaPlayer.OnCompletionListener onCompletion,
			MediaPlayer.OnErrorListener onError, SeekBar seekBar) {
		stop();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			player.setDataSource(path);
			player.setOnCompletionListener(onCompletion);
			player.setOnErrorListener(onError);
			player.prepare();
		} catch (Exception e) {
			MarketLog.e(TAG, "play failed: " + e.toString());
			player.release();
			return -1;
		}
		mPlayer = player;
		mReady = true;
		mFromUser = false;
		setSeekBar(seekBar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		start();
		return player.getDuration();
	}

	private void start() {
		setAudioManagerMode(AudioManager.MODE_IN_COMMUNICATION);
		mPlayer.start();
		mHandler.removeCallbacks(mProgressUpdater);
		mHandler.post(mProgressUpdater);
	}

	public void pause() {
		if (isPlaying()) {
			mPlayer.pause();
		}
	}

	public void resume() {
		if (mReady && !mPlayer.isPlaying()) {
			start();
		}
	}

	public void stop() {
		mHandler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				MarketLog.w(TAG, "stop: " + e.toString());
			}
			mPlayer.release();
			mPlayer = null;
		}
		mReady = false;
		mFromUser = false;
	}

	/**
	 * Moves to the position; a drag of the seek bar ends here.
	 */
	public void seekTo(int positionMs) {
		if (mReady) {
			mPlayer.seekTo(positionMs);
		}
		mFromUser = false;
	}

	public boolean isPlaying() {
		return mReady && mPlayer.isPlaying();
	}

	public boolean isReady() {
		return mReady;
	}

	public int getDuration() {
		return mReady ? mPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mReady ? mPlayer.getCurrentPosition() : 0;
	}

	public void setSeekBar(SeekBar seekBar) {
		mSeekBar = seekBar;
		if (seekBar != null && mReady) {
			seekBar.setMax(mPlayer.getDuration());
		}
	}

	public void setFromUser() {
		mFromUser = true;
	}

	public void initFromUser() {
		mFromUser = false;
	}

	public boolean isSpeakerOn() {
		AudioManager am = getAudioManager();
		return am != null && am.isSpeakerphoneOn();
	}

	public void turnOnSpeaker() {
		AudioManager am = getAudioManager();
		if (am != null) {
			am.setSpeakerphoneOn(true);
		}
	}

	public void turnOffSpeaker() {
		AudioManager am = getAudioManager();
		if (am != null) {
			am.setSpeakerphoneOn(false);
		}
	}

	public void setAudioManagerMode(int mode) {
		AudioManager am = getAudioManager();
		if (am != null) {
			am.setMode(mode);
		}
	}

	/**
	 * Saves the audio mode and speaker state for the restore calls.
	 */
	public void backupAudioState() {
		AudioManager am = getAudioManager();
		if (am != null) {
			mBackupMode = am.getMode();
			mBackupSpeakerOn = am.isSpeakerphoneOn();
			mHasBackup = true;
		}
	}

	public void restoreAudioState() {
		AudioManager am = getAudioManager();
		if (am != null && mHasBackup) {
			am.setMode(mBackupMode);
			am.setSpeakerphoneOn(mBackupSpeakerOn);
		}
	}

	/**
	 * Restores only the speaker state; on that device the caller sets the mode itself.
	 */
	public void restoreAudioState4S3() {
		AudioManager am = getAudioManager();
		if (am != null && mHasBackup) {
			am.setSpeakerphoneOn(mBackupSpeakerOn);
		}
	}
}
