/*
 * Names two motion states, Walking and Standing, each constructed with a matching string.
 */
package com.bramerel.positioning.positioning;

public enum MotionState {
    Walking("Walking"),
    Standing("Standing");

    MotionState(String motionState) { }
}
