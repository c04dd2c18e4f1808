package com.bramerel.positioning.positioning;

import lombok.experimental.SuperBuilder;

/**
 * Game rotation vector reading of RotationVectorProvider, tagged with the id of its source.
 */
@SuperBuilder
public class PoseEstimate extends GameRotationVectorReading {
    private int sourceId;
}
