package com.bramerel.positioning.positioning;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * Built through builder(). It adds no fields to RotationVectorReading, only its own sensor type.
 */
@SuperBuilder
@Setter
@Getter
@Accessors(prefix = "")
public class GameRotationVectorReading extends RotationVectorReading {

    @Override
    public SensorType getSensorType() {
        return SensorType.GameRotationVector;
    }
}
