package com.bramerel.positioning.positioning.api;

public enum PositioningState {
    /**
     * state of service that is started and running
     */
    RUNNING(0),
    /**
     * state of service that is started and paused
     */
    PAUSED(1),
    /**
     * state of stopped service
     */
    STOPPED(2);


    /**
     * index follows declaration order: RUNNING is 0, PAUSED is 1, STOPPED is 2.
     */
    private int index;

    PositioningState(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
