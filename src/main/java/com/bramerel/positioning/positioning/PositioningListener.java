package com.bramerel.positioning.positioning;

import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.model.dto.LatLon;

import java.util.Map;

/**
 * Every callback is a no-op by default, so subclasses override only what they need.
 */
public abstract class PositioningListener {
  /**
   * Triggered when indoor or outdoor state changed.
   *
   * @param timestamp timestamp of the state change
   * @param isGlobal true to notify global state, false to notify indoor state
   */
  public void onStateChanged(long timestamp, boolean isGlobal) {
  }

  /**
   * Triggered when a new indoor location is located.
   */
  public void onLocated(String buildingId, Floor floor, Map<LatLon, Double> latLngs,
      long timestamp) {
  }

  /**
   * Triggered when locating fails.
   *
   * @param errorCode error info
   */
  public void onError(ErrorInfo errorCode){

  }
}
