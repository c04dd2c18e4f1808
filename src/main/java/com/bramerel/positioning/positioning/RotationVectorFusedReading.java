/*
 * Rotation vector reading that differs from its parent only by reporting the RotationVectorFused
 * sensor type.
 */
package com.bramerel.positioning.positioning;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class RotationVectorFusedReading extends RotationVectorReading {
    @Override
    public SensorType getSensorType() {
        return SensorType.RotationVectorFused;
    }
}
