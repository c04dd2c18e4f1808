/*
 * Republishes the platform rotation vector as RotationVectorReading objects. Each matching event
 * is converted into the shared rotationVector quaternion and passed to emitReading, which thins
 * readings by sampleRate and negates w on a copy before dispatch. Both the rotation vector and the
 * magnetic field sensors are registered at game rate, but only events whose type equals
 * stateType's code are converted.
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
import java.util.List;

public class RotationVectorSensor extends DetectorBase {

    public final SensorManager sensorManager;

    public final List<Sensor> sensors = new ArrayList<Sensor>();

    /**
     * A single quaternion overwritten on every matching event.
     */
    public final Quaternion rotationVector = new Quaternion();

    public int accuracy;

    /**
     * Counts emitReading calls for the sampleRate thinning; start sets it back to zero.
     */
    public int sampleCount = 0;

    @SuppressLint("StaticFieldLeak")
    public static RotationVectorSensor instance;


    public final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == stateType.getCode()) {
                float[] quaternion = new float[4];
                // The platform call writes the scalar part first; set receives the vector part and
                // then the negated scalar part, and emitReading negates w again on a copy.
                SensorManager.getQuaternionFromVector(quaternion, event.values);
                rotationVector.set(
                        quaternion[1],
                        quaternion[2],
                        quaternion[3],
                        -quaternion[0]
                );
                emitReading(rotationVector);

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Default empty implementation.
        }
    };

    public RotationVectorSensor(Context context, int sampleRate) {
        this.context = context;
        stateType = SensorType.RotationVector;

        this.sampleRate = sampleRate;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Lazily creates the shared instance under the class lock; a call that finds instance already
     * set returns it without changing sampleRate.
     */
    public static RotationVectorSensor getInstance(@NonNull Context context, int sampleRate) {
        // 双重判空加锁
        if (instance == null) {
            synchronized (RotationVectorSensor.class) {
                if (instance == null) {
                    instance = new RotationVectorSensor(context, sampleRate);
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
        // A sampleRate of -1 sets running but registers nothing and sends no onStarted; there is
        // no state reset here, so rotationVector keeps its last value between runs.
        if (this.sampleRate != -1) {
            for (Sensor sensor : this.sensors) {
                sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
                // Clearing the count restarts the sampleRate thinning for the new run.
                sampleCount = 0;
            }
            if (listener != null) {

                listener.onStarted(this.stateType);
            }
        }
    }

    @Override
    public void stop() {
        this.running = false;
        for (Sensor sensor : this.sensors) {
            sensorManager.unregisterListener(sensorEventListener, sensor);
        }
        if (listener != null) {
            listener.onStopped(this.stateType);
        }
    }

    /**
     * Publishes on call 0 and on every sampleRate-th call after it, and sampleRate 1 sends every
     * event. Example: sampleRate 3 sends calls 0, 3 and 6. The counter advances whether or not a
     * reading is sent.
     */
    public final void emitReading(Quaternion rotation) {

        if (sampleRate == 1 || ((sampleCount % sampleRate) == 0)) {
            // Flip the sign of w on a copy before publishing
            Vector4 finalRotation = rotation.clone();
            finalRotation.setW(-finalRotation.getW());

            // Stamped with wall-clock milliseconds, not the event's own nanosecond timestamp.
            long timestamp = System.currentTimeMillis();
            RotationVectorReading reading = RotationVectorReading.builder()
                    .timestamp(timestamp)
                    .values(finalRotation.getValues())
                    .accuracy(accuracy)
                    .build();
            dispatchReading(reading);
        }
        sampleCount++;
    }
}
