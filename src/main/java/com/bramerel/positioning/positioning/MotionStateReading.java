/*
 * Reading built with set-prefixed Lombok builder methods; it carries a motion state and a sensor
 * accuracy and is tagged MotionState.
 */
package com.bramerel.positioning.positioning;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(setterPrefix = "set")
public class MotionStateReading extends Reading {
    private MotionState motionState;

    private int accuracy;
    @Override
    public SensorType getSensorType() {
        return SensorType.MotionState;
    }
}
