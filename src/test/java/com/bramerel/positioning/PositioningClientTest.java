/*
 * Drives BramerelPositioningClient through its lifecycle under Robolectric and checks the effects
 * on the positioning service, the sampling service, and the states and errors the recorder
 * collects. Start, pause, resume and stop are followed through host lifecycle events, and a
 * service destroyed on its own must stop its sources. A start refused for a missing permission,
 * Wi-Fi, network or location mode reports one code and binds nothing. The last location is written
 * to the cache database at stop, read by the next service instance, and replayed on start only
 * while recent enough.
 */
package com.bramerel.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;

import com.bramerel.map.auth.CognitoContext;
import com.bramerel.positioning.positioning.Floor;
import com.bramerel.positioning.positioning.IndoorLocation;
import com.bramerel.positioning.positioning.PositioningClient;
import com.bramerel.positioning.positioning.PositioningDao;
import com.bramerel.positioning.positioning.SamplingManager;
import com.bramerel.positioning.positioning.SensorType;
import com.bramerel.positioning.positioning.api.BramerelLocation;
import com.bramerel.positioning.positioning.api.BramerelPositioningClient;
import com.bramerel.positioning.positioning.api.PositioningState;
import com.bramerel.positioning.positioning.core.BramerelPositioningService;
import com.bramerel.positioning.utils.cache.CacheDatabase;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositioningClientTest {

    @After
    public void closeHost() {
        TestHost.closeCurrent();
    }

    @Test
    public void startPauseResumeAndStopRunTheServices() throws Exception {
        TestHost host = new TestHost().withServices();
        BramerelPositioningClient client = host.startedClient();
        BramerelPositioningService service = host.positioning.get();

        // Right after start exactly one state, RUNNING, has been reported.
        assertEquals(Arrays.asList(PositioningState.RUNNING), host.recorder.states);
        // The very option object of the client singleton is handed to the service.
        assertSame(PositioningClient.instance.option, service.positioningOption);
        assertTrue(BramerelPositioningService.isRunning().get());
        assertTrue(service.fusionEngine.engine.started.get());
        assertSame(host.sampling.get(), SamplingManager.getInstance(host.app).service);
        // The check uses containsAll rather than equals: these five outdoor detectors must run,
        // and Wi-Fi may be added once the client switches indoors.
        assertTrue(host.sampling.get().detectors.keySet().containsAll(EnumSet.of(
                SensorType.GPS, SensorType.StepCounter, SensorType.Direction, SensorType.Pressure, SensorType.Gnss)));

        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        host.idle();
        // Pausing adds PAUSED as the second state, marks the service not running and stops every
        // detector.
        assertEquals(PositioningState.PAUSED, host.recorder.states.get(1));
        assertFalse(BramerelPositioningService.isRunning().get());
        assertTrue(host.sampling.get().detectors.isEmpty());

        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        host.idle();
        assertEquals(PositioningState.RUNNING, host.recorder.states.get(2));
        // Resuming samples again, which the GPS detector shows.
        assertTrue(host.sampling.get().detectors.containsKey(SensorType.GPS));

        client.stop();
        host.idle();
        // Stop adds STOPPED as the fourth state, removes the service from the running list,
        // unbinds the client's own connection and drops all its listeners.
        assertEquals(PositioningState.STOPPED, host.recorder.states.get(3));
        assertFalse(host.running.contains(BramerelPositioningService.class.getName()));
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(PositioningClient.instance.serviceConnection));
        assertTrue(PositioningClient.instance.listeners.isEmpty());
    }

    @Test
    public void aServiceDestroyedWhileRunningStopsPositioning() throws Exception {
        TestHost host = new TestHost().withServices();
        host.startedClient();
        BramerelPositioningService service = host.positioning.get();
        // The service is destroyed without client.stop, yet its GPS source and fusion engine must
        // still end.
        host.positioning.destroy();
        assertFalse(BramerelPositioningService.isRunning().get());
        assertFalse(service.gpsSource.started.get());
        assertFalse(service.fusionEngine.engine.started.get());
    }

    @Test
    public void startInABadEnvironmentReportsAndBindsNothing() throws Exception {
        TestHost host = new TestHost().withServices();
        // Built without startedClient, so each start below is made by errorsOfStart.
        BramerelPositioningClient client = BramerelPositioningClient.getInstance(host, host.app);
        client.addPositioningListener(host.recorder);
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the no-network case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Each case breaks one condition and restores it before the next, so every start meets
        // exactly one fault. No fine location permission gives 102.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(102, errorsOfStart(host, client));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        wifi.setWifiEnabled(false);
        // With Wi-Fi off, not modifiable and scan-always off, the start reports 103.
        shadowOf(wifi).setWifiModifiable(false);
        Settings.Global.putInt(host.app.getContentResolver(), "wifi_scan_always_enabled", 0);
        assertEquals(103, errorsOfStart(host, client));
        // Modifiable must come back first, or the setWifiEnabled(true) after it would have no
        // effect.
        shadowOf(wifi).setWifiModifiable(true);
        wifi.setWifiEnabled(true);

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // No active network gives 101.
        assertEquals(101, errorsOfStart(host, client));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        host.setLocationMode(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        // Battery-saving mode and mode off both give 104; the mode is not restored because this is
        // the last case.
        assertEquals(104, errorsOfStart(host, client));
        host.setLocationMode(Settings.Secure.LOCATION_MODE_OFF);
        assertEquals(104, errorsOfStart(host, client));
    }

    /** Starts the client and returns the code of the one error it reports, checking that nothing was bound. */
    private static int errorsOfStart(TestHost host, BramerelPositioningClient client) {
        // Only the errors are cleared. States are never cleared, so the check below also proves
        // that no earlier refused start reported a state.
        host.recorder.errors.clear();
        client.start();
        host.idle();
        assertEquals(1, host.recorder.errors.size());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertTrue(host.running.isEmpty());
        assertTrue(host.recorder.states.isEmpty());
        return host.recorder.errors.get(0).getErrorCode();
    }

    @Test
    public void lastLocationIsCachedAtStopAndSeedsTheNextStartWhileFresh() throws Exception {
        TestHost host = new TestHost().withServices();
        BramerelPositioningClient client = host.startedClient();
        Floor floor = new Floor();
        // Floor.buildingId carries "B1-F2" here, the value the floor row's buildingId is then
        // expected to hold.
        floor.setBuildingId("B1-F2");
        floor.setFloor(2);
        floor.setFloorName("2F");
        // Fed straight into the service's location listener with the current time, so the fix is
        // fresh when the next start looks at it.
        host.positioning.get().locationListener.onReading(
                new IndoorLocation("B1", floor, 22.3021, 114.1771, System.currentTimeMillis(), 4f));
        // Stopping is what writes the cached rows read back just after.
        client.stop();
        host.idle();

        PositioningDao dao = CacheDatabase.getInstance(host.app).getCacheDao();
        assertEquals("B1", dao.getCurrentBuilding().getBuildingId());
        assertEquals("B1-F2", dao.getCurrentFloor().getBuildingId());
        assertEquals(2, dao.getCurrentFloor().getFloorNumber());
        assertEquals("2F", dao.getCurrentFloor().getFloorId());
        assertEquals(22.3021, dao.getCurrentLatLon().getLatitude(), 1e-9);

        // A new service instance loads it, and the next start seeds a source with it.
        host.withServices();
        IndoorLocation loaded = host.positioning.get().lastLocation.get();
        assertEquals("B1", loaded.getVenueId());
        assertEquals("2F", loaded.getFloorInfo().getFloorName());
        assertEquals(114.1771, loaded.getLongitude(), 1e-9);
        host.startedClient();
        // There is no await: the seeded location is already recorded once startedClient returns.
        BramerelLocation seeded = host.recorder.lastLocation();
        assertEquals("B1", seeded.getBuildingId());
        assertEquals("B1-F2", seeded.getBramerelFloor().getId());
        assertEquals(22.3021, seeded.getLatitude(), 1e-9);

        // Without a venue the building and floor rows go; a fix older than the scan interval is dropped.
        host.positioning.get().locationListener.onReading(
                new IndoorLocation(null, null, 22.31, 114.18, System.currentTimeMillis() - 60_000, 5f));
        client.stop();
        host.idle();
        // A null venue deletes the building and floor rows, while the latitude/longitude row is
        // still rewritten.
        assertNull(dao.getCurrentBuilding());
        assertNull(dao.getCurrentFloor());
        assertEquals(22.31, dao.getCurrentLatLon().getLatitude(), 1e-9);
        host.withServices();
        // The stale fix is still loaded; only the start decides that it is too old.
        assertEquals(22.31, host.positioning.get().lastLocation.get().getLatitude(), 1e-9);
        host.recorder.locations.clear();
        host.startedClient();
        // The start drops it: no location is published, lastLocation is cleared, and the GPS
        // source runs instead.
        assertTrue(host.recorder.locations.isEmpty());
        assertNull(host.positioning.get().lastLocation.get());
        assertTrue(host.positioning.get().gpsSource.started.get());
    }

    @Test
    public void credentialsReachTheSignIn() throws Exception {
        TestHost host = new TestHost();
        BramerelPositioningClient.getInstance(host, host.app, "app-1", "secret");
        // The app id given to getInstance ends up in the sign-in context.
        assertEquals("app-1", CognitoContext.appId);
    }
}
