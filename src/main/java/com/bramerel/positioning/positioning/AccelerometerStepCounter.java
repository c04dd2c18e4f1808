/*
 * Counts steps from raw accelerometer samples by tracking peaks and valleys of a smoothed
 * acceleration magnitude. processSample first spends 50 samples measuring the sample period, which
 * sizes the moving-average window that smoothMagnitude uses. Later samples are smoothed and fed
 * through a rising/falling state machine whose fields persist between calls. A step is counted at
 * each valley that follows a large enough armed peak, and each count goes out as a
 * StepCounterReading through dispatchReading. start calls resetState before registering, so every
 * run calibrates again.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

public class AccelerometerStepCounter extends DetectorBase {

    public final SensorManager sensorManager;

    public final Sensor stepSensor;

    /**
     * Looked up again on each start; stop unregisters it when non-null.
     */
    public Sensor accelerometer;

    /**
     * Ring of the last windowSize raw magnitudes, newest at index 0; null until calibration
     * finishes at the 50th sample.
     */
    public float[] magnitudeWindow;
    public int windowSize;
    /**
     * Mean milliseconds between samples; zero means calibration is still running, and
     * processSample picks its branch on that.
     */
    public float samplePeriod;
    public long firstTimestamp;
    /**
     * Counts samples only during calibration; it stops growing once samplePeriod is set.
     */
    public long sampleCount;
    /**
     * Time of the 50th sample, when the sample period was measured.
     */
    public long calibrationEnd;
    //总和和平滑幅度
    public float smoothedSum;
    /**
     * Last smoothed magnitude and its time; each call compares the new smoothed value against
     * these to detect a turn of the curve.
     */
    public float previousMagnitude;
    public long previousTimestamp;

    /**
     * Time of the last counted step, used to keep steps more than 300 ms apart.
     */
    public long lastStepTime;

    /**
     * Most recent local minimum of the smoothed curve, recorded when the curve turns upward.
     */
    public float valleyMagnitude;
    public long valleyTime;
    /**
     * Most recent accepted local maximum; a later valley must lie more than 2.8 below
     * peakMagnitude for a step.
     */
    public float peakMagnitude;
    public long peakTime;
    /**
     * Set when a new extreme of the curve has been recorded; the next rise
     * may then count as a step.
     */
    public boolean stepArmed;
    // Whether or not the plot of the signal is rising
    public boolean risingPhase;

    /**
     * Total steps since the last resetState; each dispatched reading carries this running total.
     */
    public int stepCount;


    /**
     * Single shared instance created by getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    public static AccelerometerStepCounter instance;

    public final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Timestamps are wall-clock milliseconds rather than event.timestamp, so the 60 ms
            // window and the 300 ms and 250 ms gaps are all in milliseconds.
            if (event.sensor.getType() == SensorType.Accelerometer.getCode()) {

                // Take note of the accelerometer events we got
                processSample(
                        event.values,
                        System.currentTimeMillis(),
                        event.accuracy
                );
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Default empty implementation.
        }
    };


    public AccelerometerStepCounter(Context context, int sampleRate) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        stateType = SensorType.StepCounter;
        stepSensor = sensorManager.getDefaultSensor(stateType.getCode());
        this.sampleRate = sampleRate;
    }

    /**
     * Lazily creates the shared instance under the class lock, keeping the first caller's context
     * and sampleRate; a call that finds instance already set returns it without changing
     * sampleRate.
     */
    public static AccelerometerStepCounter getInstance(@NonNull Context context, int sampleRate) {
        // 双重判空加锁
        if (instance == null) {
            synchronized (AccelerometerStepCounter.class) {
                if (instance == null) {
                    instance = new AccelerometerStepCounter(context, sampleRate);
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

    @Override
    public void start() {
        this.running = true;
        // A sampleRate of -1 sets running to true but registers nothing and sends no onStarted.
        if (this.sampleRate != -1) {
            // Resetting first makes each start recalibrate from a fresh 50 samples.
            resetState();
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);

            if (listener != null) {

                listener.onStarted(this.stateType);
            }
        }
    }

    @Override
    public void stop() {
        this.running = false;
        if (this.stepSensor != null) {
            sensorManager.unregisterListener(sensorEventListener, this.stepSensor);
        }
        if (this.accelerometer != null) {
            sensorManager.unregisterListener(sensorEventListener, this.accelerometer);
        }
        if (listener != null) {

            listener.onStopped(this.stateType);
        }
    }

    /**
     * Calibrates on the first 50 samples, then smooths each later sample and looks for turns of
     * the curve; the sample that completes calibration is not itself smoothed.
     */
    public void processSample(float[] values, long timestamp, int accuracy) {

        if (this.samplePeriod == 0) {
            if (firstTimestamp == 0) {
                firstTimestamp = timestamp;
            }
            sampleCount += 1;
            //计算前50个值上的样本周期设置窗口大小
            if (sampleCount == 50) {
                calibrationEnd = timestamp;
                // Fifty samples give 49 intervals. Example: first at 1000 ms and 50th at 1245 ms
                // gives 245 / 49 = 5 ms per sample.
                samplePeriod = (float) ((timestamp - firstTimestamp) / 49.0);

                // 基于采样时间计算窗口大小
                // The window spans about 60 ms of samples
                float smoothingWindowMs = 60f;
                // With 5 ms samples the window is 60 / 5 = 12 slots; the int cast truncates, so 7
                // ms gives 8.
                windowSize = (int) (smoothingWindowMs / samplePeriod);
                // A period above 60 ms truncates to 0, and smoothMagnitude divides by windowSize
                // and indexes windowSize - 1, so at least one slot is kept.
                if (windowSize == 0) windowSize = 1;
                magnitudeWindow = new float[windowSize];
            }

        } else {
            // 计算下一步! 首先在来自加速计的每个输入值中运行一个移动平均线
            float prevMag = previousMagnitude;
            long prevTime = previousTimestamp;
            // 用移动平均函数算出梯度平均值
            float smoothedM = smoothMagnitude((float) Math.sqrt(Math.pow(values[0], 2) + Math.pow(values[1], 2) + Math.pow(values[2], 2)));
            previousMagnitude = smoothedM;
            previousTimestamp = timestamp;
            // The curve turned upward, so prevMag is a local minimum; valleyMagnitude holds it.
            if (smoothedM > prevMag && !this.risingPhase) {
                // We just started rising, record the turning point
                valleyMagnitude = prevMag;
                valleyTime = prevTime;
                this.risingPhase = true;
                // We need to ensure that we have confidence in our signal by looking at
                // the actual values in the wave.
                float peakValleyDiff = peakMagnitude - prevMag;
                // Example: a peak of 12.6 and a valley of 9.5 differ by 3.1, so a step counts if
                // the last step is over 300 ms old and a peak was accepted since then.
                if (peakValleyDiff > 2.8f &&
                        (prevTime - this.lastStepTime) > 300 &&
                        stepArmed) {
                    // We record the last step time to ensure that we aren't over-stepping:
                    // at most one step per 300 ms.
                    this.lastStepTime = prevTime;
                    // Disarming means no later valley can count until a new peak is accepted.
                    this.stepArmed = false;

                    stepCount += 1;
                    dispatchReading(StepCounterReading.builder()
                            .timestamp(timestamp)
                            .counter(stepCount)
                            .accuracy(accuracy)
                            .build());
                }
            }
            // 计算时检测峰谷
            if (this.previousMagnitude < prevMag && this.risingPhase) {
                // We just changed from rising to falling of the curve
                if (prevMag > peakMagnitude) {
                    // A maximum higher than the stored peak always replaces it and arms a step.
                    peakMagnitude = prevMag;
                    peakTime = prevTime;
                    stepArmed = true;
                } else if (prevMag - valleyMagnitude > 1.0f && (prevTime - peakTime) > 250) {
                    peakMagnitude = prevMag;
                    peakTime = prevTime;
                    stepArmed = true;
                }
                // Cleared even when no peak was accepted, so the next upturn is again checked as a
                // valley.
                this.risingPhase = false;
            }
        }
    }

    /**
     * Restores every field to its starting value; risingPhase starts true so the first upturn
     * after calibration is not taken as a valley, and windowSize 4 is overwritten during
     * calibration.
     */
    public final void resetState() {
        magnitudeWindow = null;
        windowSize = 4;
        samplePeriod = 0f;
        firstTimestamp = 0L;
        sampleCount = 0L;
        calibrationEnd = 0L;

        smoothedSum = 0f;
        previousMagnitude = 0f;
        previousTimestamp = 0L;
        lastStepTime = 0;

        valleyMagnitude = 0f;
        valleyTime = 0L;
        peakMagnitude = 0f;
        peakTime = 0L;
        stepArmed = false;
        risingPhase = true;
        stepCount = 0;
    }

    /**
     * Must run only after calibration has created magnitudeWindow. Keeps a running sum instead of
     * re-adding the window: subtracts the oldest value at the last index, adds the new one, shifts
     * every slot one place toward the end and stores the new value at index 0. Empty slots start
     * at zero, so early results are low: with 4 slots and a first magnitude of 10 it returns 10 /
     * 4 = 2.5.
     */
    public final float smoothMagnitude(float newMagnitude) {
        smoothedSum -= magnitudeWindow[windowSize - 1];
        smoothedSum += newMagnitude;

        for (int i = windowSize - 1; i >= 0; i--) {
            if (i == 0) magnitudeWindow[i] = newMagnitude;
            else magnitudeWindow[i] = magnitudeWindow[i - 1];
        }

        return smoothedSum / windowSize;
    }
}
