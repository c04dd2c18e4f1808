/*
 * Base for location sources: subclasses implement start, stop and publishLocation, while
 * notifyObservers hands each location to the registered listeners.
 */
package com.bramerel.positioning.positioning;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LocationProvider extends PositioningBase {

    public final AtomicBoolean started = new AtomicBoolean(false);

    public final List<SensorListener> observers = new ArrayList<>();

    public abstract void publishLocation(IndoorLocation indoorLocation);

    public abstract void start();

    public abstract void stop();

    // Optional hook; subclasses need not override it
    public void onFloorInfoChanged(Floor floorInfo) {
    }

    public void addObserver(SensorListener observer) {

        observers.add(observer);
    }

    /**
     * Calls observers in registration order; an observer added twice is called twice.
     */
    public void notifyObservers(IndoorLocation indoorLocation) {
        for (SensorListener observer : observers) {

            observer.onReading(indoorLocation);
        }
    }



}
