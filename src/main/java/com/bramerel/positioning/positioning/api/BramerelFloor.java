package com.bramerel.positioning.positioning.api;

import lombok.Getter;
import lombok.Setter;

/**
 * Equality and hashing use only id. Two floors with the same id but different ordinal or code
 * compare equal.
 */
@Getter
@Setter
public class BramerelFloor {
    private String id;
    private int ordinal;
    private String code;

    public BramerelFloor() {
    }

    public BramerelFloor(String id, int ordinal, String code) {
        this.id = id;
        this.ordinal = ordinal;
        this.code = code;
    }

    // Two floors are equal when their ids are equal.
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BramerelFloor)) {
            return false;
        }
        BramerelFloor other = (BramerelFloor) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisId = getId();
        String otherId = other.getId();
        return thisId == null ? otherId == null : thisId.equals(otherId);
    }

    /**
     * This lets a subclass refuse to equal a plain BramerelFloor. equals checks it from the other
     * object's side.
     */
    public boolean canEqual(Object other) {
        return other instanceof BramerelFloor;
    }

    @Override
    public int hashCode() {
        String thisId = getId();
        // A null id hashes to 59 + 43 = 102, which agrees with equals treating two null ids as
        // equal.
        return 59 + (thisId == null ? 43 : thisId.hashCode());
    }
}
