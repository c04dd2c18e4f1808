package com.bramerel.positioning.positioning;

import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.api.BramerelPositioningListener;
import com.bramerel.positioning.positioning.api.BramerelPositioningOption;
import com.bramerel.positioning.positioning.api.PositioningMode;

/**
 * Control surface for one positioning session. It has lifecycle calls (start, pause, resume,
 * release) plus setters for floor, mode, options and listeners.
 */
public interface PositioningController {
    void start();

    void pause();

    void resume();

    void release();

    void setFloor(BramerelFloor bramerelFloor);

    void setPositioningMode(PositioningMode positioningMode);

    void removeListener(BramerelPositioningListener bramerelPositioningListener);

    void addListener(BramerelPositioningListener bramerelPositioningListener);

    void setOption(BramerelPositioningOption bramerelPositioningOption);
}
