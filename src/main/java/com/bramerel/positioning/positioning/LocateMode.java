/*
 * Enumerates two locate modes, GLOBAL_LOCATE and SINGLE_FLOOR_LOCATE, with no data.
 */
package com.bramerel.positioning.positioning;

public enum LocateMode {
    GLOBAL_LOCATE,

    SINGLE_FLOOR_LOCATE

}
