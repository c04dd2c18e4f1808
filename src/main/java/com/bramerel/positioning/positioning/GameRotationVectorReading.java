package com.bramerel.positioning.positioning;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * Built through builder2(). It adds no fields to RotationVectorReading, only its own sensor type.
 */
@SuperBuilder(builderMethodName = "builder2")
@Setter
@Getter
@Accessors(prefix = "")
public class GameRotationVectorReading extends RotationVectorReading {

    @Override
    public SensorType getSensorType() {
        return SensorType.GameRotationVector;
    }
}
