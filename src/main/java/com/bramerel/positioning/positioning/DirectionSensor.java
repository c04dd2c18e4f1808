/*
 * Turns rotation vector, gyroscope, magnetic field and linear acceleration events into a heading
 * and publishes it as DirectionReading objects through dispatchReading. When a fused rotation
 * vector is available, the first rotation vector event seeds the attitude; gyroscope events then
 * integrate it, compare it with the latest rotation vector and, once the magnetic data has been
 * steady, steer it toward the magnetic heading. Without fusion, rotation vector events are
 * published directly. All state lives in fields that the listener callbacks share; start registers
 * the listeners and then calls resetState, which also runs after a gyro gap or repeated
 * disagreement, and onReading supplies the declination from the first location after each reset.
 */
package com.bramerel.positioning.positioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Heading/bearing sensor.
 */
public class DirectionSensor extends DetectorBase implements SensorListener {

    /**
     * Single instance handed out by getInstance; it keeps the Context it was created with.
     */
    @SuppressLint("StaticFieldLeak")
    public static DirectionSensor instance;

    public final List<Sensor> sensors = new ArrayList<>();
    public final SensorManager sensorManager;
    public final SensorEventListener sensorListener;
    public final boolean fusedAvailable;
    /**
     * Reused for each gyroscope step to hold that step's incremental rotation.
     */
    public final Quaternion gyroDelta = new Quaternion();

    /**
     * Attitude integrated from the gyroscope; rotationVector holds the latest rotation vector
     * attitude, with w negated to the sign convention used here.
     */
    public final Quaternion fusedRotation = new Quaternion();
    public final Quaternion rotationVector = new Quaternion();
    public boolean directionInitialized;
    public float declination = 0;
    public boolean declinationSet = false;

    public int accuracy;
    public double magneticHeading = 0;
    public double magnitude = 0;

    public double rotationVelocity = 0;

    /**
     * Integrated yaw in radians, seeded from the rotation vector yaw and shared by every instance.
     */
    public static double accumulatedRotation = 0;
    public long lastGyroTime;

    /**
     * Counts gyroscope steps on which the two attitudes disagree; more than 30 while rotating
     * slowly triggers resetState.
     */
    public int panicCounter;
    public boolean magneticStable;

    public boolean reliableMagnetic;
    public int sampleCount = 0;
    /**
     * Windows of the last 100 values that decide when the magnetic heading is steady enough to
     * correct the gyro.
     */
    public DescriptiveStatistics deltaStats = new DescriptiveStatistics(100);
    public DescriptiveStatistics rotationStats = new DescriptiveStatistics(100);
    public DescriptiveStatistics magnitudeStats = new DescriptiveStatistics(100);

    public float headingDeviation;
    /**
     * Window of the last 20 published headings used for smoothing and deviation.
     */
    public DescriptiveStatistics headingStats = new DescriptiveStatistics(20);
    public float lastHeading;

    /**
     * Creates the instance once with double-checked locking. sampleRate is only updated in the
     * inner else branch, which runs only if another thread created the instance between the outer
     * check and the lock; a caller that passes the outer check gets the instance with its existing
     * sampleRate.
     */
    public static DirectionSensor getInstance(@NonNull Context context, int sampleRate) {
        if (instance == null) {
            synchronized (DirectionSensor.class) {
                if (instance == null) {
                    instance = new DirectionSensor(context, sampleRate);
                } else {
                    instance.sampleRate = sampleRate;
                }
            }
        }
        return instance;
    }

    public DirectionSensor(Context context, int sampleRate) {
        this.context = context;
        this.stateType = SensorType.Direction;
        this.sampleRate = sampleRate;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Fused mode also registers the gyroscope; magnetic field and linear acceleration sensors
        // are registered in both modes.
        this.fusedAvailable =
            SensorTypeCollector.getAvailableSensorTypes(context).contains(SensorType.RotationVectorFused);
        if (fusedAvailable) {
            sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
            sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
        } else {
            sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR));
        }

        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION));

        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                float[] vals;
                float[] quaternion;

                switch (SensorType.fromCode(sensorEvent.sensor.getType())) {
                    case MagneticField:
                        accuracy = sensorEvent.accuracy;
                        vals = sensorEvent.values;
                        // atan2(-x, y) in degrees, shifted into [0, 360): x=0, y=1 gives 0, and
                        // x=-1, y=0 gives 90. Declination is added afterwards without wrapping
                        // again.
                        magneticHeading = (Math.toDegrees(Math.atan2(-vals[0], vals[1])) + 360) % 360;
                        magneticHeading += declination;
                        magnitude = Math.sqrt(vals[0] * vals[0] + vals[1] * vals[1] + vals[2] * vals[2]);


                        break;
                    case LinearAcceleration:
                        // The stability windows are only fed while this flag is true.
                        reliableMagnetic = sensorEvent.values[1] > 0.25;
                        break;
                    case RotationVector:
                        if (fusedAvailable) {
                            vals = sensorEvent.values;
                            quaternion = new float[4];
                            // getQuaternionFromVector writes w, x, y, z; they are stored as x, y,
                            // z and -w, and computeHeading and updateRotation negate w back.
                            SensorManager.getQuaternionFromVector(quaternion, vals);
                            rotationVector.set(quaternion[1],
                                               quaternion[2],
                                               quaternion[3],
                                               -quaternion[0]);

                            // Only the first event after a reset seeds fusedRotation, the gyro
                            // clock and the integrated yaw; later events just refresh
                            // rotationVector as the reference.
                            if (!directionInitialized) {
                                fusedRotation.setFrom(rotationVector);
                                directionInitialized = true;
                                lastGyroTime = sensorEvent.timestamp;
                                accumulatedRotation = Math.toRadians(computeYaw(sensorEvent.values));
                                break;
                            }
                        } else {
                            // Without fusion, each rotation vector event goes straight to
                            // publishing, subject to sampleRate.
                            onSensorEvent(sensorEvent);
                        }
                        break;
                    case Gyroscope:
                        // Gyroscope events are ignored until a rotation vector event has
                        // initialized the attitude.
                        if (directionInitialized) {

                            if (lastGyroTime != 0L) {

                                // Timestamps are nanoseconds, so a 20 ms interval gives 0.02 s. A
                                // gap above 0.2 s resets everything, and integration waits for the
                                // next rotation vector event.
                                float deltaTimeNS = sensorEvent.timestamp - lastGyroTime;
                                double deltaTimeS = deltaTimeNS * 1e-09F;
                                if (deltaTimeS > 0.2) {
                                    resetState();
                                    return;
                                }
                                vals = sensorEvent.values;
                                float wx = vals[0];
                                float wy = vals[1];
                                float wz = vals[2];
                                accumulatedRotation += (-wz * ((float) deltaTimeS));


                                float currentDirection = computeHeading(fusedRotation);
                                // Difference in degrees between the magnetic heading and the
                                // integrated yaw; it stays nearly constant when both agree.
                                float deltaAngle = (float) (magneticHeading - Math.toDegrees(accumulatedRotation));
                                if (reliableMagnetic) {
                                    deltaStats.addValue(deltaAngle);
                                    rotationStats.addValue(Math.toDegrees(accumulatedRotation));
                                    magnitudeStats.addValue(magnitude);

                                    // Correction needs a full 100-sample window, at least medium
                                    // magnetic accuracy, steady offset (std below 2.5°), steady
                                    // field strength (std below 2) and a real change in yaw (std
                                    // above 1.2°).
                                    if (deltaStats.getN() == 100L &&
                                        accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM &&
                                        Math.abs(deltaStats.getStandardDeviation()) < 2.5D &&
                                        Math.abs(magnitudeStats.getStandardDeviation()) < 2D &&
                                        Math.abs(rotationStats.getStandardDeviation()) > 1.2f) {

                                        // Biases the z rate so this one step turns toward the
                                        // magnetic heading: magnetic 100°, current 90°, dt 0.01 s
                                        // removes 0.1745 rad / 0.01 s = 17.45 rad/s. Clearing
                                        // deltaStats means the next correction needs another 100
                                        // samples.
                                        wz = (float) (wz - Math.toRadians(magneticHeading -
                                                                          currentDirection) / deltaTimeS);
                                        panicCounter = 0;
                                        deltaStats.clear();
                                        magneticStable = true;

                                    }
                                }
                                // The axis is normalized only above 0.05 rad/s; slower rates keep
                                // their raw components.
                                rotationVelocity = Math.sqrt(wx * wx + wy * wy + wz * wz);
                                if (rotationVelocity > 0.05f) {
                                    wx = (float) (wx / rotationVelocity);
                                    wy = (float) (wy / rotationVelocity);
                                    wz = (float) (wz / rotationVelocity);
                                }

                                // Half-angle quaternion for a turn of rotationVelocity·dt about
                                // the axis, with w negated to the stored convention, combined with
                                // fusedRotation and written back into it.
                                double theta = rotationVelocity * deltaTimeS / 2;
                                double sinTheta = Math.sin(theta);
                                double cosTheta = Math.cos(theta);
                                gyroDelta.setX((float) (wx * sinTheta));
                                gyroDelta.setY((float) (wy * sinTheta));
                                gyroDelta.setZ((float) (wz * sinTheta));
                                gyroDelta.setW(-(float) cosTheta);
                                gyroDelta.multiply(fusedRotation, fusedRotation);
                                // A dot product near ±1 means the integrated and rotation vector
                                // attitudes agree.
                                double scalarProduct = fusedRotation.dot(rotationVector);

                                // Once the magnetic data has been steady, disagreement only counts
                                // when spinning above 10 rad/s or when the integrated yaw passes
                                // five full turns (10π); the fused attitude is published either
                                // way.
                                if (magneticStable) {
                                    if (Math.abs(scalarProduct) < 0.85f) {
                                        boolean fastRotation = rotationVelocity > 10D;
                                        boolean largeAngle = Math.abs(accumulatedRotation) > 10 * Math.PI;

                                        if (fastRotation | largeAngle) {
                                            ++panicCounter;
                                        }
                                    }
                                    updateRotation(fusedRotation);
                                } else if (Math.abs(scalarProduct) < 0.85f) {
                                    if (Math.abs(scalarProduct) < 0.65f) {
                                        ++panicCounter;
                                    }
                                    updateRotation(fusedRotation);
                                } else {
                                    // drift slowly towards the rotation vector estimate
                                    Quaternion averageRotation = new Quaternion();
                                    // Moves 0.5% of the way toward rotationVector on each agreeing
                                    // step, which also clears the disagreement count.
                                    fusedRotation.slerp(rotationVector, averageRotation, 0.005F);
                                    updateRotation(averageRotation);
                                    fusedRotation.copyFrom(averageRotation);
                                    panicCounter = 0;
                                }
                                if (panicCounter > 30) {
                                    // The reset is held back while rotating at 1 rad/s or faster.
                                    if (rotationVelocity < 1.0D) {
                                        resetState();
                                    }
                                }
                            }

                            // Updated after every initialized gyro event, so the next step
                            // measures its own interval.
                            lastGyroTime = sensorEvent.timestamp;
                        }
                        break;
                    default:
                        // not my sensor
                        break;

                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

    }

    /**
     * Clearing directionInitialized makes the next rotation vector event re-seed the attitude;
     * clearing declinationSet lets the next location recompute declination, which stays 0 until
     * then.
     */
    public final void resetState() {
        this.directionInitialized = false;
        this.declinationSet = false;
        this.magneticStable = false;
        this.reliableMagnetic = false;
        this.sampleCount = 0;
        this.panicCounter = 0;
        accumulatedRotation = 0D;
        this.deltaStats.clear();
        this.headingStats.clear();
        this.rotationStats.clear();
        this.magnitudeStats.clear();
        this.declination = 0F;
    }

    /*
     * Heading is computed with respect to the global reference frame.
     */
    public final float computeHeading(Quaternion rotationVector) {
        Quaternion att = rotationVector.clone();
        att.setW(-att.getW());
        float[] attVec = att.getValues();
        return computeYaw(attVec);
    }

    /**
     * Publishes every sampleRate-th call: with sampleRate 3, counts 0, 3, 6 publish. sampleCount
     * is shared with onSensorEvent.
     */
    public final void updateRotation(Quaternion rotationVector) {
        if (sampleRate == 1 || sampleCount % sampleRate == 0) {
            Quaternion att = rotationVector.clone();
            att.setW(-att.getW());
            float[] attVec = att.getValues();
            publishOrientation(attVec);
        }
        sampleCount++;
    }

    /**
     * Azimuth from getOrientation in degrees, with negatives shifted up: -30 becomes 330.
     */
    public final float computeYaw(float[] values) {
        float[] rotationMatrixR = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrixR, values);

        float orientation[] = new float[3];
        SensorManager.getOrientation(rotationMatrixR, orientation);

        orientation[0] = (float) Math.toDegrees(orientation[0]);
        orientation[0] = (orientation[0] < 0) ? (orientation[0] + 360) : orientation[0];
        return orientation[0];
    }

    /**
     * Publishes the raw rotation vector values on the same sampleRate schedule as updateRotation.
     */
    public final void onSensorEvent(SensorEvent event) {
        if (sampleRate == 1 || sampleCount % sampleRate == 0) {
            float[] attVec = event.values;
            publishOrientation(attVec);
        }
        sampleCount++;
    }

    /**
     * Converts the rotation vector into azimuth, pitch and roll in degrees; azimuth is brought
     * into [0, 360) while pitch and roll stay signed.
     */
    public final void publishOrientation(float[] values) {
        float[] rotationMatrixR = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrixR, values);
        float orientation[] = new float[3];
        SensorManager.getOrientation(rotationMatrixR, orientation);
        orientation[0] = (float) Math.toDegrees(orientation[0]);
        orientation[0] = (orientation[0] < 0) ? (orientation[0] + 360) : orientation[0];
        orientation[1] = (float) Math.toDegrees(orientation[1]);
        orientation[2] = (float) Math.toDegrees(orientation[2]);

        DirectionReading rdr = DirectionReading.builder()
                .accuracy(accuracy)
                .timestamp(System.currentTimeMillis())
                .values(orientation)
                .build();

        // Smoothing and deviation apply only once the 20-value window is full. Before that, the
        // raw heading is published without a deviation.
        // Every heading is unwrapped against the window's mean so far (the published heading
        // once the window is full), so that the window does not jump across 0/360.
        float windowMean = (float) headingStats.getMean();
        headingStats.addValue(rdr.getValues()[0]);
        if (rdr.getValues()[0] - windowMean > 180) {
            // Example: mean 2 and new heading 358 is stored as -2. Mean 359 and new heading 1 is
            // stored as 361.
            headingStats.replaceMostRecentValue(rdr.getValues()[0] - 360);
        } else if (rdr.getValues()[0] - windowMean < -180) {
            headingStats.replaceMostRecentValue(rdr.getValues()[0] + 360);
        }

        // The window never holds more than 20 values, so once full every later call is smoothed.
        if (headingStats.getN() == 20) {
            float sensorsHeading = (float) headingStats.getMean();
            // Wraps the mean and shifts the whole window by the same amount, keeping later
            // unwrapping near it: a mean of 365 publishes 5 and moves every stored value down by
            // 360.
            float finalHeading = (sensorsHeading + 360) % 360;
            lastHeading = finalHeading;
            headingStats = shiftStatistics(finalHeading - sensorsHeading, headingStats);
            headingDeviation = (float) headingStats.getStandardDeviation();

            float[] uvalues = new float[3];
            uvalues[0] = lastHeading;
            uvalues[1] = orientation[1];
            uvalues[2] = orientation[2];
            rdr.setValues(uvalues);
            rdr.setDeviation(headingDeviation);
        }

        // lastHeading always holds the published heading.
        lastHeading = rdr.getValues()[0];

        dispatchReading(rdr);
    }

    /**
     * Copies the window into a new one of the same size with every value shifted, in the same
     * order.
     */
    public final DescriptiveStatistics shiftStatistics(float shift, DescriptiveStatistics oldStats) {
        DescriptiveStatistics newStats = new DescriptiveStatistics(oldStats.getWindowSize());
        for (double value : oldStats.getValues()) {
            newStats.addValue(value + shift);
        }
        return newStats;
    }


    @Override
    public void onReading(IndoorLocation location) {
        // Computed once from the first location after a reset, at altitude 0.
        if (!this.declinationSet) {
            declinationSet = true;
            // GeomagneticField takes the timestamp in milliseconds; the declination in degrees is
            // added to every later magnetic heading.
            declination = new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(),
                    0.0F,
                    location.getTimestamp()).getDeclination();
        }
    }

    @Override
    public SensorType getStateType() {
        return stateType;
    }

    @Override
    public void start() {
        running = true;
        // With sampleRate -1, nothing is registered, no reset happens and the listener is not
        // told, though running is set.
        if (this.sampleRate != -1) {
            for (Sensor sensor : sensors) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
            // Reset after registering, so the first rotation vector event re-seeds the attitude.
            resetState();
            if (this.listener != null) {
                listener.onStarted(stateType);
            }
        }
    }

    @Override
    public void stop() {
        running = false;
        // Unregisters every sensor in the list and notifies the listener, whether or not start
        // registered them.
        for (Sensor sensor : sensors) {
            sensorManager.unregisterListener(sensorListener, sensor);
        }
        if (this.listener != null) {
            listener.onStopped(stateType);
        }
    }

}
