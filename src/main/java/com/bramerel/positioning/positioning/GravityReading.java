/*
 * Gravity sensor sample holding the raw event values and accuracy; its builder names their setters
 * setValues and setAccuracy.
 */
package com.bramerel.positioning.positioning;

import lombok.experimental.SuperBuilder;

@SuperBuilder(builderMethodName = "builder", setterPrefix = "set")
public class GravityReading extends Reading {
    private float[] values;
    private int accuracy;

    @Override
    public SensorType getSensorType() {
        return SensorType.Gravity;
    }

}
