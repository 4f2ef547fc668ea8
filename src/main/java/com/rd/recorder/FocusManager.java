/*
 * Turns accelerometer readings into focus checks: a check fires when the device comes to rest
 * after it has moved. startFocus registers the shared instance as the sensor listener and clears
 * the previous sample. Each sensor event compares the new reading with the last one, flags
 * movement on a large change, and calls the callback once a later small change follows. release
 * unregisters the listener, drops the callback and clears the singleton, so the next getInstance
 * builds a fresh one.
 */
package com.rd.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the accelerometer and asks for a focus check once the device settles after moving.
 */
class FocusManager implements SensorEventListener {
    interface FocusCallback {
        void onFocusCheck();
    }

    private static FocusManager instance;
    private final SensorManager sensorManager;
    private FocusCallback callback;
    private boolean moving;
    private float lastX, lastY, lastZ;
    private boolean hasLast;

    private FocusManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    static synchronized FocusManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // activity.
            instance = new FocusManager(context.getApplicationContext());
        }
        return instance;
    }

    void setCallback(FocusCallback callback) {
        this.callback = callback;
    }

    void startFocus() {
        // Clearing the last sample stops the first reading after a restart from being compared
        // with a stale one.
        hasLast = false;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void stopFocus() {
        sensorManager.unregisterListener(this);
    }

    void release() {
        stopFocus();
        callback = null;
        synchronized (FocusManager.class) {
            instance = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        if (hasLast) {
            // The change is the sum of the absolute changes on the three axes. For example, a move
            // from (0, 9.8, 0) to (1, 9.0, 0.2) gives 1 + 0.8 + 0.2 = 2.0, which is above 1.5, so
            // movement is flagged.
            float delta = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
            if (delta > 1.5f) {
                moving = true;
            } else if (moving && delta < 0.3f) {
                // A change under 0.3 after a move counts as settled. The flag is cleared before
                // the callback, so one settle gives one check. Changes between 0.3 and 1.5 leave
                // the state as it is.
                moving = false;
                if (callback != null) {
                    callback.onFocusCheck();
                }
            }
        }
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
