/*
 * Plays through one app session end to end. A listener written like an app's prints every state,
 * error, heading and location, while the host's recorder lets the test wait on them. Outdoors,
 * GNSS readings, GPS fixes, a heading and strides produce tracked locations; weak GNSS then takes
 * the service indoors, where a prepared scan is placed on floor 1F, and a floor change with a new
 * scan leads to 2F. Only the two floor codes are asserted; the mode change, pause, resume and stop
 * run for the printed output.
 */
package com.bramerel.positioning;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.Sensor;
import android.net.wifi.WifiManager;

import androidx.lifecycle.Lifecycle;

import com.bramerel.positioning.positioning.api.BramerelFloor;
import com.bramerel.positioning.positioning.api.BramerelLocation;
import com.bramerel.positioning.positioning.api.BramerelPositioningClient;
import com.bramerel.positioning.positioning.api.BramerelPositioningListener;
import com.bramerel.positioning.positioning.api.ErrorInfo;
import com.bramerel.positioning.positioning.api.PositioningMode;
import com.bramerel.positioning.positioning.api.PositioningState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app's use of the library, printed by its listener. TestHost plays
 * Android, the device (GPS fixes, GNSS, rotation vector, gyroscope, accelerometer, Wi-Fi scans)
 * and starts the positioning server stand-in. Run: mvn -q test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @After
    public void closeHost() {
        TestHost.closeCurrent();
    }

    @Test
    public void anAppPositionsOutdoorsAndIndoors() throws Exception {
        TestHost host = new TestHost().withServices();
        // Started before the client so that the indoor scans can be placed.
        host.startServer();

        // The app.
        BramerelPositioningClient client = BramerelPositioningClient.getInstance(host, host.app);
        client.addPositioningListener(new BramerelPositioningListener() {
            @Override
            public void onStateChange(PositioningState state) {
                System.out.println("app: state " + state);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                System.out.println("app: error " + errorInfo.getErrorCode() + " " + errorInfo.getErrorMessage());
            }

            @Override
            public void onOrientationChange(float degree, int accuracy) {
                System.out.printf("app: orientation %.1f degrees, accuracy %d%n", degree, accuracy);
            }

            @Override
            public void onLocationChange(BramerelLocation location) {
                BramerelFloor floor = location.getBramerelFloor();
                // Outdoor locations carry no floor, hence the null check.
                System.out.printf("app: location %.6f, %.6f building %s floor %s%n", location.getLatitude(),
                        location.getLongitude(), location.getBuildingId(), floor == null ? null : floor.getCode());
            }
        });
        // The recorder is the listener that the waits below read.
        client.addPositioningListener(host.recorder);
        client.start();
        host.idle();

        // Outdoors: strong GNSS signals, two GPS fixes, the heading, then one stride.
        host.gnss(40);
        host.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        host.fix(22.30180, 114.17680, 8);
        host.gnss(40);
        host.fix(22.30186, 114.17680, 8);
        host.heading(90, 20);
        host.walk(4, 0, 50);
        host.gnss(40);
        host.walk(4, 50, 130);
        // Waits for three locations, without asserting, before moving indoors.
        host.await(() -> host.recorder.locations.size() >= 3, 5000);

        // Indoors: weak GNSS signals; the Wi-Fi scans are placed by the positioning server.
        host.scanResults(1_000, "02:00:00:00:01:01", -48, "02:00:00:00:01:04", -55, "02:00:00:00:01:02", -61);
        // Three weak readings make the switch indoors, as in SensorJobsTest.
        for (int i = 0; i < 3; i++) {
            host.gnss(20);
        }
        host.await(() -> "1F".equals(floorCode(host.recorder.lastLocation())), 10_000);
        assertEquals("1F", floorCode(host.recorder.lastLocation()));

        // The floor change comes first, so the following scan of second-floor access points is
        // placed on 2F. Wi-Fi sampling already runs by then, so this scan needs the broadcast.
        client.changeFloor(new BramerelFloor("B1-F2", 2, "2F"));
        host.scanResults(2_000, "02:00:00:00:02:01", -45, "02:00:00:00:02:02", -50, "02:00:00:00:02:03", -58);
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.await(() -> "2F".equals(floorCode(host.recorder.lastLocation())), 10_000);
        assertEquals("2F", floorCode(host.recorder.lastLocation()));
        client.changeMode(PositioningMode.GAME);

        // The app goes to the background and comes back, then stops positioning.
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        host.idle();
        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        host.idle();
        client.stop();
        host.idle();
    }

    private static String floorCode(BramerelLocation location) {
        // Null-safe, because the waits poll before any location or floor exists.
        return location == null || location.getBramerelFloor() == null ? null : location.getBramerelFloor().getCode();
    }

}
