/*
 * Sends sensor readings and engine results out to PositioningBase listeners. The constructor
 * builds a PositioningManager, registers this agent as its listener and registers the engine as
 * the agent's first listener, so the engine gets the same per-reading callbacks as any other
 * listener. sensorListener, exposed through getSensorListener, caches the latest direction reading
 * and turns each step reading into a MotionMeasurement that uses it. onLocated records the latest
 * building and floor, and start clears this cached state before starting the engine.
 */
package com.bramerel.positioning.positioning;

import android.content.Context;

import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.model.dto.LatLon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PositioningAgent extends PositioningListener {
    public final PositioningManager engine;
    /**
     * Listeners are notified in insertion order, with the engine first because the constructor
     * adds it.
     */
    public final List<PositioningBase> listeners = new ArrayList<>();
    /**
     * Hold the latest values from onLocated; they are null until the engine reports and after
     * resetState.
     */
    public final AtomicReference<String> buildingId = new AtomicReference<>();
    public final AtomicReference<Floor> floor = new AtomicReference<>();

    /**
     * Last direction reading, used for step motion; it is null before the first direction reading
     * and after resetState.
     */
    public DirectionReading orientation;

    public SamplingListener sensorListener = new SamplingListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onReading(Reading reading) {
            switch (reading.getSensorType()) {
                case Direction:
                    DirectionReading directionReading = (DirectionReading) reading;
                    orientation = directionReading;
                    // notify listeners of direction reading
                    for (PositioningBase listener : listeners) {
                        listener.onOrientationChange(directionReading);
                    }
                    break;
                case StepDetector:
                case StepCounter:
                    // A step becomes motion only when an orientation is cached and its deviation
                    // is not -1. Otherwise onPositionChange is not sent, but the step still
                    // reaches onSensorReading below.
                    StepReading stepReading = (StepReading) reading;
                    // notify listeners of step
                    if (orientation != null && orientation.getDeviation() != -1) {
                        // Uses the first value of the cached direction reading with that reading's
                        // deviation and the step length; the last argument is always 0.0.
                        MotionMeasurement motion = new MotionMeasurement(orientation.getValues()[0], orientation.getDeviation(), stepReading.getStepLength(), 0.0);
                        for (PositioningBase listener : listeners) {
                            listener.onPositionChange(motion, stepReading.getTimestamp());
                        }
                    }
                default:
                    break;
            }
            // Runs for every reading type, after any orientation or motion callbacks for the same
            // reading.
            for (PositioningBase listener : listeners) {
                listener.onSensorReading(reading);
            }
        }
    };

    public PositioningAgent(Context context, AgentConfiguration agentConfiguration, ReadingConverter config) {
        // Uses a default pressure stability detector. Because engine and agent register with each
        // other, results come back through onLocated, onStateChanged and onError.
        engine = new PositioningManager(context, PressureStabilityDetector.Builder.builder().build(), config);
        engine.addListener(this);
        addListener(engine);
    }

    public void start() {
        // Cached orientation, building and floor are cleared first, so after a restart a new
        // direction reading must arrive before steps produce motion.
        resetState();
        engine.start();
    }

    public void stop() {
        engine.stop();
    }

    public void changeFloor(Floor floor) {
        String message = "changeFloor: " + floor.getFloorName();
        engine.changeFloor(floor);
    }

    @Override
    public void onStateChanged(long ts, boolean isGlobal) {
        for (PositioningBase listener : listeners) {
            listener.onEnvironmentChange(ts, isGlobal);
        }
    }

    @Override
    public void onLocated(String buildingId, Floor floor, Map<LatLon, Double> posteriors, long ts) {
        // The values are stored before listeners are called, so a listener that reads buildingId
        // or floor sees this fix.
        this.buildingId.set(buildingId);
        this.floor.set(floor);
        for (PositioningBase listener : listeners) {
            listener.onFingerprintChange(buildingId, floor, posteriors, ts);
        }
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        for (PositioningBase listener : listeners) {
            listener.onError(errorInfo);
        }
    }

    public void addListener(PositioningBase listener) {
        // Null listeners and duplicates, compared by equals, are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public SamplingListener getSensorListener() {
        return sensorListener;
    }

    public final void resetState() {
        buildingId.set(null);
        floor.set(null);
        orientation = null;
    }

    /**
     * Encapsulates the configuration to pass to an agent.
     */
    public static class AgentConfiguration {

        public static int defaultWindowSize() {
            return 10;
        }

        public AgentConfiguration(int directionTimeWindowSize) {
        }

        /**
         * Builder for AgentConfiguration.
         */
        public static class AgentConfigurationBuilder {
            public int directionTimeWindowSize;

            public boolean windowSizeSet;

            public AgentConfigurationBuilder() {
            }

            public AgentConfiguration build() {
                int directionTimeWindowSize = this.directionTimeWindowSize;
                // The default of 10 from defaultWindowSize is used unless windowSizeSet is true.
                // Assigning directionTimeWindowSize alone is not enough.
                if (!this.windowSizeSet) {
                    directionTimeWindowSize =
                            AgentConfiguration.getDefaultWindowSize();
                }
                return new AgentConfiguration(directionTimeWindowSize);
            }

            @Override
            public String toString() {
                return "AgentStateManager.Configuration.ConfigurationBuilder(directionTimeWindowSize$value=" +
                        this.directionTimeWindowSize + ")";
            }
        }

        public static AgentConfiguration.AgentConfigurationBuilder builder() {
            return new AgentConfiguration.AgentConfigurationBuilder();
        }

        public static int getDefaultWindowSize() {
            return AgentConfiguration.defaultWindowSize();
        }


    }

}
