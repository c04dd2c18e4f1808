/*
 * Runs the indoor Wi-Fi path under Robolectric. Scans are put into WifiManager and announced by
 * broadcast, the server started by TestHost places them, and the fused result reaches the recorder
 * listener as a BramerelLocation. Further tests cover floor changes while running and while
 * paused, LocateEngine cancelling an older request, and how an unreachable server, an unplaced
 * scan and server result codes become error codes and a STOPPED state. The helpers read host, so a
 * test must assign it first; closeHost tears the current host down after each test.
 */
package com.bramerel.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import androidx.lifecycle.Lifecycle;

import com.bramerel.positioning.positioning.GnssIndoorClassifier;
import com.bramerel.positioning.positioning.IndoorUnscentedKalmanPositioner;
import com.bramerel.positioning.positioning.LocateCallback;
import com.bramerel.positioning.positioning.LocateEngine;
import com.bramerel.positioning.positioning.PositioningListener;
import com.bramerel.positioning.positioning.PositioningManager;
import com.bramerel.positioning.positioning.PressureStabilityDetector;
import com.bramerel.positioning.positioning.SensorType;
import com.bramerel.positioning.positioning.WifiReading;
import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.api.BramerelLocation;
import com.bramerel.positioning.positioning.api.BramerelPositioningClient;
import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.api.PositioningState;
import com.bramerel.positioning.positioning.core.BramerelPositioningService;
import com.bramerel.positioning.positioning.model.dto.PositioningResponseBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningTest {

    /**
     * Upper bound for every host.await here; each wait is followed by an assertion, so a condition
     * still false at the bound fails the test.
     */
    private static final long TIMEOUT = 10_000;
    private TestHost host;

    @After
    public void closeHost() {
        TestHost.closeCurrent();
    }

    /** A started client after DetectionManager's timeout switched it indoors, with Wi-Fi sampling. */
    private BramerelPositioningClient indoorClient() throws Exception {
        host = new TestHost().withServices();
        BramerelPositioningClient client = host.startedClient();
        // The assertion turns a wait that ran out into a clear failure at this point.
        host.await(() -> host.sampling.get().detectors.containsKey(SensorType.Wifi), TIMEOUT);
        assertTrue(host.sampling.get().detectors.containsKey(SensorType.Wifi));
        return client;
    }

    /** Delivers a scan as Android does: results in WifiManager, then the results broadcast. */
    private void scan(long timestamp, Object... macsAndLevels) {
        // The arguments alternate a BSSID and its signal level. The results must be in place
        // before the broadcast, so that whatever handles the broadcast finds them.
        host.scanResults(timestamp, macsAndLevels);
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private BramerelLocation awaitLocation(int count) throws InterruptedException {
        // Returns the newest location, not the count-th one, once at least count have arrived.
        host.await(() -> host.recorder.locations.size() >= count, TIMEOUT);
        assertTrue(host.recorder.locations.size() >= count);
        return host.recorder.lastLocation();
    }

    @Test
    public void wifiScansArePlacedByTheServerAndFusedIndoors() throws Exception {
        indoorClient();
        // The server must run before the scan arrives, or placing fails as in
        // anUnreachableServerStopsPositioning.
        host.startServer();
        scan(1_000, "02:00:00:00:01:01", -50, "02:00:00:00:01:04", -55, "02:00:00:00:02:01", -80, "0a:00:00:00:00:09", -40);
        BramerelLocation first = awaitLocation(1);
        assertEquals("B1", first.getBuildingId());
        assertEquals("B1-F1", first.getBramerelFloor().getId());
        assertEquals(1, first.getBramerelFloor().getOrdinal());
        assertEquals("1F", first.getBramerelFloor().getCode());
        // The mean of the two first-floor access points of the scan.
        assertEquals(22.3021, first.getLatitude(), 1e-9);
        assertEquals(114.1771, first.getLongitude(), 1e-9);

        // A second scan, placed at (22.3021333, 114.1771333), is blended with the estimate.
        scan(2_000, "02:00:00:00:01:02", -50, "02:00:00:00:01:03", -52, "02:00:00:00:01:04", -60);
        BramerelLocation second = awaitLocation(2);
        assertEquals("B1-F1", second.getBramerelFloor().getId());
        // The result must lie strictly between the first estimate and the second placement. With
        // the 1e-6 margins the latitude must fall between 22.302101 and 22.3021323, so neither
        // taking the new placement whole nor ignoring it passes.
        assertTrue(second.getLatitude() > 22.3021 + 1e-6 && second.getLatitude() < 22.3021333 - 1e-6);
        assertTrue(second.getLongitude() > 114.1771 + 1e-6 && second.getLongitude() < 114.1771333 - 1e-6);
    }

    @Test
    public void floorChangeReachesTheEngineThePositionerAndTheCachedLocation() throws Exception {
        BramerelPositioningClient client = indoorClient();
        // Before the first indoor location there is no floor to change.
        client.changeFloor(new BramerelFloor("B1-F2", 2, "2F"));
        // The floor change made before any location must not produce an error.
        host.idle();
        assertTrue(host.recorder.errors.isEmpty());
        host.startServer();
        scan(1_000, "02:00:00:00:01:01", -50, "02:00:00:00:01:02", -55);
        awaitLocation(1);
        BramerelPositioningService service = host.positioning.get();
        // The test reads the service's internals directly; the cast holds only while the Wi-Fi
        // source is an IndoorUnscentedKalmanPositioner.
        PositioningManager engine = service.fusionEngine.engine;
        IndoorUnscentedKalmanPositioner positioner = (IndoorUnscentedKalmanPositioner) service.wifiSource;

        client.changeFloor(new BramerelFloor("B1-F2", 2, "2F"));
        // Only the engine's floor is waited for. The positioner and the cached last location are
        // asserted right after, so they must be updated no later than the engine.
        host.await(() -> engine.floor.get() != null && "2F".equals(engine.floor.get().getFloorName()), TIMEOUT);
        assertEquals("2F", engine.floor.get().getFloorName());
        // The BramerelFloor id "B1-F2" lands in the Floor's buildingId, the same field
        // DBDataMapper stores in the floor row.
        assertEquals("B1-F2", positioner.currentFloor.get().getBuildingId());
        assertEquals("2F", service.lastLocation.get().getFloorInfo().getFloorName());

        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        host.idle();
        // Cleared after the pause has been handled, so PAUSED is not counted and the check below
        // sees only what changeFloor caused.
        host.recorder.states.clear();
        client.changeFloor(new BramerelFloor("B1-F1", 1, "1F"));
        host.idle();
        // While paused the change is refused with exactly one error of code 108 and no state
        // change, and the cached floor stays 2F.
        assertEquals(1, host.recorder.errors.size());
        assertEquals(108, host.recorder.errors.get(0).getErrorCode());
        assertTrue(host.recorder.states.isEmpty());
        assertEquals("2F", service.lastLocation.get().getFloorInfo().getFloorName());
    }

    @Test
    public void aNewRequestCancelsTheOneInFlight() throws Exception {
        host = new TestHost();
        // Built without services or a server: only the bookkeeping of engine.call is checked, and
        // an empty scan is enough for that.
        LocateEngine engine = new LocateEngine(host.app);
        engine.start();
        WifiReading reading = WifiReading.builder().macSignalMap(new LinkedHashMap<>()).build();
        engine.requestLocate(reading);
        Call<PositioningResponseBody> global = engine.call;
        engine.requestFloorLocate("B1", "B1-F1", reading);
        // Each request replaces engine.call and cancels the one it replaces, checked in both
        // directions: global to floor and floor to global.
        assertTrue(global.isCanceled());
        Call<PositioningResponseBody> floor = engine.call;
        engine.requestLocate(reading);
        assertTrue(floor.isCanceled());
        engine.stop();
    }

    @Test
    public void anUnreachableServerStopsPositioning() throws Exception {
        indoorClient();
        // No startServer here, so placing the scan fails; the test expects error 101, STOPPED as
        // the last state and no service left running.
        scan(1_000, "02:00:00:00:01:01", -50, "02:00:00:00:01:02", -55);
        host.await(() -> host.recorder.states.contains(PositioningState.STOPPED), TIMEOUT);
        assertEquals(101, host.recorder.errors.get(0).getErrorCode());
        assertEquals(PositioningState.STOPPED, host.recorder.states.get(host.recorder.states.size() - 1));
        assertTrue(host.running.isEmpty());
    }

    @Test
    public void anUnplacedScanWithoutGnssStopsPositioningWith106() throws Exception {
        indoorClient();
        host.startServer();
        // The scan holds only an access point that is not placed, and no GNSS reading is sent,
        // which gives error 106.
        scan(1_000, "0a:00:00:00:00:09", -40);
        host.await(() -> host.recorder.states.contains(PositioningState.STOPPED), TIMEOUT);
        assertEquals(106, host.recorder.errors.get(0).getErrorCode());
        assertEquals(PositioningState.STOPPED, host.recorder.states.get(host.recorder.states.size() - 1));
    }

    @Test
    public void serverResultCodesBecomeErrors() throws Exception {
        host = new TestHost();
        PositioningManager manager = new PositioningManager(host.app, PressureStabilityDetector.Builder.builder().build(), new GnssIndoorClassifier());
        List<ErrorInfo> errors = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> states = Collections.synchronizedList(new ArrayList<>());
        manager.addListener(new PositioningListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                errors.add(errorInfo);
            }

            @Override
            public void onStateChanged(long timestamp, boolean isGlobal) {
                states.add(isGlobal);
            }
        });
        manager.start();
        // This is the manager's first registered callback on its LocateEngine; calling it directly
        // feeds in server answers without any network.
        LocateCallback results = manager.locateEngine.listeners.get(0);
        try {
            // With GNSS: 108, and the manager resets to global.
            manager.buildingId.set("B1");
            // Gives the location manager a GNSS hardware year, which is the "With GNSS" case.
            shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setGnssYearOfHardware(2020);
            // Result code 1001011 on a global answer gives error 108, one state change with
            // isGlobal true, and clears the buildingId set just above.
            results.onGlobalResult(body(1001011), 1);
            awaitErrors(errors, 1);
            assertEquals(108, errors.get(0).getErrorCode());
            assertEquals(Collections.singletonList(true), states);
            assertNull(manager.buildingId.get());

            // The floor answer's code 1001012 maps to 108 as well.
            results.onFloorResult(body(1001012), 2);
            awaitErrors(errors, 2);
            assertEquals(108, errors.get(1).getErrorCode());

            // Code 107 is passed on unchanged, with the body's message as the error message.
            results.onGlobalResult(body(107), 3);
            awaitErrors(errors, 3);
            assertEquals(107, errors.get(2).getErrorCode());
            assertEquals("message 107", errors.get(2).getErrorMessage());
        } finally {
            // Stopped in finally so that the manager's work ends even when an assertion fails.
            manager.stop();
        }
    }

    private static PositioningResponseBody body(int code) {
        // The message embeds the code, so an error can be matched to the body it came from.
        return PositioningResponseBody.builder().code(code).message("message " + code).build();
    }

    private void awaitErrors(List<ErrorInfo> errors, int count) throws InterruptedException {
        host.await(() -> errors.size() >= count, TIMEOUT);
        // Fails when fewer than count errors came within TIMEOUT or the count-th one is null. With
        // count 2 and one error, the ternary yields null.
        assertNotNull(count <= errors.size() ? errors.get(count - 1) : null);
    }
}
