/*
 * Direction sensor sample built through builder(). Deviation defaults to -1.0 unless set, values
 * and deviation also get setters, and getSensorType reports Direction.
 */
package com.bramerel.positioning.positioning;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@SuperBuilder(builderMethodName = "builder")
@Getter
@Accessors(prefix = "")
public class DirectionReading extends Reading {
    @Setter
    public float[] values;

    @Setter
    @Builder.Default
    public float deviation = -1.0F;

    public int accuracy;

    @Override
    public SensorType getSensorType() {
        return SensorType.Direction;
    }
}
