/*
 * Runs one biosignalsplux BLE session against a BiosignalspluxBleStandIn under Robolectric,
 * advancing the main looper by hand: connect, start at 100 Hz on two 16-bit sources, stop,
 * disconnect. Each phase is checked through the broadcasts sent: the properties reply, state
 * changes and data frames. The private last helper also checks that every non-data broadcast
 * carries the device address.
 */
package info.telvavo.api.bioplux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.States;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.standins.BiosignalspluxBleStandIn;
import info.telvavo.standins.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BLECommunicationTest {

    private static final String MAC = "00:07:80:0F:30:C1";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectStreamStopDisconnect() throws Exception {
        BiosignalspluxBleStandIn standIn = StandIns.install(new BiosignalspluxBleStandIn(MAC, "muscleBAN BE Plux"));
        // Data and error callbacks are null, so results are read only from broadcasts.
        BiopluxCommunication bioplux = new BiopluxCommunicationFactory().getCommunication(TypeOfCommunication.BLE, app, null, null);
        bioplux.setDataStreamControllerEnabled(false);

        bioplux.connect(MAC);
        // Duration.ZERO advances no time and runs only work already due.
        idle(Duration.ZERO);
        DeviceProperties properties = (DeviceProperties) last("info.telvavo.api.ACTION_COMMAND_REPLY")
                .getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
        assertEquals(standIn.getFirmwareVersion(), properties.getFwVersion());
        assertEquals(standIn.getDescription(), properties.getDescription());
        assertEquals(standIn.getUid(), properties.getUid());
        // a second device is refused without taking over this connection's address
        assertThrows(PLUXException.class, () -> bioplux.connect("00:07:80:0F:30:C2"));

        bioplux.start(100f, Arrays.asList(new Source(1, 16, (byte) 0x01, 1), new Source(2, 16, (byte) 0x01, 1)));
        // One simulated second at 100 Hz should give about 100 frames.
        idle(Duration.ofSeconds(1));
        assertEquals(States.ACQUISITION_OK, lastState());
        List<BiopluxFrame> frames = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("info.telvavo.api.ACTION_DATA_AVAILABLE".equals(intent.getAction()))
                frames.add(intent.getParcelableExtra("info.telvavo.api.EXTRA_DATA"));
        }
        // Allows for up to 10 missing frames of the roughly 100 expected.
        assertTrue(frames.size() >= 90);
        for (int i = 0; i < frames.size(); i++) {
            BiopluxFrame frame = frames.get(i);
            assertEquals(MAC, frame.getIdentifier());
            // Frame i must carry sequence i, so numbering starts at 0 with no gaps.
            assertEquals(i, frame.getSequence());
            // The 16 passed to sample matches the 16 given to each Source.
            assertEquals(standIn.sample(0, i, 16), frame.getAnalogData()[0]);
            assertEquals(standIn.sample(1, i, 16), frame.getAnalogData()[1]);
        }

        bioplux.stop();
        idle(Duration.ofMillis(100));
        assertEquals(States.CONNECTED, lastState());
        // Checks the device side too: streaming has stopped there.
        assertTrue(!standIn.isStreaming());

        bioplux.disconnect();
        idle(Duration.ZERO);
        assertEquals(States.DISCONNECTED, lastState());
        assertTrue(!standIn.isConnected());
    }

    private void idle(Duration duration) {
        // idleFor advances the looper clock and runs tasks due within it. idle() then runs
        // anything those tasks posted that is now due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private States lastState() {
        return (States) last("info.telvavo.api.ACTION_STATE_CHANGED").getSerializableExtra("info.telvavo.api.EXTRA_STATE_CHANGED");
    }

    private Intent last(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // Data broadcasts carry no IDENTIFIER extra (each frame has its own identifier).
                // Every other broadcast of the action must name MAC.
                assertEquals(action.endsWith("DATA_AVAILABLE") ? null : MAC, intent.getStringExtra("info.telvavo.api.IDENTIFIER"));
                last = intent;
            }
        }
        // Null when no broadcast of the action was sent, in which case lastState would throw
        // NullPointerException.
        return last;
    }
}
