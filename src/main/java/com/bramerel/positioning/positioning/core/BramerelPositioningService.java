package com.bramerel.positioning.positioning.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.bramerel.positioning.positioning.PositioningBase;
import com.bramerel.positioning.positioning.CurrentBuildingEntity;
import com.bramerel.positioning.positioning.CurrentFloorEntity;
import com.bramerel.positioning.positioning.CurrentLatLonEntity;
import com.bramerel.positioning.positioning.DirectionReading;
import com.bramerel.positioning.positioning.DirectionSensor;
import com.bramerel.positioning.positioning.Floor;
import com.bramerel.positioning.positioning.GnssIndoorClassifier;
import com.bramerel.positioning.positioning.IndoorLocation;
import com.bramerel.positioning.positioning.IndoorNukfParameters;
import com.bramerel.positioning.positioning.IndoorUnscentedKalmanPositioner;
import com.bramerel.positioning.positioning.LocationProvider;
import com.bramerel.positioning.positioning.PositionTracker;
import com.bramerel.positioning.positioning.PositioningAgent;
import com.bramerel.positioning.positioning.PositioningClient;
import com.bramerel.positioning.positioning.SamplingManager;
import com.bramerel.positioning.positioning.SensorListener;
import com.bramerel.positioning.positioning.SensorType;
import com.bramerel.positioning.positioning.WifiSensor;
import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.api.BramerelPositioningOption;
import com.bramerel.positioning.positioning.api.PositioningMode;
import com.bramerel.positioning.utils.cache.CacheDatabase;
import com.bramerel.positioning.utils.cache.DBDataMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/*
    Service that runs the location sources, the positioning agent and sensor sampling, and caches the last location.
*/
@SuppressLint("LongLogTag")
public class BramerelPositioningService extends Service {

    /*
        Running state is used to gate location updates in the location listener
    */
    public static final AtomicBoolean running = new AtomicBoolean(false);

    /*
        Store the state of service binding.
    */
    public static final AtomicBoolean bound = new AtomicBoolean(false);

    /*
        True while the GPS source is the active one (outdoors); switched by the agent listener.
    */
    public final AtomicBoolean outdoorMode = new AtomicBoolean(true);

    /*
        Reference to gps source.
    */
    public LocationProvider gpsSource;

    /*
        Reference to wi-fi source.
    */
    public LocationProvider wifiSource;

    /*
        The fusion engine bound with the service
    */
    public PositioningAgent fusionEngine;

    /*
        Internal reference to sensor sampling
    */
    public SamplingManager sensorController;

    /*
        Last received location, cached and persisted on service stop.
    */
    public AtomicReference<IndoorLocation> lastLocation = new AtomicReference<>();

    /*
        Local binder returned to clients.
    */
    public LocalBinder binder;

    /*
        Handler that delivers events to the client
    */
    public PositioningClient.PositioningHandler handler;

    /*
        Client location option
    */
    public BramerelPositioningOption positioningOption;

    /**
     * Gives a client in the same process direct access to this service object.
     */
    public class LocalBinder extends Binder {

        public final BramerelPositioningService service;

        public LocalBinder() {
            super();
            this.service = BramerelPositioningService.this;
        }

        public BramerelPositioningService getService() {
            return this.service;
        }
    }

    /**
     * Must be called before startPositioning. The listeners send to handler, and getScanInterval
     * reads option on API 29 and above.
     */
    public void configure(PositioningClient.PositioningHandler handler, BramerelPositioningOption option) {
        this.handler = handler;
        this.positioningOption = option;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        bound.set(true);
        // The same binder is returned for every bind.
        if (binder == null) {
            binder = new LocalBinder();
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound.set(false);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These flags are static and outlive a service instance, so each new instance resets them.
        running.set(false);
        bound.set(false);
        // The cache is loaded before the sources exist, so startPositioning can seed one with it.
        loadCachedLocation();
        wifiSource = new IndoorUnscentedKalmanPositioner(IndoorNukfParameters.builder().build());
        gpsSource = new PositionTracker(
                PositionTracker.TrackerConfigBuilder
                        .create()
                        .build());
        //初始化模式识别的算法类
        fusionEngine = new PositioningAgent(this, PositioningAgent.AgentConfiguration
                .builder()
                .build(),new GnssIndoorClassifier());

        wifiSource.addObserver(locationListener);
        wifiSource.addObserver(DirectionSensor.getInstance(getApplicationContext(),1));
        gpsSource.addObserver(locationListener);
        gpsSource.addObserver(DirectionSensor.getInstance(getApplicationContext(),1));

        // engineListener switches between the two sources when onEnvironmentChange reports a change.
        fusionEngine.addListener(engineListener);
        fusionEngine.addListener(wifiSource);
        fusionEngine.addListener(gpsSource);
        sensorController = SamplingManager.getInstance(getApplicationContext());
    }

    public boolean isBound() {
        return bound.get();
    }

    // Stop positioning if it still runs, persist the last location and shut down sampling.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (running.get()) {
            stopPositioning();
        }
        // Saves the last cached location; saveLocation skips null.
        saveLocation(lastLocation.get());
        sensorController.shutdown();
    }

    /**
     * Stops the sources, the agent and sampling, and persists the last location.
     */
    public void stopPositioning() {
        //Stops location updates from reaching the handler.
        running.set(false);
        wifiSource.stop();
        gpsSource.stop();
        fusionEngine.stop();
        sensorController.pauseSampling();
        saveLocation(lastLocation.get());
    }

    /**
     * Starts locating. The running flag is checked in the source listener, so it is set before sources are started.
     */
    public void startPositioning() {
        // Each start resets to outdoor mode. onEnvironmentChange then acts only when its isOutdoor
        // flag differs from this value.
        outdoorMode.compareAndSet(false, true);
        running.set(true);
        //Drop the cached location if it is stale.
        if (!isFresh(lastLocation.get())) {
            // A cached fix older than getScanInterval() ms is dropped. For example, a fix 40 s old
            // is discarded under a 32 s interval.
            lastLocation = new AtomicReference<>();
        }
        //Without a cached location start the gps source; otherwise seed a source with the cached location.
        if (lastLocation.get() == null) {
            gpsSource.start();
        } else if (lastLocation.get().getVenueId() == null) {
            gpsSource.publishLocation(lastLocation.get());
        } else {
            wifiSource.publishLocation(lastLocation.get());
        }
        fusionEngine.start();

        // Wifi is not in the required set. Its rate, the scan interval, is set separately, and its
        // sampling is not started here.
        for (SensorType sensorType : getRequiredSensors()) {
            sensorController.setSamplingRate(sensorType, getSensorDelay(sensorType));
        }
        sensorController.setSamplingRate(SensorType.Wifi, getSensorDelay(SensorType.Wifi));
        sensorController.addListener(fusionEngine.getSensorListener());
        //Ensure that requested set of sensors is running.
        sensorController.startSampling(getRequiredSensors());
    }

    public static AtomicBoolean isRunning() {
        return running;
    }

    /*
        Receives locations from both sources and forwards them to the handler.
     */
    public final SensorListener locationListener = new SensorListener() {
        @Override
        public void onReading(IndoorLocation bramerelLocation) {
            // If the service is stopped, but the update has not been removed, it will not output the location.
            if (!isRunning().get()) {
                return;
            }
            // Fixes with NaN coordinates are dropped before they can replace the cached location.
            if (Double.isNaN(bramerelLocation.getLatitude()) || Double.isNaN(bramerelLocation.getLongitude())) {
                return;
            }
            //Push the new cached location.
            lastLocation.set(bramerelLocation);
            // message 3 carries a location
            handler.obtainMessage(3, bramerelLocation).sendToTarget();
        }
    };

    /*
        Receives agent events and forwards them to the handler or switches the active source.
    */
    public final PositioningBase engineListener = new PositioningBase() {
        @Override
        public void onError(ErrorInfo errorInfo) {
            // message 1 carries an error
            handler.obtainMessage(1, errorInfo).sendToTarget();
        }

        @Override
        public void onOrientationChange(DirectionReading orientation) {
            // message 4 carries an orientation reading
            handler.obtainMessage(4, orientation).sendToTarget();
        }
        
        @Override
        public void onEnvironmentChange(long timestamp, boolean isOutdoor) {
            // Acts only when isOutdoor differs from outdoorMode, and sets outdoorMode to isOutdoor,
            // so a repeated flag does nothing. With isOutdoor false: gpsSource stops, wifiSource is
            // started or seeded, and Wifi sampling replaces GPS sampling.
            if (outdoorMode.compareAndSet(!isOutdoor, isOutdoor)) {
                if (!isOutdoor) {
                    gpsSource.stop();
                    if (lastLocation.get() == null) {
                        wifiSource.start();
                    } else {
                        wifiSource.publishLocation(lastLocation.get());
                    }
                    sensorController.startSampling(Collections.singleton(SensorType.Wifi));
                    fusionEngine.engine.barometer.addListener(WifiSensor.instance);
                    sensorController.stopSampling(Collections.singleton(SensorType.GPS));
                } else {
                    // Mirror case: wifiSource stops, gpsSource is started or seeded, and GPS
                    // sampling replaces Wifi sampling.
                    wifiSource.stop();
                    if (lastLocation.get() == null) {
                        gpsSource.start();
                    } else {
                        gpsSource.publishLocation(lastLocation.get());
                    }
                    sensorController.startSampling(Collections.singleton(SensorType.GPS));
                    sensorController.stopSampling(Collections.singleton(SensorType.Wifi));
                }
            }
        }
    };

    /**
     * Informs the agent and the Wi-Fi source that the user changed floor, if it differs from the cached one.
     *
     * @param newFloor newly set floor.
     */
    public void updateFloor(Floor newFloor) {
        // Floor changes apply only while outdoorMode is false.
        if (outdoorMode.get()) {
            return;
        }
        // Relies on Floor.equals. No cached location yet, or one without floor info, is left
        // unchanged.
        if (this.lastLocation.get() != null && this.lastLocation.get().getFloorInfo() != null &&  !this.lastLocation.get().getFloorInfo().equals(newFloor)) {
            fusionEngine.changeFloor(newFloor);
            wifiSource.onFloorInfoChanged(newFloor);
            this.lastLocation.get().setFloorInfo(newFloor);
        }
    }

    public final void saveLocation(IndoorLocation location) {
        if (location != null) {
            // With a venue, the building and floor rows are written. Without one they are deleted,
            // so the next load builds a location with no venue.
            if (location.getVenueId() != null) {
                cacheDatabase.getCacheDao().insertCurrentBuilding(DBDataMapper.INSTANCE.mapToBuildingEntity(location.getVenueId()));
                cacheDatabase.getCacheDao().insertCurrentFloor(DBDataMapper.INSTANCE.mapToFloorEntity(location.getFloorInfo()));
            } else {
                cacheDatabase.getCacheDao().deleteCurrentBuilding();
                cacheDatabase.getCacheDao().deleteCurrentFloor();
            }
            cacheDatabase.getCacheDao().insertCurrentLatLon(DBDataMapper.INSTANCE.mapToLocationEntity(location));
        }
    }

    /**
     * Sensors sampled while positioning is running.
     */
    public final Set<SensorType> getRequiredSensors() {
        // A new set is built on each call, so callers may modify it.
        return new HashSet<>(Arrays.asList(SensorType.GPS, SensorType.StepCounter, SensorType.Direction, SensorType.Pressure, SensorType.Gnss));
    }

    /**
     * Wifi scan interval, also used as the freshness limit of the cached location.
     */
    public final int getScanInterval() {
        // Up to API 27 the interval is 7 s, and on API 28 it is 32 s. On API 29 and above it is 32
        // s in NORMAL mode and 7 s otherwise, which needs positioningOption set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            return 7000;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return 32000;
        } else {
            if (this.positioningOption.getPositioningMode().equals(PositioningMode.NORMAL)) {
                return 32000;
            } else {
                return 7000;
            }
        }
    }

    /**
     * Sampling rate for the given sensor type.
     */
    public final int getSensorDelay(SensorType sensorType) {
        int value;
        // Wifi uses the scan interval in ms. StepCounter gets 1 and every other type gets 4,
        // passed to setSamplingRate as given.
        switch (sensorType) {
            case Wifi:
                value = this.getScanInterval();
                break;
            case StepCounter:
                value = 1;
                break;
            default:
                value = 4;
        }
        return value;
    }

    public CacheDatabase cacheDatabase;

    public final void loadCachedLocation() {
        cacheDatabase = CacheDatabase.getInstance(this);
        CurrentBuildingEntity b = cacheDatabase.getCacheDao().getCurrentBuilding();
        CurrentFloorEntity f = cacheDatabase.getCacheDao().getCurrentFloor();
        CurrentLatLonEntity ll = cacheDatabase.getCacheDao().getCurrentLatLon();
        IndoorLocation loc = null;
        // With a building row, an indoor location is built from all three rows, which assumes the
        // lat/lon row also exists. With only a lat/lon row, the location has null venue and floor.
        // With neither, the cache holds null.
        if (b != null) {
            loc = new IndoorLocation(b.getBuildingId(), DBDataMapper.INSTANCE.mapToFloor(f), ll.getLatitude(), ll.getLongitude(), ll.getTimestamp(), ll.getAccuracy());
        } else if(ll != null) {
            loc = new IndoorLocation(null, null, ll.getLatitude(), ll.getLongitude(), ll.getTimestamp(), ll.getAccuracy());
        }
        this.lastLocation.set(loc);
    }

    /**
     * Validates whether the location is not out-dated.
     *
     * @return true if location is not older than the scan interval, else returns false
     */
    public final boolean isFresh(IndoorLocation location) {
        if (location == null) {
            return false;
        }
        // With a 7000 ms interval, a fix 7000 ms old is fresh and one 7001 ms old is stale.
        // Timestamps in the future count as fresh.
        return System.currentTimeMillis() - location.getTime() <= getScanInterval();
    }
}
