/*
 * Dims or locks the screen while something is close to the device, using one of three bit-flag
 * modes picked at construction. initProximity probes the power and sensor services and sets
 * mProximityMode. The constructor then registers a ProximityListener only in the custom mode and
 * tells ScreenLockerLayout whether to relock. lockScreen and unlockScreen act only when their mask
 * includes the current mode, then hold or release the wake lock or show or hide the locker layout,
 * which setLockerLayout must supply first. The listener, orientationChanged and destroy all work
 * through those two methods.
 */
package com.belbefen.android.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.utils.widgets.ScreenLockerLayout;

import java.lang.reflect.Method;

public class ProximityUtils {
    // Possible values for the proximity mode
    /** Proximity not supported - Overlay view fullscreen */
    public static final int PROXIMITY_DIM_NO_SENSOR = 4;
    /** Proximity supported by custom rendering */
    public static final int PROXIMITY_DIM_SENSOR_CUSTOM = 2;
    /** Proximity supported by WakeLock flag */
    public static final int PROXIMITY_DIM_SENSOR_SCREEN_OFF = 1;
    
    /**
     * Union of all three mode bits, 1|2|4 = 7, so passing it to lockScreen or unlockScreen matches
     * whatever mode is active.
     */
    public static final int PROXIMITY_DIM_ALL= PROXIMITY_DIM_SENSOR_SCREEN_OFF|PROXIMITY_DIM_SENSOR_CUSTOM|PROXIMITY_DIM_NO_SENSOR;

    private static final String TAG = "[EASIIO]ProximityUtils";
    
    private static final String PROXIMITY_LOCK = "Easiio Proximity Lock";  

    /* Sensor manager. */
    private SensorManager sensorManager;
    /* Proximity sensor object. */
    private Sensor proximitySensor;
    /**
     * Wake lock associated with the proximity manager
     */
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Power manager object.
     */
    private PowerManager powerManager;
    /** Default proximity mode. */
    private int mProximityMode = PROXIMITY_DIM_NO_SENSOR;
    
    /**
     * Created and registered only in the custom mode; destroy unregisters it and sets it to null.
     */
    private ProximityListener           m_proximityListener;
   
    /**
     * Overlay used by the custom and no-sensor modes; it stays null until setLockerLayout, and
     * each use checks for null.
     */
    private ScreenLockerLayout lockerLayout;    

    /**
     * 
     * @param context
     */
    public ProximityUtils(Context context) {
        initProximity(context);
        if (mProximityMode == PROXIMITY_DIM_SENSOR_CUSTOM) {
            m_proximityListener = new ProximityListener();
            sensorManager.registerListener(
                    m_proximityListener, 
                    proximitySensor, 
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Relocking is turned on only when no sensor was found, that is, in mode 4.
        ScreenLockerLayout.setRelock(PROXIMITY_DIM_NO_SENSOR == mProximityMode);
    }
    
    private void initProximity(Context context) {
        MarketLog.d(TAG, "Initializing proximity");
        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // A null sensor manager makes this call throw; the outer catch logs it, and the mode
            // stays PROXIMITY_DIM_NO_SENSOR.
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Check proximity is supported
            if (proximitySensor != null && powerManager != null) {
                mProximityMode = PROXIMITY_DIM_SENSOR_CUSTOM;
                // Check proximity is supported by wake lock
                try {
                    // The method is looked up by reflection on the runtime PowerManager class; if
                    // it is absent or any step fails, the inner catch logs at info level and the
                    // custom mode stays.
                    Method lGetSupportedWakeLockFlags = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                    int mask = (Integer) lGetSupportedWakeLockFlags.invoke(powerManager);
                    // Reads the static PowerManager field by reflection, hence the null receiver.
                    int wakeLockFlag = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);
                    if ((mask & wakeLockFlag) != 0) {
                        proximityWakeLock = powerManager.newWakeLock(wakeLockFlag, PROXIMITY_LOCK);
                        // Not reference counted, so one release undoes any number of acquires.
                        proximityWakeLock.setReferenceCounted(false);
                        mProximityMode = PROXIMITY_DIM_SENSOR_SCREEN_OFF;

                        mProximityMode = PROXIMITY_DIM_SENSOR_CUSTOM;
                    }
                } catch (Exception e) {
                    MarketLog.i(TAG, "Impossible to get power manager supported wake lock flags: " +  e.toString() );
                }
            }
        } catch (Throwable t) {
            MarketLog.w(TAG, "Error when evaluating proximity options: " + t.toString() );
        }
    }

    /**
     * Unlocks first, while the locker layout and wake lock are still in place, then unregisters
     * the listener and drops the system services; each stage has its own catch, so a failure in
     * one still lets the next run.
     */
    public void destroy() {
        // Reset
        unlockScreen(PROXIMITY_DIM_ALL);
        // Destroy proximity sensor detection
        try {
            if (mProximityMode == PROXIMITY_DIM_SENSOR_CUSTOM && sensorManager != null) {
                sensorManager.unregisterListener(m_proximityListener);
                m_proximityListener = null;
            }
        } catch (Throwable t) {
            MarketLog.e(TAG, "proximity.destroy(1):",  t);
        }
        powerManager = null;
        sensorManager = null;
        proximitySensor = null;
        // Destroy wake lock
        try {
		    if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
		        proximityWakeLock.release();
		        proximityWakeLock = null;
		    }
        } catch (Throwable t) {
            MarketLog.e(TAG, "proximity.destroy(2):",  t);
        }
    }

    public void setLockerLayout(ScreenLockerLayout lockerLayout) {
        this.lockerLayout = lockerLayout;
    }

    /**
     * A showing locker in a non-screen-off mode is shown again, the screen-off mode reacquires its
     * wake lock, and otherwise every mode is unlocked.
     */
    public void orientationChanged() {
        if ((PROXIMITY_DIM_SENSOR_SCREEN_OFF != mProximityMode) && lockerLayout != null && lockerLayout.isLocked()) {
            lockScreen(PROXIMITY_DIM_ALL);
        } else if (PROXIMITY_DIM_SENSOR_SCREEN_OFF == mProximityMode) {
            lockScreen(PROXIMITY_DIM_SENSOR_SCREEN_OFF);
        } else {
            unlockScreen(PROXIMITY_DIM_ALL);
        }
    }

    public void lockScreen(int prMode) {
        // Acts only when prMode contains the current mode's bit: with mode 2 (custom), prMode 7
        // gives 2&7 = 2 and goes on, while prMode 1 gives 0 and does nothing.
        if ((mProximityMode & prMode) == mProximityMode) {
            try {
                if (PROXIMITY_DIM_SENSOR_SCREEN_OFF == mProximityMode) {
                    // System lock the screen
                    if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                        proximityWakeLock.acquire();
                    }
                } else if (PROXIMITY_DIM_SENSOR_CUSTOM == mProximityMode) {
                    // Mute the screen
                    if (lockerLayout != null) {
                        lockerLayout.show();
                    }
                } else if (PROXIMITY_DIM_NO_SENSOR == mProximityMode && lockerLayout != null) {
                    // Restart the locker timer
                    if (lockerLayout.isLocked()) {
                        lockerLayout.show();
                    } else {
                        // A locker that is not yet locked is shown with 6000 passed to show; one
                        // that is already locked gets the plain show call.
                        lockerLayout.show(6000);
                    }
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "lockScreen:", t);
            }
        }
    }
    
    /**
     * Same mode test as lockScreen; the no-sensor mode has no branch here, so unlocking leaves its
     * layout as it is.
     */
    public void unlockScreen(int prMode) {
        if ((mProximityMode & prMode) == mProximityMode) {
            try {
                if (PROXIMITY_DIM_SENSOR_SCREEN_OFF == mProximityMode) {
                    // System unlock the screen
                    if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                        proximityWakeLock.release();
                    }
                } else if (PROXIMITY_DIM_SENSOR_CUSTOM == mProximityMode) {
                    // Unmute the view
                    if (lockerLayout != null) {
                        lockerLayout.hide();
                    }
                }
            } catch (Throwable t) {
                MarketLog.e(TAG, "unlockScreen:error:", t);
            }
        }
    }
    
    /**
     * Proximity listener 
     */
    private class ProximityListener implements SensorEventListener {
        
        private static final String TAG = "[EASIIO]ProximityListener";

        // The threshold value, measured in cm.
        private static final float PROXIMITY_THRESHOLD = 5.0f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Get the sensor value.
            float distance = event.values[0];
            boolean tooClose = false;
            // Decide if the object is close or far
            if (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor.getMaximumRange()) {
                tooClose = true;
            }
            if (tooClose) {
                // Passing only the custom bit means these calls do nothing in any other mode.
                lockScreen(PROXIMITY_DIM_SENSOR_CUSTOM);
            } else {
                unlockScreen(PROXIMITY_DIM_SENSOR_CUSTOM);
            }
        }

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

    }
}
