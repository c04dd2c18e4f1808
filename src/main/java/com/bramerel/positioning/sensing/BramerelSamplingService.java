/*
 * Bound Android service that owns the live sensor detectors, keyed by sensor type. Callers store
 * per-type rates, then start or stop sets of types. startSampling builds a detector through
 * createDetector, registers the service as its listener and starts it, while stopSampling removes
 * the detector and stops it. Each detector callback is forwarded to every registered
 * SamplingListener, with the sensor type dropped on start and stop. Unbinding only clears the
 * bound flag, and onDestroy stops every detector.
 */
package com.bramerel.positioning.sensing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bramerel.positioning.positioning.AccelerometerSource;
import com.bramerel.positioning.positioning.AccelerometerStepCounter;
import com.bramerel.positioning.positioning.CellularSource;
import com.bramerel.positioning.positioning.DetectorBase;
import com.bramerel.positioning.positioning.DirectionSensor;
import com.bramerel.positioning.positioning.FlatnessDetector;
import com.bramerel.positioning.positioning.FusedRotationSensor;
import com.bramerel.positioning.positioning.GnssProvider;
import com.bramerel.positioning.positioning.GpsLocationProvider;
import com.bramerel.positioning.positioning.GpsStatusProvider;
import com.bramerel.positioning.positioning.GravitySensorProvider;
import com.bramerel.positioning.positioning.GyroscopeSensorProvider;
import com.bramerel.positioning.positioning.MagneticFieldSensorProvider;
import com.bramerel.positioning.positioning.MotionStateDetector;
import com.bramerel.positioning.positioning.PressureDetector;
import com.bramerel.positioning.positioning.Reading;
import com.bramerel.positioning.positioning.RotationVectorProvider;
import com.bramerel.positioning.positioning.RotationVectorSensor;
import com.bramerel.positioning.positioning.SamplingListener;
import com.bramerel.positioning.positioning.SensorType;
import com.bramerel.positioning.positioning.WifiSensor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one detector per sampled sensor type and hands every start, stop and reading of them to
 * its listeners. A type without a rate gets -1, which starts its detector without registering
 * anything.
 */
public class BramerelSamplingService extends Service implements DetectorBase.DetectorListener {

    /**
     * Set by onBind and cleared by onUnbind; in this class only isBound reads it.
     */
    public final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Loops in the callbacks run over a snapshot, so adding a listener during a callback raises no
     * ConcurrentModificationException.
     */
    public final List<SamplingListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Rates are kept even for types that are not sampling and are applied on their next start;
     * ConcurrentHashMap rejects a null type.
     */
    public final Map<SensorType, Integer> samplingRates = new ConcurrentHashMap<>();
    /**
     * The detectors that are sampling now, by type.
     */
    public final Map<SensorType, DetectorBase> detectors = new ConcurrentHashMap<>();
    public final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BramerelSamplingService getService() {
            return BramerelSamplingService.this;
        }
    }

    /**
     * Every bind returns the same binder, whose getService gives in-process callers this service
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        bound.set(true);
        return binder;
    }

    /**
     * Detectors keep sampling after unbinding; only the flag changes.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound.set(false);
        return super.onUnbind(intent);
    }

    /**
     * Stops every detector before teardown so none keeps calling back into this service.
     */
    @Override
    public void onDestroy() {
        stopAllSampling();
        super.onDestroy();
    }

    public boolean isBound() {
        return bound.get();
    }

    /**
     * A type that is sampling at another rate is restarted at the new one.
     */
    public void setSamplingRate(SensorType type, int rate) {
        samplingRates.put(type, rate);
        DetectorBase detector = detectors.get(type);
        // Only a sampling type with a different rate is restarted. Example: a detector at rate 3
        // and a call with 1 stops it, and startSampling asks createDetector again with 1. If the
        // type is not sampling, only the stored rate changes.
        if (detector != null && detector.getSampleRate() != rate) {
            stopSampling(Collections.singleton(type));
            startSampling(Collections.singleton(type));
        }
    }

    /**
     * A listener already present by equals is not added a second time.
     */
    public void addListener(SamplingListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Types that are already sampling, and types without a detector, are skipped.
     */
    public void startSampling(Set<SensorType> types) {
        for (SensorType type : types) {
            // A sampling type keeps its current detector and rate; setSamplingRate is the path
            // that restarts it at a new rate.
            if (detectors.containsKey(type)) {
                continue;
            }
            Integer rate = samplingRates.get(type);
            DetectorBase detector = createDetector(type, rate == null ? -1 : rate);
            // createDetector returns null for types without a case; those are skipped and nothing
            // is stored.
            if (detector != null) {
                // The listener and map entry are set before start(), so any callback start() makes
                // already reaches this service.
                detector.setListener(this);
                detectors.put(type, detector);
                detector.start();
            }
        }
    }

    public void stopSampling(Set<SensorType> types) {
        for (SensorType type : types) {
            // remove both finds and forgets the detector, so stopping a type twice, or one never
            // started, does nothing.
            DetectorBase detector = detectors.remove(type);
            if (detector != null) {
                detector.stop();
            }
        }
    }

    public void stopAllSampling() {
        // Hands stopSampling a fixed copy of the types rather than a live view of the map it
        // removes from.
        stopSampling(new HashSet<>(detectors.keySet()));
    }

    /**
     * The detectors are process-wide singletons, so they get the application context.
     */
    public DetectorBase createDetector(SensorType type, int rate) {
        Context context = getApplicationContext();
        switch (type) {
            case Accelerometer:
                return AccelerometerSource.getInstance(context, rate);
            case Gravity:
                return GravitySensorProvider.getInstance(context, rate);
            case Gyroscope:
                return GyroscopeSensorProvider.getInstance(context, rate);
            case MagneticField:
                return MagneticFieldSensorProvider.getInstance(context, rate);
            case RotationVector:
                return RotationVectorSensor.getInstance(context, rate);
            case RotationVectorFused:
                return FusedRotationSensor.getInstance(context, rate);
            case GameRotationVector:
                return RotationVectorProvider.getInstance(context, rate);
            case StepCounter:
                return AccelerometerStepCounter.getInstance(context, rate);
            case MotionState:
                return MotionStateDetector.getInstance(context, rate);
            case PostureDetector:
                return FlatnessDetector.getInstance(context, rate);
            case Direction:
                return DirectionSensor.getInstance(context, rate);
            case Pressure:
                return PressureDetector.getInstance(context, rate);
            case Wifi:
                return WifiSensor.getInstance(context, rate);
            case GPS:
                return GpsLocationProvider.getInstance(context, rate);
            case Gnss:
                return GnssProvider.getInstance(context, rate);
            case GpsSatellite:
                return GpsStatusProvider.getInstance(context, rate);
            case Cellular:
                return CellularSource.getInstance(context, rate);
            // Any type without a case yields null, which startSampling skips.
            default:
                return null;
        }
    }

    /**
     * Listeners learn that some detector started, not which one; starting three types calls each
     * listener's onStart three times.
     */
    @Override
    public void onStarted(SensorType stateType) {
        for (SamplingListener listener : listeners) {
            listener.onStart();
        }
    }

    /**
     * As with onStarted, the type is dropped, and each stopped detector triggers one onStop per
     * listener.
     */
    @Override
    public void onStopped(SensorType stateType) {
        for (SamplingListener listener : listeners) {
            listener.onStop();
        }
    }

    /**
     * Readings of every type go to each listener synchronously, on the thread the detector calls
     * from.
     */
    @Override
    public void onReading(Reading reading) {
        for (SamplingListener listener : listeners) {
            listener.onReading(reading);
        }
    }
}
