/*
 * Feeds gravity sensor events into dispatchReading as GravityReading objects. getInstance keeps
 * one shared provider. The constructor looks up the default gravity sensor and builds the
 * listener, which start() registers and stop() unregisters. Each reading carries the wall-clock
 * time of delivery, an estimate of when the sample was taken and the raw event timestamp.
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

public class GravitySensorProvider extends DetectorBase {
    public final Sensor sensor;
    public final SensorManager sensorManager;
    public final SensorEventListener sensorEventListener;
    @SuppressLint("StaticFieldLeak")
    public static GravitySensorProvider instance;

    /**
     * Later calls return the existing instance without applying their context or sampleRate.
     */
    public static GravitySensorProvider getInstance(@NonNull final Context context, int sampleRate) {
        if (instance == null) {
            synchronized (GravitySensorProvider.class) {
                if (instance == null) {
                    instance = new GravitySensorProvider(context, sampleRate);
                } else {
                    instance.sampleRate = sampleRate;
                }
            }
        }
        return instance;
    }

    public GravitySensorProvider(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        stateType = SensorType.Gravity;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Only events whose sensor type matches stateType's code become readings.
                if (event.sensor.getType() == stateType.getCode()) {
                    // scannedTimestamp subtracts the sample's age, elapsedRealtimeNanos minus
                    // event.timestamp, converted to milliseconds: a sample 20,000,000 ns old gives
                    // now minus 20 ms. systemTime keeps the raw nanosecond timestamp.
                    dispatchReading(
                            GravityReading.builder()
                                    .setValues(event.values)
                                    .setAccuracy(event.accuracy)
                                    .timestamp(System.currentTimeMillis())
                                    .scannedTimestamp(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000)
                                    .systemTime(event.timestamp)
                                    .build()
                    );
                }
            }

            // Accuracy changes are not tracked here; each reading carries event.accuracy instead.
            @Override
            public void onAccuracyChanged(Sensor sensor, int eventAccuracy) {

            }
        };
    }

    @Override
    public SensorType getStateType() {
        return stateType;
    }

    public void start() {
        running = true;
        // The sensor always registers at SENSOR_DELAY_GAME; sampleRate only decides, through -1,
        // whether it registers at all.
        if (sampleRate != -1) {
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            if (listener != null) {
                listener.onStarted(stateType);
            }
        }
    }

    public void stop() {
        running = false;
        sensorManager.unregisterListener(sensorEventListener, sensor);
        if (listener != null) {
            listener.onStopped(stateType);
        }
    }
}
