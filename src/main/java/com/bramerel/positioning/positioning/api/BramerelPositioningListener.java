/*
 * Callbacks for positioning clients: state changes, errors, a heading with a SensorAccuracy level,
 * and locations.
 */
package com.bramerel.positioning.positioning.api;

public interface BramerelPositioningListener {

    void onStateChange(PositioningState state);

    void onError(ErrorInfo errorInfo);

    void onOrientationChange(float degree, @SensorAccuracy int accuracy);

    void onLocationChange(BramerelLocation bramerelLocation);
}
