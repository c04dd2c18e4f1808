/*
 * Feeds gyroscope sensor events into dispatchReading as GyroscopeReading objects, through one
 * shared instance from getInstance. The constructor finds the default gyroscope and builds the
 * listener, which start() registers at SENSOR_DELAY_GAME and stop() unregisters. Unlike the
 * gravity and magnetic field providers, a reading's timestamp is the estimated time the sample was
 * taken rather than the delivery time, and systemTime is in milliseconds.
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

public class GyroscopeSensorProvider extends DetectorBase {
    public final Sensor sensor;
    public final SensorManager sensorManager;
    public final SensorEventListener sensorEventListener;
    @SuppressLint("StaticFieldLeak")
    public static GyroscopeSensorProvider instance;

    /**
     * An existing instance is returned as is; the context and sampleRate passed on later calls are
     * not applied.
     */
    public static GyroscopeSensorProvider getInstance(@NonNull final Context context, int sampleRate) {
        if (instance == null) {
            synchronized (GyroscopeSensorProvider.class) {
                if (instance == null) {
                    instance = new GyroscopeSensorProvider(context, sampleRate);
                } else {
                    instance.sampleRate = sampleRate;
                }
            }
        }
        return instance;
    }

    @Override
    public SensorType getStateType() {
        return stateType;
    }

    public GyroscopeSensorProvider(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        stateType = SensorType.Gyroscope;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == stateType.getCode()) {
                    // timestamp is now minus the sample's age: with event.timestamp 30,000,000 ns
                    // behind elapsedRealtimeNanos it is now minus 30 ms. systemTime converts
                    // event.timestamp from nanoseconds to milliseconds, so 5,000,000,000 gives
                    // 5000.
                    dispatchReading(
                            GyroscopeReading.builder()
                                    .setValues(event.values)
                                    .accuracy(event.accuracy)
                                    .timestamp(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000)
                                    .systemTime(event.timestamp / 1000000)
                                    .build()
                    );
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int eventAccuracy) {

            }
        };
    }

    public void start() {
        running = true;
        // A sampleRate of -1 keeps running true but registers nothing and sends no onStarted.
        if (sampleRate != -1) {
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            if (listener != null) {
                listener.onStarted(stateType);
            }
        }
    }

    public void stop() {
        running = false;
        // Unregisters and fires onStopped even if start() never registered.
        sensorManager.unregisterListener(sensorEventListener, sensor);
        if (listener != null) {
            listener.onStopped(stateType);
        }
    }
}
