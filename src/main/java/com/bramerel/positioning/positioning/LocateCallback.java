package com.bramerel.positioning.positioning;

import com.bramerel.positioning.positioning.model.dto.LatLon;
import com.bramerel.positioning.positioning.model.dto.PositioningResponseBody;

import java.util.Map;

public interface LocateCallback {
    // When Locate, notifyListeners will call onLocate method. Which need to be implemented and dealt with the result return.

    void onLocate(LocateMode locateMode, String fixedBuildingId, Floor currentFloor, Map<LatLon, Double> finalLatLons, long timestamp);

    /**
     * Called for every response while running, and for reported failures with code 107 or 101.
     * responseBody can be null.
     */
    void onGlobalResult(PositioningResponseBody responseBody, long timestamp);

    /**
     * Same contract as onGlobalResult, for requests pinned to a building and floor.
     */
    void onFloorResult(PositioningResponseBody responseBody, long timestamp);
}
