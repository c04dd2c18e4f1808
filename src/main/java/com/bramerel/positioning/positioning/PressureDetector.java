/*
 * Streams raw barometer readings. While registered at game rate, it turns each pressure event into
 * a PressureReading and hands it to the listener. Unlike the other detectors, it keeps no state
 * between events and needs no reset.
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

/**
 * 监听压力传感器读数{@link PressureReading}
 */
public class PressureDetector extends DetectorBase {

    /**
     * SensorManager instance
     */
    public final SensorManager sensorManager;
    /**
     * 气压计传感器
     */
    public final Sensor pressureSensor;

    @SuppressLint("StaticFieldLeak")
    public static PressureDetector instance;

    /**
     * 压力传感器监听器
     */
    public final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // An event passes only when its sensor type equals the code of stateType, which the
            // constructor sets to Pressure.
            if (event.sensor.getType() == PressureDetector.this.stateType.getCode()) {
                // scannedTimestamp converts the event time to wall-clock milliseconds by treating
                // event.timestamp as elapsedRealtimeNanos time: an event 20,000,000 ns old gets a
                // value 20 ms before now. systemTime keeps the raw nanoseconds.
                dispatchReading(PressureReading.builder()
                        .setValues(event.values)
                        .setAccuracy(event.accuracy)
                        .timestamp(System.currentTimeMillis())
                        .scannedTimestamp(System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - event.timestamp)/1000000)
                        .systemTime(event.timestamp)
                        .build());
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public PressureDetector(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.stateType = SensorType.Pressure;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    /**
     * Once an instance exists, only the context and sample rate of the first call are used.
     */
    public static PressureDetector getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (PressureDetector.class) {
                if (instance == null) {
                    instance = new PressureDetector(context, sampleRate);
                } else {
                    instance.sampleRate = sampleRate;
                }
            }
        }
        return instance;
    }

    @Override
    public SensorType getStateType() {
        return this.stateType;
    }

    @Override
    public void start() {
        running = true;
        // A sample rate of -1 registers nothing. Any other value only allows registration here,
        // since every matching event is dispatched.
        if (getSampleRate() != -1) {
            sensorManager.registerListener(sensorListener, pressureSensor, SensorManager.SENSOR_DELAY_GAME);
            if (listener != null) listener.onStarted(stateType);
        }
    }

    @Override
    public void stop() {
        running = false;
        // Unregisters and reports onStopped even when start registered nothing.
        sensorManager.unregisterListener(sensorListener, pressureSensor);
        if (listener != null) listener.onStopped(stateType);
    }

}
