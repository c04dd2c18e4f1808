/*
 * Callbacks for a sampling session's start, its stop and each sensor reading.
 */
package com.bramerel.positioning.positioning;

public interface SamplingListener {

    void onStart();

    void onStop();

    void onReading(Reading reading);
}
