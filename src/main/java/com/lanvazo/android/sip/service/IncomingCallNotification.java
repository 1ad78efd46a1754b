package com.lanvazo.android.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioApp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This implements starting device notification mechanisms for an incoming call(s).
 *
 * It is implemented to support:
 *  -  single (first incoming call)
 *  -  multiple (another incoming call while one is already ringing), signalled with beeps
 */
class IncomingCallNotification {

    /**
     * Log tag shared by this class and its inner classes.
     */
    private static final String TAG = "[EASIIO]IncomingCallNotification";

    /**
     * Marker stored in CallInfo for a second ringing call. It lies outside the AudioManager ringer
     * modes (0 to 2), so it cannot be mistaken for a real mode.
     */
    public static final int RINGER_MODE_SECOND_CALL = 100;

    /**
     * Guards the notifying flag, guard timer, ring thread and vibration state. It is shared by
     * callers, the ringer mode receiver and the guard timer thread.
     */
    private final Object mLock;

    private AudioManager mAudioManager;             // audio manager instance
    private Vibrator mVibratorService;              // system vibrator service
    private BeepCallNotification mSecondCallNotifier; // second call notification
    private RingThread mRingThread;
    private RingerModeReceiver mRingerModeReceiver;

    /* notifying status */
    private boolean mNotifying;
    /**
     * Created only when notifying starts, so calling startRingtone again does not extend the 60
     * second limit.
     */
    private Timer mGuardTimer;

    /* vibrating */
    private boolean mVibrating;

    /* timing constants */
    private static final long RINGTONE_TIMEOUT = 60000;      // in millis
    /**
     * Vibrate pattern {0, 400, 2500} with repeat index 0: start at once, vibrate 400 ms, pause 2.5
     * s, and repeat every 2.9 s until cancelled.
     */
    private static final long VIBRATE_DURATION = 400;        // in millis
    private static final long VIBRATE_PAUSE_DURATION = 2500; // in millis

    // ring thread polling interval while the ringtone is playing
    private static final long RINTONE_SLEEP_DELAY = 1000;
    // delay given to ring thread to terminate after interrupt
    private static final long RINTONE_DEATH_DELAY = 100;

    // Vibrator's ON/OFF duration pattern
    private static final long VIBRATE_PATTERN[] =
            new long[] {
                0,
                VIBRATE_DURATION,
                VIBRATE_PAUSE_DURATION
    };

    IncomingCallNotification() {
        mLock = new Object();
        mAudioManager = (AudioManager) EasiioApp.getContextEasiio().getSystemService(Context.AUDIO_SERVICE);
        mVibratorService = (Vibrator) EasiioApp.getContextEasiio().getSystemService(Context.VIBRATOR_SERVICE);
        mSecondCallNotifier = new BeepCallNotification(EasiioApp.getContextEasiio());
        mRingerModeReceiver = new RingerModeReceiver();

        // Listens for ringer mode changes so ringing follows the user's mode switches while a call
        // rings. destroy() must unregister it.
        EasiioApp.getContextEasiio().registerReceiver(mRingerModeReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
    }

    void destroy() {
        // Must run before the services are set to null, because stopVibration() skips cancel()
        // when mVibratorService is null.
        this.stopRingtone();
        mAudioManager = null;
        mVibratorService = null;
        mSecondCallNotifier = null;
        if (mRingerModeReceiver != null) {
            EasiioApp.getContextEasiio().unregisterReceiver(mRingerModeReceiver);
            mRingerModeReceiver = null;
        }
    }

    /**
     * Start ringing. Only relevant when this is an incoming call.
     *
     * @param multipleCalls indicates that there is more then one call in ring state, and
     *                      it may be beneficial to signal the user something is going on
     * @param rcCallInfo call info of incoming call, receives the ringer mode (and volume)
     * 					 used for notification; may be null
     */
    void startRingtone(boolean multipleCalls, CallInfo rcCallInfo ) {
        synchronized (mLock) {

            if (!mNotifying) {
                MarketLog.i(TAG, "startRingtone(), mNotifying : " + mNotifying + ", multipleCalls : " + multipleCalls);

                // The guard timer is armed only on the idle-to-notifying transition. After
                // RINGTONE_TIMEOUT it stops everything, even if the call is still ringing.
                mNotifying = true;
                mGuardTimer = new Timer("[EASIIO]IncomingCallNotification:mGuardTimer");
                mGuardTimer.schedule(new GuardTimerTask(), RINGTONE_TIMEOUT);
            }

            if (multipleCalls) {
                MarketLog.d(TAG, "startRingtone(), multiple calls, switching to in-call beeps ");
                // Beeps replace the ring. Forcing silent mode then stops any ring and vibration
                // already running. The receiver ignores system mode changes while beeping, so they
                // cannot restart the ring.
                startSeconCallBeep();
                updateRingerMode(AudioManager.RINGER_MODE_SILENT);
                if (rcCallInfo != null) {
                    rcCallInfo.setRingerMode( RINGER_MODE_SECOND_CALL );
                }
            } else {
                stopSeconCallBeep();
                // A single ringing call follows the current system ringer mode. The mode and
                // STREAM_RING volume are recorded in the call info.
                int ringerMode = mAudioManager.getRingerMode();
                updateRingerMode(ringerMode);
                if (rcCallInfo != null) {
                    rcCallInfo.setRingerMode( ringerMode );
                    rcCallInfo.setRingerVolume( mAudioManager.getStreamVolume( AudioManager.STREAM_RING ) );
                }
            }
        }
    }

    /**
     * Start ringing according to the current ringer mode. Only relevant when this is an incoming call.
     *
     */
    void startRingtone() {
        synchronized (mLock) {

            if (!mNotifying) {
                MarketLog.i(TAG, "startRingtone(), mNotifying : " + mNotifying);
                mNotifying = true;
                mGuardTimer = new Timer("[EASIIO]IncomingCallNotification:mGuardTimer");
                mGuardTimer.schedule(new GuardTimerTask(), RINGTONE_TIMEOUT);
            }

            // Always drops the second-call beeps, so this overload restores normal ringing after a
            // multiple-call phase.
            this.stopSeconCallBeep();
            int ringerMode = mAudioManager.getRingerMode();
            updateRingerMode(ringerMode);
        }
    }

    /**
     * Stop ring, beeps and vibration and cancel the guard timer.
     */
    void stopRingtone() {
        synchronized (mLock) {

            if (mNotifying) {
                MarketLog.i(TAG, "stopRingtone(), mNotifying : " + mNotifying);
                mNotifying = false;
                // Cancelling a Timer ends its thread. This is also reached from GuardTimerTask on
                // that same timer thread, which Timer allows.
                mGuardTimer.cancel();
                mGuardTimer = null;
            }

            // These run even when not notifying, so stopRingtone() can also be used as a general
            // shutdown.
            this.stopSeconCallBeep();
            stopVibration();
            stopRing();
        }
    }

    /**
     * Apply ringer mode: silent stops everything, vibrate only vibrates,
     * any other mode vibrates and rings.
     *
     * @param ringMode new ringer mode
     */
    private void updateRingerMode(int ringMode) {
        // Silent mode stops both ring and vibration. Any mode other than silent or vibrate,
        // including the second-call marker, is treated as normal and starts both.
        if (ringMode == AudioManager.RINGER_MODE_SILENT) {
            MarketLog.d(TAG, "updateRingerMode(), AudioManager.RINGER_MODE_SILENT");

            stopVibration();
            stopRing();
        } else if (ringMode == AudioManager.RINGER_MODE_VIBRATE) {
            MarketLog.d(TAG, "updateRingerMode(), AudioManager.RINGER_MODE_VIBRATE");

            startVibration();
            stopRing();
        } else { // RINGER_MODE_NORMAL
            MarketLog.d(TAG, "updateRingerMode(), AudioManager.RINGER_MODE_NORMAL or some undefined or carrier specific constant");

            startVibration();
            startRing();
        }
    }

    /**
     * Start playing ring tone, unless the ring thread is already running.
     */
    private void startRing() {
        synchronized (mLock) {
            // At most one ring thread runs at a time, so repeated calls are no-ops while ringing.
            if (mRingThread == null) {
                MarketLog.d(TAG, "startRing()");

                // getRingtone() may return null. The thread then ends at once without sound.
                mRingThread = new RingThread(getRingtone());
                mRingThread.start();
            }
        }
    }

    /**
     * Stop playing ring tone.
     *
     * To be called when any state is reached that asks to stop ringtone or vibration or
     * for shutdown on destroy.
     */
    private void stopRing() {
        synchronized (mLock) {
            boolean isRinging = (mRingThread != null);

            // cancel only if active
            if (isRinging) {

                MarketLog.d(TAG, "stopRing()");

                try {
                    // stop thread, delay
                    if (mRingThread != null) {
                        // The flag ends both play loops and the interrupt breaks the one-second
                        // sleep. The join waits at most 100 ms because mLock is held, and the
                        // thread's finally stops playback.
                        mRingThread.setStopped();
                        mRingThread.interrupt();
                        mRingThread.join(RINTONE_DEATH_DELAY);

                        // Cleared even if the thread has not ended within the join, so a later
                        // startRing() can start a fresh thread.
                        mRingThread = null;
                    }
                } catch (Throwable t) {
                    MarketLog.e(TAG, "stopRing(), exception : " + t);
                }
            }
        }
    }

    /**
     * Get ring tone.
     *
     * @return Ringtone to be played
     */
    private Ringtone getRingtone() {
        // Returns null when no default ringtone URI exists, and the ring thread treats null as
        // "nothing to play".
        final Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (defaultUri != null) {
            return RingtoneManager.getRingtone(EasiioApp.getContextEasiio(), defaultUri);
        }

        return null;
    }

    /**
     * Start vibrate.
     */
    private void startVibration() {
        synchronized (mLock) {
            // The mVibrating flag keeps vibrate() from being called again while the repeating
            // pattern already runs.
            if (mVibratorService != null && !mVibrating) {
                MarketLog.d(TAG, "startVibration()");
                // Repeat index 0 loops the whole pattern until cancel() is called.
                mVibratorService.vibrate(VIBRATE_PATTERN, 0);
                mVibrating = true;
            }
        }
    }

    /**
     * Stop vibrate.
     *
     * To be called when any state is reached that asks to stop ringtone or vibration.
     */
    private void stopVibration() {
        synchronized (mLock) {

            if (mVibratorService != null &&
                mVibrating) {

                MarketLog.d(TAG, "stopVibration()");
                mVibratorService.cancel();
                mVibrating = false;
            }
        }
    }

    /**
     * Start beeping for designated second call.
     */
    private void startSeconCallBeep() {
        synchronized (mLock) {
            if (!mSecondCallNotifier.isBeeping()) {
                MarketLog.d(TAG, "startSeconCallBeep()");
                mSecondCallNotifier.startBeep();
            }
        }
    }

    /**
     * Stop beeping for designated second call.
     */
    private void stopSeconCallBeep() {
        synchronized (mLock) {
            if (mSecondCallNotifier.isBeeping()) {
                MarketLog.d(TAG, "stopSeconCallBeep()");
                mSecondCallNotifier.stopBeep();
            }
        }
    }

    /**
     * Ringer thread. Thread main loop plays ring until it is stopped or interrupted.
     */
    private class RingThread extends Thread {

        /**
         * Set by stopRing() on another thread and checked once per loop pass.
         */
        private volatile boolean stopped;
        private final Ringtone ringtone;

        public RingThread(Ringtone ringtone) {
            super("[EASIIO]IncomingCallNotification:RingThread");
            this.ringtone = ringtone;
        }

        public void setStopped() {
            MarketLog.d(TAG, "RingThread.setStopped()");
            stopped = true;
        }

        @Override
        public void run() {
            MarketLog.d(TAG, "Starting ringer thread, ringtone : "
                    + ((ringtone == null) ? "null" : ringtone.getTitle(EasiioApp.getContextEasiio())));

            try {
                // The outer loop starts play() again each time the ringtone finishes, so a short
                // tone keeps ringing. The inner loop checks once per second for a stop.
                while (ringtone != null && !stopped) {
                    ringtone.play();
                    Thread.sleep(RINTONE_SLEEP_DELAY);
                    while (ringtone.isPlaying() && !stopped) {
                        Thread.sleep(RINTONE_SLEEP_DELAY);
                    }
                }
            } catch (InterruptedException e) {
                MarketLog.d(TAG, "Thread interrupted, stop ringing");
            } catch (Throwable t) {
                MarketLog.e(TAG, "General error, aborting rings", t);
            }
            finally {
                // Playback is stopped on every exit path: normal stop, interrupt, or error.
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
            MarketLog.d(TAG, "Ringer thread stopped.");
        }
    }

    /**
     * Receiver for system broadcasts.
     *
     * Handles ringer mode change events.
     */
    private class RingerModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
                // Falls back to normal mode when the broadcast carries no mode extra.
                int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);

                MarketLog.d(TAG, "RingerModeReceiver.onReceive() : AudioManager.RINGER_MODE_CHANGED_ACTION, new mode : " + ringerMode);

                synchronized (mLock) {

                    // skip this if beeping, it responds to different mode, we want to keep this silent
                    if (mNotifying && !mSecondCallNotifier.isBeeping()) {
                        updateRingerMode(ringerMode);
                    }
                }
            }
        }
    };

    /**
     * Timer task that terminates all notification once the ringtone timeout is exceeded.
     */
    private class GuardTimerTask extends TimerTask {

        @Override
        public void run() {
            MarketLog.e(TAG, "GuardTimerTask.run(), notification timer exceeded, shutting down all notification");
            stopRingtone();
        }
    }

    /**
     * Get ringer mode as string.
     *
     * @param ringerMode ringer mode constant
     * @return mode as a string for logging
     */
    public static final String getRingerModeAsString(int ringerMode) {

        // Used for logging. It also names the second-call marker, and any other value gives
        // "UNKNOWN".
        return ringerMode == AudioManager.RINGER_MODE_NORMAL ? "RINGER_MODE_NORMAL"
                : ringerMode == AudioManager.RINGER_MODE_SILENT ? "RINGER_MODE_SILENT"
                : ringerMode == AudioManager.RINGER_MODE_VIBRATE ? "RINGER_MODE_VIBRATE"
                : ringerMode == RINGER_MODE_SECOND_CALL ? "RINGER_MODE_SECOND_CALL"
                : "UNKNOWN";
    }
}
