/*
 * Tests the sensor layer below the client and the fusion built on it. Readings collects whatever
 * the sampling service or a single detector hands on, and its expect method checks that one action
 * yields exactly a given set of reading types. Other tests cover the sampling connection and the
 * detector rules for motion, flatness and GPS status. They also cover quaternion and sigma-point
 * math, steps tracked along the heading, outdoor Kalman fixes, switches between outdoors and
 * indoors, and a pressure step that re-arms global locating. TestHost simulates the device
 * sensors, GNSS, fixes and Wi-Fi scans.
 */
package com.bramerel.positioning;

import static com.bramerel.positioning.positioning.FlatState.Flat;
import static com.bramerel.positioning.positioning.FlatState.NonFlat;
import static com.bramerel.positioning.positioning.MotionState.Standing;
import static com.bramerel.positioning.positioning.MotionState.Walking;
import static com.bramerel.positioning.positioning.SensorType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.lifecycle.Lifecycle;

import com.bramerel.positioning.positioning.*;
import com.bramerel.positioning.positioning.api.BramerelLocation;
import com.bramerel.positioning.positioning.api.PositioningState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SignalStrengthBuilder;

import Jama.Matrix;

@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {

    @After
    public void closeHost() {
        TestHost.closeCurrent();
    }

    /** What the sampling service, or a detector, hands on. */
    static class Readings implements SamplingListener, DetectorBase.DetectorListener {
        /**
         * Readings come from other threads, so the list is synchronized and every iteration below
         * holds its lock, as a synchronized list requires.
         */
        final List<Reading> readings = Collections.synchronizedList(new ArrayList<>());
        final AtomicInteger starts = new AtomicInteger();
        final AtomicInteger stops = new AtomicInteger();

        public void onStart() { starts.incrementAndGet(); }
        public void onStop() { stops.incrementAndGet(); }
        public void onStarted(SensorType type) { onStart(); }
        public void onStopped(SensorType type) { onStop(); }
        public void onReading(Reading reading) { readings.add(reading); }

        Reading of(SensorType type) {
            synchronized (readings) {
                for (Reading reading : readings) if (reading.getSensorType() == type) return reading;
            }
            return null;
        }

        Set<SensorType> types() {
            Set<SensorType> types = EnumSet.noneOf(SensorType.class);
            synchronized (readings) {
                for (Reading reading : readings) types.add(reading.getSensorType());
            }
            return types;
        }

        /** Clears, lets Android act, and waits until the readings are of the expected types. */
        void expect(TestHost host, Android android, SensorType... expected) throws Exception {
            // Cleared before the action so that only its readings count.
            readings.clear();
            android.run();
            // EnumSet.of needs a first element, hence the split; an empty expectation means no
            // reading at all.
            Set<SensorType> want = expected.length == 0 ? EnumSet.noneOf(SensorType.class) : EnumSet.of(expected[0], expected);
            // The wait ends on containsAll but the assertion demands equality, so any extra type
            // fails. With nothing expected, the wait ends at once and the assertion checks that no
            // reading has come by then.
            host.await(() -> types().containsAll(want), 3000);
            assertEquals(want, types());
        }
    }

    interface Android {
        /**
         * Unlike Runnable, it may throw checked exceptions.
         */
        void run() throws Exception;
    }

    @Test
    public void samplingHandsEveryTypeOnUntilStoppedOrPaused() throws Exception {
        TestHost host = new TestHost().withServices();
        SamplingManager manager = SamplingManager.getInstance(host.app);
        Readings listener = new Readings();
        Set<SensorType> sensors = EnumSet.of(Accelerometer, Gravity, Gyroscope, MagneticField, RotationVector,
                RotationVectorFused, GameRotationVector, StepCounter, MotionState, PostureDetector, Direction, Pressure);
        // Not GpsSatellite: above API 30 LocationManager.addGpsStatusListener throws (Android's for apps
        // targeting 31+, as this manifest does; Robolectric's for all), so GpsStatusProvider cannot start.
        Set<SensorType> radios = EnumSet.of(Wifi, GPS, Gnss, Cellular);
        // Sensors get a rate of 1, and the radios get 60_000, the GPS interval that the clock is
        // later advanced past.
        for (SensorType type : sensors) manager.setSamplingRate(type, 1);
        for (SensorType type : radios) manager.setSamplingRate(type, 60_000);
        manager.addListener(listener);
        // The scan results are set before the start, so the scan made on start has one access
        // point to report.
        host.scanResults(0, "02:00:00:00:01:01", -50);
        // A sensor of a type without a SensorType is left out of the available types.
        shadowOf(host.sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY));
        // The humidity sensor has no SensorType, so getAvailableSensorTypes must leave it out
        // rather than add null.
        assertFalse(SensorTypeCollector.getAvailableSensorTypes(host.app).contains(null));
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);

        // Radios: the first scan and the current cell state come on start.
        Set<SensorType> all = EnumSet.copyOf(sensors);
        all.addAll(radios);
        // Starting everything yields Wifi and Cellular readings at once, and one onStarted per
        // type.
        listener.expect(host, () -> manager.startSampling(all), Wifi, Cellular);
        assertEquals(all.size(), listener.starts.get());
        listener.expect(host, () -> host.fix(22.3, 114.17, 5), GPS);
        listener.expect(host, () -> host.gnss(40), Gnss);
        // A new signal strength on the telephony shadow produces another Cellular reading.
        listener.expect(host, () -> shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().build()), Cellular);

        // Sensors, and what is made of them.
        listener.expect(host, () -> host.send(Sensor.TYPE_GRAVITY, 0, 0, 9.8f), Gravity);
        listener.expect(host, () -> host.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40), MagneticField);
        // The values arrive as sent.
        assertArrayEquals(new float[]{0, 20, -40}, ((MagneticFieldReading) listener.of(MagneticField)).values, 0);
        listener.expect(host, () -> host.send(Sensor.TYPE_PRESSURE, 1013f), Pressure);
        listener.expect(host, () -> host.send(Sensor.TYPE_GAME_ROTATION_VECTOR, 0, 0, 0, 1), GameRotationVector);
        listener.expect(host, () -> host.send(Sensor.TYPE_ORIENTATION, 0, -5, 3), PostureDetector);
        // With a second argument of 0 only the rotation vector arrives; with 2, the gyroscope, the
        // fused rotation vector and the direction follow.
        listener.expect(host, () -> host.heading(90, 0), RotationVector);
        listener.expect(host, () -> host.heading(90, 2), RotationVector, Gyroscope, RotationVectorFused, Direction);
        assertEquals(4, ((RotationVectorReading) listener.of(RotationVector)).values.length);
        assertArrayEquals(new float[]{0, 0, 0}, ((GyroscopeReading) listener.of(Gyroscope)).values, 0);
        listener.expect(host, () -> host.walk(4, 0, 140), Accelerometer, StepCounter, MotionState);
        assertTrue(((StepCounterReading) listener.of(StepCounter)).counter > 0);

        // Stopping some stops those; pausing stops the rest.
        manager.stopSampling(sensors);
        // Stopping the twelve sensor types gives one stop each. An event on every device sensor
        // then yields no reading, and no radio is prodded.
        assertEquals(sensors.size(), listener.stops.get());
        listener.expect(host, () -> {
            for (Sensor sensor : host.sensorManager().getSensorList(Sensor.TYPE_ALL)) host.send(sensor.getType(), 0, 0, 0, 1);
        });
        manager.pauseSampling();
        // Pausing stops the four radios too, which brings the stops to the size of all, and it
        // removes every detector.
        assertEquals(all.size(), listener.stops.get());
        assertTrue(host.sampling.get().detectors.isEmpty());
        // Every radio is prodded after the pause, including a broadcast scan, and none may produce
        // a reading.
        listener.expect(host, () -> {
            host.gnss(40);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); // past the GPS interval
            host.fix(22.3, 114.17, 5);
            shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
            host.scanResults(0, "02:00:00:00:01:02", -50);
            host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        });
    }

    @Test
    public void ratesSensorsAndListenersGivenAroundTheConnectionReachTheSamplingService() throws Exception {
        TestHost host = new TestHost().withServices();
        SamplingManager manager = SamplingManager.getInstance(host.app);
        manager.startSampling(EnumSet.of(Pressure));
        // The sampling service is started, and its connection has not arrived yet.
        host.listRunning();
        // A rate and a second start given while the connection is still pending must not be lost:
        // after idle, both detectors run.
        manager.setSamplingRate(Gravity, 1);
        manager.startSampling(EnumSet.of(Gravity));
        host.idle();
        assertEquals(EnumSet.of(Pressure, Gravity), host.sampling.get().detectors.keySet());
        Readings listener = new Readings();
        // A listener added after the connection still receives readings.
        manager.addListener(listener);
        listener.expect(host, () -> host.send(Sensor.TYPE_GRAVITY, 0, 0, 9.8f), Gravity);
    }

    @Test
    public void withoutLocationPermissionGpsStatusDoesNotStart() throws Exception {
        TestHost host = new TestHost();
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Readings listener = new Readings();
        GpsStatusProvider provider = GpsStatusProvider.getInstance(host.app, 60_000);
        provider.setListener(listener);
        // Without fine location permission, start calls no onStarted and leaves running false.
        provider.start();
        assertEquals(0, listener.starts.get());
        assertFalse(provider.running);
    }

    @Test
    public void headingsReachTheAppWhileRunningOnly() throws Exception {
        TestHost host = new TestHost().withServices();
        host.startedClient();
        host.heading(120, 3);
        // Three headings of 120 reach the app while it runs.
        host.await(() -> host.recorder.headings.size() == 3, 3000);
        for (float degree : host.recorder.headings) assertEquals(120, degree, 0.01);

        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        host.idle();
        assertEquals(PositioningState.PAUSED, host.recorder.states.get(1));
        host.heading(200, 3);
        host.idle();
        // After the pause the three new headings are not delivered, so the count stays at 3.
        assertEquals(3, host.recorder.headings.size());
    }

    @Test
    public void withoutAGyroscopeTheRotationVectorAloneGivesTheHeading() throws Exception {
        TestHost host = new TestHost();
        // The gyroscope is removed before withServices, so the services start on a device without
        // one.
        shadowOf(host.sensorManager()).removeSensor(host.sensorManager().getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        host.withServices().startedClient();
        host.heading(120, 0);
        host.await(() -> host.recorder.headings.size() == 1, 3000);
        assertEquals(120, host.recorder.headings.get(0), 0.01);

        // Headings jittering around north are smoothed to north, not to the mean of 1 and 359.
        for (int i = 0; i < 40; i++) host.heading(i % 2 == 0 ? 1 : 359, 0);
        host.await(() -> host.recorder.headings.size() == 41, 3000);
        for (float degree : host.recorder.headings.subList(36, 41)) assertEquals(0, Math.min(degree, 360 - degree), 1);
    }

    @Test
    public void aQuaternionMultipliedIntoItselfHoldsTheProduct() {
        Quaternion a = new Quaternion();
        a.setX(0.1f); a.setY(0.2f); a.setZ(0.3f); a.setW(0.9f);
        Quaternion b = new Quaternion();
        b.setX(-0.3f); b.setY(0.5f); b.setZ(0.1f); b.setW(0.8f);
        Quaternion product = new Quaternion();
        a.multiply(b, product);
        // The output here is a itself, and the product must equal the one computed into a separate
        // quaternion. So multiply may not overwrite a component of a before it has read all of
        // them.
        a.multiply(b, a);
        assertArrayEquals(product.getValues(), a.getValues(), 1e-6f);
    }

    @Test
    public void sigmaPointsSpreadAsTheCovariance() {
        PositionTracker tracker = new PositionTracker(PositionTracker.TrackerConfigBuilder.create().build());
        // Weighting the sigma points' spread around the mean must give back the input covariance
        // to within 1e-15, far below its entries of 1e-10 to 4e-10.
        Matrix covariance = new Matrix(new double[][]{{4e-10, 1e-10}, {1e-10, 2e-10}});
        GaussianState state = new GaussianState(new Matrix(new double[][]{{22.3}, {114.17}}), covariance);
        Matrix spread = tracker.weightedCovariance(tracker.generateSigmaPoints(state), state.getMean(), tracker.meanWeights());
        assertArrayEquals(covariance.getRowPackedCopy(), spread.getRowPackedCopy(), 1e-15);
    }

    @Test
    public void aStepMovesThePublishedLocationAlongTheHeading() throws Exception {
        TestHost host = new TestHost().withServices();
        host.startedClient();
        List<BramerelLocation> locations = host.recorder.locations;
        // GNSS readings keep the service outdoors, where the tracker starts from a fix.
        host.gnss(40);
        host.fix(22.3, 114.17, 5);
        host.heading(90, 20); // twenty headings: the deviation is set
        host.walk(4, 0, 50);
        host.gnss(40);
        host.walk(4, 50, 130);
        host.await(() -> locations.size() == 2, 3000);
        // Bearing 90 means the step moved the location east.
        assertStep(locations.get(0), locations.get(1), 90);

        // Indoors the unscented Kalman positioner takes over from the last location.
        for (int i = 0; i < 3; i++) host.gnss(20);
        // Going indoors publishes a third location, taken over from the last one.
        host.await(() -> locations.size() == 3, 3000);
        assertFalse(host.positioning.get().outdoorMode.get());
        Thread.sleep(300); // steps are at least 300 ms apart
        host.walk(4, 130, 190);
        host.await(() -> locations.size() == 4, 3000);
        assertStep(locations.get(2), locations.get(3), 90);
    }

    static void assertStep(BramerelLocation from, BramerelLocation to, double bearing) {
        // North and east offsets are haversine distances along the meridian and along the
        // parallel, signed by the direction of travel. Their hypotenuse must be the default step
        // length within 0.01, and atan2(east, north) gives the bearing clockwise from north, with
        // 90 meaning east.
        double north = Math.signum(to.getLatitude() - from.getLatitude())
                * GeoUtils.haversineDistance(from.getLatitude(), from.getLongitude(), to.getLatitude(), from.getLongitude());
        double east = Math.signum(to.getLongitude() - from.getLongitude())
                * GeoUtils.haversineDistance(from.getLatitude(), from.getLongitude(), from.getLatitude(), to.getLongitude());
        assertEquals(StepReading.getDefaultStepLength(), Math.hypot(north, east), 0.01);
        assertEquals(bearing, Math.toDegrees(Math.atan2(east, north)), 1);
    }

    @Test
    public void outdoorFixesReachTheAppThroughTheKalmanTracker() throws Exception {
        TestHost host = new TestHost().withServices();
        host.startedClient();
        List<BramerelLocation> locations = host.recorder.locations;
        for (int i = 0; i < 3; i++) host.gnss(40); // OUTDOOR
        // The first fix is published as it is, with no building.
        host.fix(47.6, -122.3, 10);
        host.await(() -> locations.size() == 1, 3000);
        assertNull(locations.get(0).getBuildingId());
        assertEquals(47.6, locations.get(0).getLatitude(), 1e-9);
        assertEquals(-122.3, locations.get(0).getLongitude(), 1e-9);
        float declination = new GeomagneticField(47.6f, -122.3f, 0, System.currentTimeMillis()).getDeclination();
        // The fix also sets the heading declination from Android's GeomagneticField at that point.
        assertEquals(declination, DirectionSensor.instance.declination, 0.01);

        // A fix as accurate as the estimate pulls it halfway.
        host.gnss(40);
        host.fix(47.6002, -122.3, 10);
        host.await(() -> locations.size() == 2, 3000);
        assertNull(locations.get(1).getBuildingId());
        // Equal accuracies weigh fix and estimate equally: (47.6 + 47.6002) / 2 = 47.6001.
        assertEquals(47.6001, locations.get(1).getLatitude(), 1e-7);
        assertEquals(-122.3, locations.get(1).getLongitude(), 1e-7);
        assertTrue(host.positioning.get().outdoorMode.get());

        // Without GNSS readings the timeout takes the service indoors.
        host.await(() -> !host.positioning.get().outdoorMode.get(), 3000);
        assertFalse(host.positioning.get().outdoorMode.get());
    }

    @Test
    public void backOutdoorsGpsFixesReachTheAppAgainAndWifiSamplingStops() throws Exception {
        TestHost host = new TestHost().withServices();
        host.startServer();
        host.startedClient();
        List<BramerelLocation> locations = host.recorder.locations;
        for (int i = 0; i < 3; i++) host.gnss(40);
        host.fix(47.6, -122.3, 10);
        host.await(() -> locations.size() == 1, 3000);

        // Indoors a scan is placed in B1, and a fix that comes meanwhile ends the GPS updates.
        host.scanResults(0, "02:00:00:00:01:01", -50);
        for (int i = 0; i < 3; i++) host.gnss(20);
        host.await(() -> host.recorder.lastLocation() != null && "B1".equals(host.recorder.lastLocation().getBuildingId()), 5000);
        host.fix(47.6001, -122.3, 10);

        // Back outdoors, GPS is requested again and Wi-Fi is no longer sampled.
        for (int i = 0; i < 3; i++) host.gnss(40);
        // Three strong readings go back outdoors; the wait covers both the mode and the end of
        // Wi-Fi sampling.
        host.await(() -> host.positioning.get().outdoorMode.get() && !host.sampling.get().detectors.containsKey(Wifi), 3000);
        assertFalse(host.sampling.get().detectors.containsKey(Wifi));
        // A fix after the return must produce a new location without a building.
        int count = locations.size();
        host.fix(47.6002, -122.3, 10);
        host.await(() -> locations.size() > count, 3000);
        assertNull(host.recorder.lastLocation().getBuildingId());
    }

    @Test
    public void aSettledPressureStepRearmsGlobalLocateAndForcesAScan() throws Exception {
        TestHost host = new TestHost().withServices();
        host.startServer();
        host.startedClient();
        PositioningManager engine = host.positioning.get().fusionEngine.engine;
        host.scanResults(0, "02:00:00:00:01:01", -50);
        // Indoors the first scan is placed, and the global result clears globalLocate.
        for (int i = 0; i < 3; i++) host.gnss(20);
        host.await(() -> host.recorder.lastLocation() != null && "B1".equals(host.recorder.lastLocation().getBuildingId()), 5000);
        assertFalse(engine.globalLocate.get());

        Readings scans = new Readings();
        // Listens on the sampling service itself to see the scan that the transition starts.
        host.sampling.get().addListener(scans);
        host.scanResults(0, "02:00:00:00:01:02", -50);
        // 50 readings make the baseline; a 0.5 hPa step held for 51 settles (stableThreshold branch).
        for (int i = 0; i < 101; i++) host.send(Sensor.TYPE_PRESSURE, i < 50 ? 1013f : 1013.5f);
        // Polls for the flag up to 100 times, 10 ms apart.
        for (int i = 0; i < 100 && !engine.globalLocate.get(); i++) Thread.sleep(10);
        assertTrue(engine.globalLocate.get());
        // The transition also started a scan, whose results come as a reading.
        host.await(() -> scans.types().contains(Wifi), 3000);
        assertTrue(scans.types().contains(Wifi));
    }

    @Test
    public void motionIsWalkingOnStridesOverTheThresholdAndStandingAfter51SmallSwings() throws Exception {
        TestHost host = new TestHost();
        Readings listener = new Readings();
        // A single detector with rate 1, outside any service.
        MotionStateDetector detector = MotionStateDetector.getInstance(host.app, 1);
        detector.setListener(listener);
        detector.start();
        host.walk(4, 0, 80);
        assertEquals(Arrays.asList(Walking), states(listener));
        // Jitter: the first three samples end the stride, then 50 small swings are not yet standing.
        for (int k = 0; k < 54; k++) {
            // Checked before each send. Through 53 samples only the Walking reading exists, and
            // the 54th, the 51st swing, brings Standing.
            assertEquals(1, listener.readings.size());
            host.send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f + (k % 2 == 0 ? 0.5f : -0.5f));
        }
        assertEquals(Arrays.asList(Walking, Standing), states(listener));
        // A stride swinging 4.27 (under 4.5) is no step; one swinging 4.67 is.
        host.walk(1.6, 60, 240);
        // Still only two readings, so the smaller stride is not counted.
        assertEquals(2, listener.readings.size());
        host.walk(1.75, 60, 240);
        assertEquals(Arrays.asList(Walking, Standing, Walking), states(listener));
    }

    static List<Object> states(Readings listener) {
        // Any reading that is not a motion-state reading is cast to a posture reading, so the
        // helper suits only the motion and flatness detectors.
        List<Object> states = new ArrayList<>();
        for (Reading reading : listener.readings) {
            states.add(reading instanceof MotionStateReading ? ((MotionStateReading) reading).getMotionState()
                    : ((PostureDetectorReading) reading).getPostureState());
        }
        return states;
    }

    /** Orientation samples (azimuth 0) of a device held at the given pitch and roll. */
    static void orientation(TestHost host, float pitch, float roll, int samples) {
        for (int i = 0; i < samples; i++) host.send(Sensor.TYPE_ORIENTATION, 0, pitch, roll);
    }

    @Test
    public void flatWhileTheLast15PitchesAverageUnder80AndRollsUnder30() throws Exception {
        TestHost host = new TestHost();
        Readings listener = new Readings();
        // States are reported only on change: the 20 level samples give a single Flat.
        FlatnessDetector detector = FlatnessDetector.getInstance(host.app, 1);
        detector.setListener(listener);
        detector.start();
        orientation(host, 0, 0, 20);
        // Seven rolls of -60 in a 15-sample window average -420 / 15 = -28, still flat; the eighth
        // gives -480 / 15 = -32, which is NonFlat.
        orientation(host, 0, -60, 7);
        assertEquals(Arrays.asList(Flat), states(listener));
        orientation(host, 0, -60, 1);
        assertEquals(Arrays.asList(Flat, NonFlat), states(listener));
        orientation(host, 0, 0, 15);
        // The level samples restore Flat. Fourteen pitches of -85 with one level sample then
        // average -1190 / 15 = -79.3, still under 80, and the fifteenth makes the average -85.
        orientation(host, -85, 0, 14);
        assertEquals(Arrays.asList(Flat, NonFlat, Flat), states(listener));
        orientation(host, -85, 0, 1);
        assertEquals(Arrays.asList(Flat, NonFlat, Flat, NonFlat), states(listener));
    }
}
