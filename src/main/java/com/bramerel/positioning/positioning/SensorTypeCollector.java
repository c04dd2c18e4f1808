package com.bramerel.positioning.positioning;

import static com.bramerel.positioning.positioning.SensorType.Accelerometer;
import static com.bramerel.positioning.positioning.SensorType.Bluetooth;
import static com.bramerel.positioning.positioning.SensorType.Cellular;
import static com.bramerel.positioning.positioning.SensorType.GPS;
import static com.bramerel.positioning.positioning.SensorType.GpsSatellite;
import static com.bramerel.positioning.positioning.SensorType.Gyroscope;
import static com.bramerel.positioning.positioning.SensorType.MotionState;
import static com.bramerel.positioning.positioning.SensorType.Orientation;
import static com.bramerel.positioning.positioning.SensorType.StepCounter;
import static com.bramerel.positioning.positioning.SensorType.Wifi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reflect sensor types available or not.
 */
public class SensorTypeCollector {

    /**
     * Check what kind of sensors are available.
     *
     * @return A list of available sensor types, such as Gyroscope, Wifi, Cellular etc.
     */
    public static List<SensorType> getAvailableSensorTypes(Context context) {
        SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        List<SensorType> sensorTypes = new ArrayList<>();
        for (Sensor sensor : deviceSensors) {
            SensorType sensorType = SensorType.fromCode(sensor.getType());
            // Several hardware sensors can map to the same type, and the contains check keeps each
            // type once. A sensor whose type has no SensorType is left out.
            if (sensorType != null && !sensorTypes.contains(sensorType)) {
                sensorTypes.add(sensorType);
            }
        }

        // validations and fallbacks
        if (!sensorTypes.contains(StepCounter) && sensorTypes.contains(Accelerometer)) {
            sensorTypes.add(StepCounter);
        }

        // Radio-based types are added without any hardware or contains check, unlike the loop
        // above.
        sensorTypes.add(Wifi);
        sensorTypes.add(Bluetooth);
        sensorTypes.add(GPS);
        sensorTypes.add(GpsSatellite);
        sensorTypes.add(Cellular);

        // Fused orientation needs both gyroscope and rotation vector.
        if (sensorTypes.contains(Gyroscope) && sensorTypes.contains(SensorType.RotationVector)) {
            // orientation fusion
            sensorTypes.add(SensorType.RotationVectorFused);
        }

        // local sensor availability
        if (sensorTypes.contains(Accelerometer)) {
            sensorTypes.add(MotionState);
        }
        if (sensorTypes.contains(Orientation)) {
            sensorTypes.add(SensorType.PostureDetector);
        }
        if (sensorTypes.contains(SensorType.RotationVector) || sensorTypes.contains(
            SensorType.RotationVectorFused)) {
            sensorTypes.add(SensorType.Direction);
        }

        return sensorTypes;
    }
}
