/*
 * Positioning modes, each holding a display name that toString returns and that fromString uses
 * for case-insensitive lookup.
 */
package com.bramerel.positioning.positioning.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Get current positioning mode.
 */
public enum PositioningMode {
    /**
     * Normal mode.
     */
    NORMAL("Normal"),
    /**
     * This mode is deprecated.
     */
    @Deprecated
    NORMAL_WITH_WIFI_THROTTLING_DISABLED("Normalwithwifithrottlingdisabled"),

    /**
     * Game mode.
     */
    GAME("Game");

    private String name;

    PositioningMode(String name) {
        this.name = name;
    }

    private static final Map<String, PositioningMode> stringToEnum = new HashMap<>();
    /**
     * The input is lowercased and its first letter capitalised, so "gAME" becomes "Game" and finds
     * GAME; an unknown name gives null, and an empty string throws from substring.
     */
    public static PositioningMode fromString(String type) {
        return stringToEnum.get(type.toLowerCase().substring(0,1).toUpperCase() +type.toLowerCase().substring(1));
    }

    static {
        for (PositioningMode l : values()) {
            stringToEnum.put(l.toString(), l);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
