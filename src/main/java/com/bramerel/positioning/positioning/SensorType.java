/*
 * Enumerates the sources a reading can come from, each tagged with an integer code. The static
 * BY_CODE map indexes every constant by its code so that fromCode can reverse the lookup.
 */
package com.bramerel.positioning.positioning;

import java.util.HashMap;
import java.util.Map;

public enum  SensorType {
    Accelerometer(1),
    Bluetooth(-2),
    GPS(-3),
    Gyroscope(4),
    GyroscopeUncalibrated(16),
    Light(5),
    MagneticField(2),
    MagneticFieldUncalibrated(14),
    Pressure(6),
    ProximitySensor(8),
    Temperature(7),
    Wifi(-1),
    GameRotationVector(15),
    GeomagneticRotationVector(20),
    Gravity(9),
    LinearAcceleration(10),
    RotationVector(11),
    RotationVectorFused(-6),
    StepDetector(18),
    StepCounter(19),
    MotionState(30),
    Orientation(3),
    PostureDetector(-8),
    Direction(-9),
    Cellular(-5),
    GpsSatellite(-4),
    Gnss(-10);


    // sensor types keyed by their integer code
    public static final Map<Integer, SensorType> BY_CODE;
    static {
        BY_CODE = new HashMap<Integer, SensorType>();
        // Filled once during class initialization, and since every code in the list is distinct,
        // no entry overwrites another.
        for(SensorType type: SensorType.values()) {
            BY_CODE.put(type.code, type);
        }
    }

    SensorType(int code) {
        this.code = code;
    }

    public final int code;

    /**
     * Returns null for a code that is not in the table, such as 12.
     */
    public static SensorType fromCode(int code) {
        return BY_CODE.get(code);
    }

    public int getCode() {
        return code;
    }


}
