/*
 * Checks how the positioning mode reaches Wi-Fi sampling: NORMAL samples at 32000 and GAME at
 * 7000, whether the mode is changed while running or set in an option before start. A change while
 * paused is refused with error 108 and leaves the mode and the stopped detectors as they were.
 * Mode names are parsed without regard to case.
 */
package com.bramerel.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.bramerel.positioning.positioning.SensorType;
import com.bramerel.positioning.positioning.api.BramerelPositioningClient;
import com.bramerel.positioning.positioning.api.BramerelPositioningOption;
import com.bramerel.positioning.positioning.api.PositioningMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositioningModeTest {

    @After
    public void closeHost() {
        TestHost.closeCurrent();
    }

    private static final long TIMEOUT = 10_000;

    /** The rate of the running Wi-Fi sampling, once the client has switched indoors. */
    private static int wifiRate(TestHost host) throws InterruptedException {
        host.await(() -> host.sampling.get().detectors.containsKey(SensorType.Wifi), TIMEOUT);
        return host.sampling.get().detectors.get(SensorType.Wifi).getSampleRate();
    }

    @Test
    public void changeModeWhileRunningRetunesWifiSampling() throws Exception {
        TestHost host = new TestHost().withServices();
        BramerelPositioningClient client = host.startedClient();
        // With no option set the mode is NORMAL, sampling at 32000.
        assertEquals(32000, wifiRate(host));

        // Each change retunes the running Wi-Fi detector, and switching back restores 32000.
        client.changeMode(PositioningMode.GAME);
        assertEquals(7000, wifiRate(host));
        client.changeMode(PositioningMode.NORMAL);
        assertEquals(32000, wifiRate(host));

        host.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        host.idle();
        client.changeMode(PositioningMode.GAME);
        host.idle();
        // Exactly one error, 108. The service keeps NORMAL, and the refused change starts no
        // detector.
        assertEquals(108, host.recorder.errors.get(0).getErrorCode());
        assertEquals(1, host.recorder.errors.size());
        assertSame(PositioningMode.NORMAL, host.positioning.get().positioningOption.getPositioningMode());
        assertTrue(host.sampling.get().detectors.isEmpty());
    }

    @Test
    public void optionSetBeforeStartConfiguresTheService() throws Exception {
        TestHost host = new TestHost().withServices();
        BramerelPositioningOption option = new BramerelPositioningOption();
        option.setPositioningMode(PositioningMode.GAME);
        BramerelPositioningClient.getInstance(host, host.app).setPositioningOption(option);
        host.startedClient();
        // The same option object reaches the service, and its GAME mode gives 7000 from the first
        // indoor sampling on.
        assertSame(option, host.positioning.get().positioningOption);
        assertEquals(7000, wifiRate(host));
    }

    @Test
    public void modeNamesIgnoreCase() {
        assertSame(PositioningMode.GAME, PositioningMode.fromString("game"));
        assertSame(PositioningMode.GAME, PositioningMode.fromString("GAME"));
        assertSame(PositioningMode.NORMAL, PositioningMode.fromString("Normal"));
        // A name matching no mode gives null rather than an exception.
        assertNull(PositioningMode.fromString("sport"));
    }
}
