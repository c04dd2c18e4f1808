/*
 * Single-method callback that receives a detection time and the resulting Environment.
 */
package com.bramerel.positioning.positioning;

@FunctionalInterface
public interface DetectionListener {

    public void onDetection(long time, Environment environment);
}
