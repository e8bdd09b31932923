/*
 * Singleton that streams accelerometer and gyroscope readings to the native engine while it is
 * started. start gets the SensorManager from the context stored by MaxstAR.init, so init must run
 * first. It registers one shared listener for each of these sensors that the device has, and stop
 * unregisters that listener from all of them at once. A non-null sensorManager marks the started
 * state, so a repeated start or stop does nothing.
 */
package com.jalvolix.ar;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorDevice {

    private static final SensorDevice instance = new SensorDevice();

    private SensorManager sensorManager = null;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each event passes its sensor type, value array and nanosecond timestamp on
            // unchanged.
            MaxstARJNI.setSensorData(event.sensor.getType(), event.values, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public static SensorDevice getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (sensorManager != null) {
            return;
        }
        sensorManager = (SensorManager) MaxstAR.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        register(Sensor.TYPE_ACCELEROMETER);
        register(Sensor.TYPE_GYROSCOPE);
    }

    public synchronized void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
            sensorManager = null;
        }
    }

    private void register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        // A sensor the device lacks is skipped, so without a gyroscope the accelerometer data
        // still flows.
        if (sensor != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }
}
