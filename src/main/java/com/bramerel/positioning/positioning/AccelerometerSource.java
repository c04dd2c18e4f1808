/*
 * Turns accelerometer sensor events into AccelerometerReading objects and hands them to
 * dispatchReading, which comes from DetectorBase. A single shared instance comes from getInstance.
 * start registers the anonymous listener with the SensorManager, stop unregisters it, and each
 * reports the change to the optional listener. The listener checks each event's sensor type
 * against stateType before it builds a reading.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

public class AccelerometerSource extends DetectorBase {
    @SuppressLint("StaticFieldLeak")
    public static AccelerometerSource instance = null;
    /**
     * Callback object that is registered in start and unregistered in stop, so the same reference
     * must be used for both calls.
     */
    public final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only events whose sensor type equals the code of stateType become readings; any
            // other event is dropped.
            if (event.sensor.getType() == stateType.getCode()) {
                // event.timestamp is nanoseconds since boot; convert it to wall-clock milliseconds
                dispatchReading(AccelerometerReading.newBuilder()
                        .setValues(event.values)
                        .setAccuracy(event.accuracy)
                        .timestamp(System.currentTimeMillis())
                        .scannedTimestamp(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000)
                        .systemTime(event.timestamp)
                        .build());
            }
        }
    };
    public final SensorManager sensorManager;
    public final Sensor sensor;

    public AccelerometerSource(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        stateType = SensorType.Accelerometer;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Once an instance exists, later calls return it unchanged and ignore the given context and
     * sampleRate. The else branch runs only if another thread created the instance between the two
     * null checks.
     */
    public static AccelerometerSource getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (AccelerometerSource.class) {
                if (instance == null) instance = new AccelerometerSource(context, sampleRate);
                else instance.sampleRate = sampleRate;
            }
        }
        return instance;
    }

    @Override
    public SensorType getStateType() {
        return stateType;
    }

    @Override
    public void start() {
        running = true;
        // A sampleRate of -1 marks the source as running but registers nothing and does not call
        // onStarted.
        if (sampleRate == -1) return;
        // The delivery rate is always SENSOR_DELAY_GAME; sampleRate only acts as the -1 on/off
        // switch here.
        sensorManager.registerListener(sensorEventListener,
                sensor,
                SensorManager.SENSOR_DELAY_GAME);
        if (listener != null) listener.onStarted(stateType);
    }

    @Override
    public void stop() {
        running = false;
        // Unregisters and calls onStopped even if start returned early and never registered.
        sensorManager.unregisterListener(sensorEventListener, sensor);
        if (listener != null) listener.onStopped(stateType);
    }
}
