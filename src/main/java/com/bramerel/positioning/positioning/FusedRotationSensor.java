/*
 * Produces a device orientation by integrating gyroscope rates into a quaternion and pulling it
 * toward the platform rotation vector. The listener's three branches share state: rotation-vector
 * events refresh rotationVector and seed fusedOrientation once, gyroscope events advance
 * fusedOrientation and decide what to publish, and magnetic-field events only update the accuracy
 * attached to readings. Every published value passes through emitReading, which thins readings by
 * sampleRate. start resets state before registering, so the first rotation vector reseeds the
 * orientation and the first gyroscope event only records a timestamp.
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

public class FusedRotationSensor extends DetectorBase {
    public final SensorManager sensorManager;
    public final List<Sensor> sensors = new ArrayList<>();
    /**
     * Latest gyroscope angular speed in rad/s; it also gates the panic reset.
     */
    public double gyroMagnitude = 0.0;

    /**
     * Reused on each gyroscope event to hold that event's small incremental rotation.
     */
    public Quaternion gyroDelta;
    public Quaternion fusedOrientation;
    public Quaternion rotationVector;
    /**
     * False until the first rotation vector has seeded fusedOrientation.
     */
    public boolean initialized;
    /**
     * Timestamp of the previous gyroscope event in nanoseconds; zero means none has been seen
     * since the last reset.
     */
    public long lastTimestamp;
    /**
     * Last magnetic-field accuracy, attached to every published reading.
     */
    public int accuracy;
    /**
     * Gyroscope events with alignment below 0.65 since the last well-aligned event or reset;
     * alignments between 0.65 and 0.85 leave it unchanged.
     */
    public int resetCounter;
    /**
     * Counts emitReading calls for the sampleRate thinning.
     */
    public int sampleCount;

    @SuppressLint("StaticFieldLeak")
    public static FusedRotationSensor instance;
    public final SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD: {
                    accuracy = event.accuracy;
                    break;
                }
                case Sensor.TYPE_ROTATION_VECTOR: {
                    float[] quaternion = new float[4];
                    // getQuaternionFromVector writes the scalar part first; set receives the
                    // vector part first and the negated scalar last, the same sign convention
                    // gyroDelta uses for w.
                    SensorManager.getQuaternionFromVector(quaternion, event.values);
                    rotationVector.set(
                            quaternion[1],
                            quaternion[2],
                            quaternion[3],
                            -quaternion[0]
                    );
                    // Seed the fused orientation from the first rotation vector
                    if (!initialized) {
                        // Without this seed the gyroscope would integrate from the fresh
                        // Quaternion that resetState creates.
                        fusedOrientation.setFrom(rotationVector);
                        initialized = true;
                    }
                    break;
                }
                case Sensor.TYPE_GYROSCOPE: {
                    final int NANOS_PER_SECOND = 1000000000;
                    // Integrate only once a previous timestamp is known
                    if (lastTimestamp != 0) {
                        final float NS2S = 1.0f / NANOS_PER_SECOND;
                        // Event timestamps are nanoseconds; events 20,000,000 ns apart give dT =
                        // 0.02 s.
                        final float dT = (event.timestamp - lastTimestamp) * NS2S;

                        float axisX = event.values[0];
                        float axisY = event.values[1];
                        float axisZ = event.values[2];

                        // Compute the gyro magnitude
                        gyroMagnitude = Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);

                        // Calculate the unit vector from the gyro rotation
                        final double EPSILON = 0.1f;
                        // Rates at or below 0.1 rad/s skip normalization, so the axis keeps its
                        // raw length; with such a small half-angle the vector part of the delta
                        // stays tiny either way.
                        if (gyroMagnitude > EPSILON) {
                            axisX /= gyroMagnitude;
                            axisY /= gyroMagnitude;
                            axisZ /= gyroMagnitude;
                        }

                        // Integrate the gyroscope data to construct an orientation of how it
                        // has changed (multiplying the unit vector correction and angle rotation)
                        final double rotationAng = gyroMagnitude * dT / 2;
                        final double sinTerm = Math.sin(rotationAng);
                        final double cosTerm = Math.cos(rotationAng);

                        // Construct the delta correction quaternion
                        gyroDelta.setX((float) (sinTerm * axisX));
                        gyroDelta.setY((float) (sinTerm * axisY));
                        gyroDelta.setZ((float) (sinTerm * axisZ));
                        // w is negated to match the convention used when storing rotation vectors.
                        gyroDelta.setW(-(float) cosTerm);

                        // Rotate the current fused orientation by the delta that is represented by
                        // our rotation from the gyroscope.
                        gyroDelta.multiply(fusedOrientation, fusedOrientation);

                        // Check to see if it aligns with the ground truth (rotation vector).
                        final double ALIGNMENT_TOLERANCE_HIGH = .85f;
                        final double ALIGNMENT_TOLERANCE_LOW = .65f;
                        // The absolute dot product measures how close the two orientations are;
                        // abs is needed because q and -q describe the same rotation, so a value
                        // near -1 is also a match.
                        final double align = fusedOrientation.dot(rotationVector);

                        // Under 0.85 the drifting estimate is published as is; only below 0.65
                        // does the event count toward a reset, and between the two the counter is
                        // left unchanged.
                        if (Math.abs(align) < ALIGNMENT_TOLERANCE_HIGH) {
                            // Poor alignment: count towards a panic reset
                            if (Math.abs(align) < ALIGNMENT_TOLERANCE_LOW) {
                                resetCounter += 1;
                            }

                            emitReading(fusedOrientation);

                        } else {
                            // Good alignment: slerp slightly towards the rotation vector to correct drift
                            Quaternion fusedQuaternion = new Quaternion();
                            // A 0.005 step pulls the estimate a small way toward the rotation
                            // vector on each event, removing gyroscope drift gradually instead of
                            // jumping.
                            fusedOrientation.slerp(rotationVector, fusedQuaternion, .005f);
                            emitReading(fusedQuaternion);
                            // Keeping the corrected value makes it the base for the next
                            // integration.
                            fusedOrientation.copyFrom(fusedQuaternion);
                            resetCounter = 0;
                        }

                        // After too many poorly aligned cycles, reset the fused orientation
                        // to the rotation vector while the device is not moving.
                        final int PANIC_RESET_THRESHOLD = 60;
                        // Needs more than 60 poorly aligned events, so the 61st triggers it; while
                        // the device is moving fast the counter keeps growing and the reset is
                        // retried on each later event.
                        if (resetCounter > PANIC_RESET_THRESHOLD) {

                            // If the device is rotating too quickly we don't want to do this
                            // otherwise we may try to reset while the user is shaking the device
                            final double MOTION_THRESHOLD = 3.0;
                            if (gyroMagnitude < MOTION_THRESHOLD) {
                                // emitReading runs twice for this one event, so sampleCount
                                // advances by two.
                                emitReading(rotationVector);
                                fusedOrientation.copyFrom(rotationVector);
                                resetCounter = 0;
                            }
                        }
                    }
                    // Updated on every gyroscope event, including the first, so dT always spans
                    // one event interval.
                    lastTimestamp = event.timestamp;
                    break;
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Default empty implementation.
        }
    };

    /**
     * Collects the default gyroscope, rotation vector and magnetic field sensors; start and stop
     * register and unregister the listener for each.
     */
    public FusedRotationSensor(Context context, int sampleRate) {
        this.context = context;
        this.sampleRate = sampleRate;
        stateType = SensorType.RotationVectorFused;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * Lazily creates the shared instance under the class lock; a call that finds instance already
     * set returns it without changing sampleRate.
     */
    public static FusedRotationSensor getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (FusedRotationSensor.class) {
                if (instance == null) {
                    instance = new FusedRotationSensor(context, sampleRate);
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
        if (this.sampleRate != -1) {
            // Runs before registration, so no event sees old quaternions or a stale lastTimestamp.
            resetState();
            for (Sensor sensor : this.sensors) {
                sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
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
     * Replaces the quaternions with new objects instead of clearing them in place.
     */
    public final void resetState() {
        gyroDelta = new Quaternion();
        fusedOrientation = new Quaternion();
        rotationVector = new Quaternion();
        initialized = false;
        lastTimestamp = 0;
        resetCounter = 0;
        sampleCount = 0;
    }

    /**
     * Publishes on the first call and then on every sampleRate-th call: with sampleRate 5, calls
     * 0, 5 and 10 are sent. The count advances on every call, sent or not.
     */
    public final void emitReading(Quaternion rotation) {

        if (sampleRate == 1 || ((sampleCount % sampleRate) == 0)) {
            // Flip the sign of w on a copy before publishing
            Vector4 finalRotation = rotation.clone();
            // Only the copy changes; the passed quaternion keeps its negated convention for
            // further integration.
            finalRotation.setW(-finalRotation.getW());
            // Readings are stamped with wall-clock milliseconds, not the sensor event time.
            long timestamp = System.currentTimeMillis();
            dispatchReading(RotationVectorFusedReading.builder()
                    .timestamp(timestamp)
                    .values(finalRotation.getValues())
                    .accuracy(accuracy)
                    .build());
        }
        sampleCount++;
    }
}
