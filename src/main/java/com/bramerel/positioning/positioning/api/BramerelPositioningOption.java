package com.bramerel.positioning.positioning.api;

import lombok.Getter;
import lombok.Setter;

/**
 * Options of a positioning session; the mode starts as {@link PositioningMode#NORMAL}.
 */
@Getter
@Setter
public class BramerelPositioningOption {
    private PositioningMode positioningMode = PositioningMode.NORMAL;
}
