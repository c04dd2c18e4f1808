/*
 * Callback with no arguments, run when a state listener reports a transition.
 */
package com.bramerel.positioning.positioning;

@FunctionalInterface
public interface TransitionListener {
    void onTransition();
}
