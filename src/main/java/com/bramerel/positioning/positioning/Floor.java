/*
 * Holds a building id with a floor level and name; equality and hash codes use only buildingId, so
 * two floors of one building compare equal.
 */
package com.bramerel.positioning.positioning;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(of = "buildingId")
public class Floor {
    public String buildingId;
    /**
     * Floor level.
     */
    public int floor;
    /**
     * Floor name.
     */
    public String floorName;

}
