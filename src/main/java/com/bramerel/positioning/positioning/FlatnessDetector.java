/*
 * Detects whether the device lies flat by averaging the last 15 absolute values of the second and
 * third orientation-sensor axes. A single shared instance comes from getInstance. start must run
 * before samples arrive, because reset creates the lists that processSample fills. When the flat
 * or non-flat verdict changes, notifyState may emit a PostureDetectorReading, thinned by the
 * sample rate.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlatnessDetector extends DetectorBase {
    /**
     * SensorManager instance
     */
    public final SensorManager sensorManager;
    /**
     *  Orientation sensor
     */
    public final Sensor orientationSensor;

    public FlatState flatState;

    @SuppressLint("StaticFieldLeak")
    public static FlatnessDetector instance;

    /**
     * Number of state notifications
     */
    public int eventCount;

    /**
     * Last 15 values of angle z
     */
    public List<Double> zList;
    /**
     * Last 15 values of angle y
     */
    public List<Double> yList;

    public final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            processSample(event);
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    /**
     * Fields are set directly here, and a device without the requested sensor leaves
     * orientationSensor null.
     */
    public FlatnessDetector(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.stateType = SensorType.PostureDetector;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        orientationSensor = sensorManager.getDefaultSensor(SensorType.Orientation.getCode());
    }

    /**
     * Once an instance exists, later calls return it unchanged and ignore the context and sample
     * rate passed in. The rate is overwritten only when another thread created the instance
     * between the two null checks.
     */
    public static FlatnessDetector getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (FlatnessDetector.class) {
                if (instance == null) {
                    instance = new FlatnessDetector(context, sampleRate);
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

    /**
     * Start data collecting
     */
    @Override
    public void start() {
        running = true;
        // A sample rate of -1 leaves running true but registers nothing and sends no onStarted
        // callback.
        if (getSampleRate() != -1) {
            reset();
            sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_FASTEST);
            if (listener != null) listener.onStarted(stateType);
        }
    }

    @Override
    public void stop() {
        running = false;
        if (orientationSensor != null) {
            sensorManager.unregisterListener(sensorListener, orientationSensor);
        }
        if (listener != null) listener.onStopped(stateType);
    }

    public final void processSample(SensorEvent event) {
        float[] values = event.values;
        double y = values[1];
        double z = values[2];

        yList.add(y);
        zList.add(z);
        // Keeps a rolling window of at most 15 samples. Both lists grow and shrink together, so
        // index i in each comes from the same event.
        if (yList.size() > 15) {
            yList.remove(0);
            zList.remove(0);
        }

        double yTotal = 0.0;
        double zTotal = 0.0;
        for (int i = 0; i < yList.size(); i++) {
            yTotal += Math.abs(yList.get(i));
            zTotal += Math.abs(zList.get(i));
        }
        double yAvg = yTotal / yList.size();
        double zAvg = zTotal / zList.size();

        // Example: after 15 samples whose absolute second-axis values average 10 and third-axis
        // values average 5, the device is Flat. A third-axis average of 30 or more makes it
        // NonFlat.
        if (yAvg < 80 && zAvg < 30) {
            // flatState is null right after reset, so the first sample always leads to a
            // notifyState call.
            if (this.flatState != FlatState.Flat) {
                notifyState(FlatState.Flat, new Date().getTime(), event.accuracy);
            }
            this.flatState = FlatState.Flat;
        } else {
            if (this.flatState != FlatState.NonFlat) {
                notifyState(FlatState.NonFlat, new Date().getTime(), event.accuracy);
            }
            this.flatState = FlatState.NonFlat;
        }
    }

    public final void reset() {
        eventCount = 0;
        zList = new ArrayList<>();
        yList = new ArrayList<>();
        flatState = null;
    }

    public final void notifyState(FlatState flatState, long timestamp, int accuracy) {
        // Only every sampleRate-th notification is dispatched, counting from zero. With a rate of
        // 3, calls 0, 3 and 6 send readings, while the counter advances on every call.
        if (getSampleRate() == 1 || eventCount % getSampleRate() == 0) {
            dispatchReading(PostureDetectorReading.builder()
                    .timestamp(System.currentTimeMillis())
                    .setPostureState(flatState)
                    .setAccuracy(accuracy)
                    .build());
        }
        eventCount++;
    }
}
