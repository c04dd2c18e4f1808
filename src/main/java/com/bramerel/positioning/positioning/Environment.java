/*
 * Two-valued classification of a position as indoors or outdoors.
 */
package com.bramerel.positioning.positioning;

public enum Environment {
    INDOOR,
    OUTDOOR
}
