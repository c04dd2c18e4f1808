package com.bramerel.positioning;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.bramerel.map.auth.CognitoContext;
import com.bramerel.positioning.positioning.*;
import com.bramerel.positioning.positioning.api.BramerelLocation;
import com.bramerel.positioning.positioning.api.BramerelPositioningClient;
import com.bramerel.positioning.positioning.api.BramerelPositioningListener;
import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.api.PositioningState;
import com.bramerel.positioning.positioning.core.BramerelPositioningService;
import com.bramerel.positioning.sensing.BramerelSamplingService;
import com.bramerel.positioning.utils.cache.CacheDatabase;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import positioningserver.PositioningServer;

/**
 * Plays Android's part for the tests, and no more: permissions, location mode, sensors, the two
 * services reached through bindService and listed as running while started, an app's lifecycle
 * owner, and the positioning server stand-in on the port of R.string.bts_base_url.
 */
public class TestHost implements LifecycleOwner {

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE};

    public final Application app = RuntimeEnvironment.getApplication();
    public final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    public final Recorder recorder = new Recorder();
    public final Set<String> running = new LinkedHashSet<>();
    public ServiceController<BramerelPositioningService> positioning;
    public ServiceController<BramerelSamplingService> sampling;
    public PositioningServer server;

    /** The host of the running test; the test classes close it after each test. */
    public static TestHost current;

    public TestHost() throws Exception {
        clearSingletons();
        current = this;
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Android calls onServiceDisconnected only when a bound service dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
                Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ORIENTATION}) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    /** Stops what the test left running, so that none of its threads reaches the next test. */
    public static void closeCurrent() {
        if (current == null) {
            return;
        }
        if (PositioningClient.instance != null) {
            PositioningClient.instance.release();
        }
        if (current.sampling != null) {
            current.sampling.get().stopAllSampling();
        }
        current.stopServer();
        current.idle();
        current = null;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The library keeps process-wide singletons; each test starts from a fresh process. */
    public static void clearSingletons() throws Exception {
        if (CacheDatabase.instance != null) {
            CacheDatabase.instance.close();
        }
        for (Class<?> type : new Class<?>[]{PositioningClient.class, SamplingManager.class, CacheDatabase.class,
                AccelerometerSource.class, GravitySensorProvider.class, GyroscopeSensorProvider.class,
                MagneticFieldSensorProvider.class, RotationVectorSensor.class, FusedRotationSensor.class,
                RotationVectorProvider.class, AccelerometerStepCounter.class, MotionStateDetector.class,
                FlatnessDetector.class, DirectionSensor.class, PressureDetector.class, WifiSensor.class,
                GpsLocationProvider.class, GnssProvider.class, GpsStatusProvider.class, CellularSource.class}) {
            type.getField("instance").set(null, null);
        }
        for (String name : new String[]{"INSTANCE", "LIFECYCLE_OWNER"}) {
            Field field = BramerelPositioningClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        CognitoContext.appId = null;
    }

    public void setLocationMode(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    public SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Creates both services and lets bindService reach them. */
    public TestHost withServices() {
        positioning = bindable(BramerelPositioningService.class);
        sampling = bindable(BramerelSamplingService.class);
        return this;
    }

    private <T extends android.app.Service> ServiceController<T> bindable(Class<T> type) {
        Intent intent = new Intent(app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), controller.get().onBind(intent));
        return controller;
    }

    public PositioningServer startServer() throws Exception {
        int port = URI.create(app.getString(R.string.bts_base_url)).getPort();
        server = new PositioningServer(port, Paths.get("stubs/positioningserver/access_points.csv"));
        server.start();
        return server;
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper, then does what Android does with started and stopped services: lists
     * them as running, and destroys the positioning service once it is stopped.
     */
    public void idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (listRunning());
    }

    /** Only the services part of idle(), without running the main looper; true if it changed. */
    public boolean listRunning() {
        boolean changed = false;
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            changed |= running.add(intent.getComponent().getClassName());
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            changed |= running.remove(name);
            if (name.equals(BramerelPositioningService.class.getName()) && positioning != null) {
                positioning.destroy();
            }
        }
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        return changed;
    }

    /** Idles until the condition holds; background threads of the library post to the main looper. */
    public void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    public BramerelPositioningClient startedClient() {
        BramerelPositioningClient client = BramerelPositioningClient.getInstance(this, app);
        client.addPositioningListener(recorder);
        client.start();
        idle();
        return client;
    }

    // The device: sensor events, GNSS measurements and GPS fixes.

    private static long eventNanos = 1_000_000_000L;

    /** One sensor event, 20 ms after the previous one, to the listeners of that sensor. */
    public void send(int type, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        eventNanos += 20_000_000L;
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(eventNanos).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
    }

    /** A rotation vector with the given azimuth, then gyroscope samples of a device held still. */
    public void heading(double degrees, int gyroSamples) {
        double half = Math.toRadians(-degrees) / 2;
        send(Sensor.TYPE_ROTATION_VECTOR, 0, 0, (float) Math.sin(half), (float) Math.cos(half));
        for (int i = 0; i < gyroSamples; i++) {
            send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        }
    }

    /**
     * Samples k0..k1-1 of vertical acceleration swinging by the amplitude, one stride (one step) every
     * 60 samples. A step counter started at sample 0 times its first 50 samples, so they come 5 ms apart.
     */
    public void walk(double amplitude, int k0, int k1) throws InterruptedException {
        for (int k = k0; k < k1; k++) {
            send(Sensor.TYPE_ACCELEROMETER, 0, 0, (float) (9.8 + amplitude * Math.sin(2 * Math.PI * k / 60)));
            if (k < 50) Thread.sleep(5);
        }
    }

    /** GNSS measurements of eight satellites: a C/N0 of 40 classifies OUTDOOR, 20 INDOOR. */
    public void gnss(double cn0) {
        List<GnssMeasurement> measurements = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            GnssMeasurement measurement = new GnssMeasurement();
            measurement.setSvid(i);
            measurement.setCn0DbHz(cn0);
            measurements.add(measurement);
        }
        shadowOf(locationManager()).simulateGnssMeasurementsEvent(
                new GnssMeasurementsEvent.Builder().setMeasurements(measurements).build());
        idle();
    }

    /** A GPS fix, a second after the previous one. */
    public void fix(double lat, double lon, float accuracy) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /** The access points the device sees, with their levels, as WifiManager's scan results. */
    public void scanResults(long timestamp, Object... macsAndLevels) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < macsAndLevels.length; i += 2) {
            ScanResult result = new ScanResult();
            result.BSSID = (String) macsAndLevels[i];
            result.SSID = "ap" + i;
            result.level = (Integer) macsAndLevels[i + 1];
            result.timestamp = timestamp;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    public LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** What the app's listener received. */
    public static class Recorder implements BramerelPositioningListener {
        public final List<PositioningState> states = Collections.synchronizedList(new ArrayList<>());
        public final List<ErrorInfo> errors = Collections.synchronizedList(new ArrayList<>());
        public final List<Float> headings = Collections.synchronizedList(new ArrayList<>());
        public final List<BramerelLocation> locations = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStateChange(PositioningState state) {
            states.add(state);
        }

        @Override
        public void onError(ErrorInfo errorInfo) {
            errors.add(errorInfo);
        }

        @Override
        public void onOrientationChange(float degree, int accuracy) {
            headings.add(degree);
        }

        @Override
        public void onLocationChange(BramerelLocation location) {
            locations.add(location);
        }

        public BramerelLocation lastLocation() {
            return locations.isEmpty() ? null : locations.get(locations.size() - 1);
        }
    }
}
