/*
 * Two posture values, each carrying its name as a string exposed through a Lombok getter.
 */
package com.bramerel.positioning.positioning;

import lombok.Getter;

@Getter
public enum FlatState {
    /**
     * Flat
     */
    Flat("Flat"),
    /**
     * NonFlat
     */
    NonFlat("NonFlat");

    private String type;

    FlatState(String type) {
        this.type = type;
    }
}
