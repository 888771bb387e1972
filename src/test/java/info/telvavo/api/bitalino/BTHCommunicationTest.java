/*
 * Runs BITalinoCommunication over classic Bluetooth against an installed BITalinoStandIn through
 * the whole connect, start, stream and disconnect cycle. It also checks that digital outputs set
 * with trigger come back in the frames and that a PWM value reaches the device. Each test connects
 * and waits for the DeviceProperties reply before starting. Frames land through the callback that
 * collectInto builds, which the BLE test reuses.
 */
package info.telvavo.api.bitalino;

import static info.telvavo.api.Broadcasts.last;
import static info.telvavo.api.Broadcasts.lastState;
import static info.telvavo.opensignalsmobile.UiFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.enums.States;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.standins.BITalinoStandIn;
import info.telvavo.standins.StandIns;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTHCommunicationTest {

    private static final String MAC = "20:16:07:18:14:05";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the library's thread and read by polling on the test thread, hence the
     * copy-on-write list.
     */
    private final List<BITalinoFrame> frames = new CopyOnWriteArrayList<>();
    private BITalinoStandIn standIn;
    private BITalinoCommunication bitalino;

    @Before
    public void setUp() throws Exception {
        standIn = StandIns.install(new BITalinoStandIn(MAC, "BITalino-14-05"));
        bitalino = new BITalinoCommunicationFactory().getCommunication(TypeOfCommunication.BTH, app, collectInto(frames));
        bitalino.setDataStreamControllerEnabled(false);
    }

    @Test
    public void connectStartStreamDisconnect() throws Exception {
        bitalino.connect(MAC);
        DeviceProperties properties = waitForProperties();
        // The description must be the version string the device reports, and the firmware version
        // 5 << 8 | 2.
        assertEquals(standIn.getVersion(), properties.getDescription());
        assertEquals(5 << 8 | 2, properties.getFwVersion());

        bitalino.start(100, new int[]{0, 2});
        // Waits for both the state change and enough frames, since frames can arrive before or
        // after ACQUISITION_OK is broadcast.
        waitFor(() -> lastState() == States.ACQUISITION_OK && frames.size() >= 50);
        for (int i = 0; i < 50; i++) {
            BITalinoFrame frame = frames.get(i);
            assertEquals(MAC, frame.getIdentifier());
            assertEquals(i % 16, frame.getSequence());
            // Only A1 and A3 are sampled, so slots 1, 3, 4 and 5 must be 0.
            assertArrayEquals(new int[]{standIn.sample(0, i), 0, standIn.sample(2, i), 0, 0, 0}, frame.getAnalog());
        }

        bitalino.disconnect();
        // disconnect finishes synchronously, so the NO_CONNECTION state is asserted without
        // waiting.
        assertEquals(States.NO_CONNECTION, lastState());
        assertFalse(standIn.isConnected());
    }

    @Test
    public void outputsComeBackInTheFramesAndPwmReachesTheDevice() throws Exception {
        bitalino.connect(MAC);
        waitForProperties();
        bitalino.start(100, new int[]{0, 2});
        waitFor(() -> lastState() == States.ACQUISITION_OK);

        bitalino.trigger(new int[]{1, 0});
        // The two outputs appear as the last two of the four digital values, so trigger {1, 0}
        // shows as {0, 0, 1, 0} in the newest frame.
        waitFor(() -> Arrays.equals(new int[]{0, 0, 1, 0}, frames.get(frames.size() - 1).getDigital()));
        assertArrayEquals(new int[]{1, 0}, standIn.getOutputs());
        bitalino.trigger(new int[]{0, 1});
        waitFor(() -> Arrays.equals(new int[]{0, 0, 0, 1}, frames.get(frames.size() - 1).getDigital()));

        bitalino.pwm(200);
        // The PWM value is checked on the device's side, since frames do not report it.
        waitFor(() -> standIn.getPwm() == 200);
        bitalino.disconnect();
    }

    /**
     * Package-private so the BLE test can collect frames the same way.
     */
    static OnDataAvailable collectInto(List<BITalinoFrame> frames) {
        return new OnDataAvailable() {
            @Override
            public void onDataAvailable(Parcelable frame) {
                // Only the Parcelable form is collected, cast to BITalinoFrame; the other
                // callbacks are left empty.
                frames.add((BITalinoFrame) frame);
            }

            @Override
            public void onDataAvailable(String identifier, int sequence, int[] data, int digitalInput) {
            }

            @Override
            public void onDataLost(String identifier, int nLostFrames) {
            }
        };
    }

    private DeviceProperties waitForProperties() throws InterruptedException {
        // Waits until any command reply exists, then reads the latest one, which after connect is
        // the DeviceProperties reply.
        waitFor(() -> last("info.telvavo.api.ACTION_COMMAND_REPLY") != null);
        Intent reply = last("info.telvavo.api.ACTION_COMMAND_REPLY");
        assertEquals(MAC, reply.getStringExtra("info.telvavo.api.IDENTIFIER"));
        return reply.getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
    }
}
