/*
 * Feeds magnetic field sensor events into dispatchReading as MagneticFieldReading objects.
 * getInstance holds one shared provider. The constructor finds the default magnetic field sensor
 * and builds the listener, which start() registers and stop() unregisters, with running tracking
 * that state. Each reading carries the wall-clock delivery time, an estimated sample time and the
 * raw nanosecond event timestamp.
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

public class MagneticFieldSensorProvider extends DetectorBase {
    public final Sensor sensor;
    public final SensorManager sensorManager;
    public final SensorEventListener sensorEventListener;

    @SuppressLint("StaticFieldLeak")
    public static MagneticFieldSensorProvider instance;

    public static MagneticFieldSensorProvider getInstance(@NonNull final Context context, int sampleRate) {
        // Once an instance exists, the context and sampleRate of later calls are ignored; the
        // inner else runs only if another thread created the instance between the two checks.
        if (instance == null) {
            synchronized (MagneticFieldSensorProvider.class) {
                if (instance == null) {
                    instance = new MagneticFieldSensorProvider(context, sampleRate);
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

    public MagneticFieldSensorProvider(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        stateType = SensorType.MagneticField;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Events from any sensor whose type differs from stateType's code are ignored.
                if (event.sensor.getType() == stateType.getCode()) {
                    // scannedTimestamp example: a sample whose event.timestamp lags
                    // elapsedRealtimeNanos by 15,000,000 ns gets now minus 15 ms.
                    dispatchReading(
                            MagneticFieldReading.builder()
                            .setValues(event.values)
                            .setAccuracy(event.accuracy)
                            .timestamp(System.currentTimeMillis())
                                    .scannedTimestamp(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000)
                                    .systemTime(event.timestamp)
                            .build()
                    );
                }
            }

            // No accuracy tracking here; each reading's accuracy comes from its own event.
            @Override
            public void onAccuracyChanged(Sensor sensor, int eventAccuracy) {

            }
        };
    }

    public void start() {
        running = true;
        // Registration always uses SENSOR_DELAY_GAME. A sampleRate of -1 skips both registration
        // and onStarted, while running stays true.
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
