/*
 * Decides between Walking and Standing from accelerometer samples by tracking peaks and troughs of
 * the scaled mean of the three axes. processSample relies on per-run state that reset creates, and
 * start calls reset before it registers the listener. A swing counts as a step when it is large
 * enough, close in size to the previous swing and passes the side check. Many small swings in a
 * row mean Standing. Changes go through notifyState, which thins dispatches by the sample rate.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

public class MotionStateDetector extends DetectorBase {

    /**
     * SensorManager instance
     */
    public final SensorManager sensorManager;
    /**
     * Accelerometer instance
     */
    public final Sensor accelerometer;

    @SuppressLint("StaticFieldLeak")
    public static MotionStateDetector instance;
    /**
     * Types of states
     */
    public MotionState motionState;

    /**
     * Minimum distance between the latest minimum and maximum, in scaled units, for a swing to
     * count as a possible step.
     */
    public static float peakThreshold = 4.5f;

    /**
     * Number of iterations at which the state has not changed
     */
    public int stillCount;

    /**
     * Number of state notifications
     */
    public int sampleCount;
    public final float baseline = 480 * 0.5f;
    /**
     * offsets[1] works out to about -4, so each axis becomes 240 minus four times its raw value. A
     * swing above 4.5 therefore needs a change of a little over 1.1 in the averaged raw values.
     */
    public final float[] offsets = new float[]{-(baseline * 0.05098581f), -(baseline * 0.016666668f)};

    /**
     * Last value
     */
    public float[] lastValue;
    public float[] lastDiff;
    public int lastSide;
    public float[] spread;
    public float[][] history;

    public final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            processSample(event);
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public MotionStateDetector(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        this.stateType = SensorType.MotionState;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(SensorType.Accelerometer.getCode());
    }

    public static MotionStateDetector getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (MotionStateDetector.class) {
                if (instance == null) {
                    instance = new MotionStateDetector(context, sampleRate);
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
        if (getSampleRate() != -1) {
            reset();
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
            if (listener != null) listener.onStarted(stateType);
        }
    }
    @Override
    public void stop() {
        running = false;
        if (accelerometer != null) {
            sensorManager.unregisterListener(sensorListener, accelerometer);
        }
        if (listener != null) listener.onStopped(stateType);
    }

    public final void processSample(SensorEvent event) {
        float[] values = new float[3];
        System.arraycopy(event.values, 0, values, 0, values.length);
        float value = 0;
        for (int i = 0; i < values.length; i++) {
            values[i] = baseline + offsets[1]  * values[i];
            value += values[i];
        }
        value /= 3;
        // Float.compare gives only the sign of the change. An extremum is found when this sign is
        // the negation of the previous one, which also holds when two successive diffs are both
        // zero.
        float diff = Float.compare(value, lastValue[0]);
        if (diff == -lastDiff[0]) { //extremum detected

            int extType = (diff > 0) ? 0 : 1; //minimum or maximum?
            // history[0][0] holds the latest minimum and history[1][0] the latest maximum. The
            // extremum is the previous value, because the direction only reverses on this sample.
            history[extType][0] = lastValue[0];
            int oppositeType = 1 - extType;
            float dis = Math.abs(history[extType][0] - history[oppositeType][0]);
            if (dis > peakThreshold) {
                // True unless the last accepted swing ended on the opposite type. A value of -1,
                // set by reset or by a rejected swing, always passes.
                boolean alternating = (lastSide != oppositeType);
                // Together these accept a swing between 2/3 and 3 times the previous one.
                // After a swing of 6, the next must lie between 4 and 18.
                boolean aboveMinSpread = spread[0] * 2.0f / 3.0f < dis;
                boolean belowMaxSpread = spread[0] > dis / 3.0f;

                // Right after reset spread[0] is 0, so the first large swing fails belowMaxSpread
                // and only records its size. The next swing is then compared against that size.
                if (belowMaxSpread && aboveMinSpread && alternating) {
                    stillCount = 0;
                    if (this.motionState != MotionState.Walking) {
                        this.motionState = MotionState.Walking;
                        notifyState(MotionState.Walking, event.accuracy);
                    }
                    lastSide = extType;
                } else {
                    lastSide = -1;
                }
            } else {
                // Only swings at or under the threshold increase stillCount. Standing is reported
                // once 51 of them occur with no accepted step in between.
                stillCount++;
                if (this.motionState != MotionState.Standing && stillCount > 50) {
                    this.motionState = MotionState.Standing;
                    notifyState(MotionState.Standing, event.accuracy);
                }
            }
            spread[0] = dis;
        }
        lastDiff[0] = diff;
        lastValue[0] = value;
    }

    public final void reset() {
        lastSide = -1;
        motionState = null;
        sampleCount = 0;
        stillCount = 0;
        lastDiff = new float[6];
        history = new float[][] {new float[6], new float[6]};
        spread = new float[6];
        lastValue = new float[6];
    }

    public final void notifyState(MotionState motionState, int accuracy) {
        if (getSampleRate() == 1 || sampleCount % getSampleRate() == 0) {
            dispatchReading(MotionStateReading.builder()
                    .timestamp(System.currentTimeMillis())
                    .setMotionState(motionState)
                    .setAccuracy(accuracy)
                    .build());
        }
        sampleCount++;
    }


}
