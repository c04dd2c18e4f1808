/*
 * Reading built with set-prefixed Lombok builder methods; it carries a flat state and a sensor
 * accuracy and is tagged PostureDetector.
 */
package com.bramerel.positioning.positioning;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(setterPrefix = "set")
public class PostureDetectorReading extends Reading {
    private FlatState postureState;

    private int accuracy;

    @Override
    public SensorType getSensorType() {
        return SensorType.PostureDetector;
    }
}
