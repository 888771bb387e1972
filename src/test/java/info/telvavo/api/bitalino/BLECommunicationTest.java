/*
 * Checks the BLE transport for BITalino, with the application's DeviceCommunicationFactory
 * choosing it from the device's name. Time and callbacks are driven by idling Robolectric's main
 * looper instead of polling. The tests cover a connect, a two-channel stream and a disconnect, and
 * also a factory refusal for an address with no name.
 */
package info.telvavo.api.bitalino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import info.telvavo.api.DeviceCommunication;
import info.telvavo.api.DeviceCommunicationFactory;
import info.telvavo.api.DeviceProperties;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bitalino.ble.BLECommunication;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.States;
import info.telvavo.standins.BITalinoBleStandIn;
import info.telvavo.standins.StandIns;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BLECommunicationTest {

    private static final String MAC = "20:16:07:18:15:06";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectStartStream() throws Exception {
        BITalinoBleStandIn standIn = StandIns.install(new BITalinoBleStandIn(MAC, "BITalino-15-06"));
        List<BITalinoFrame> frames = new ArrayList<>();
        // the app's factory picks the transport from the name and Bluetooth type discovery gave
        DeviceCommunication bitalino = DeviceCommunicationFactory.getDeviceCommunication(MAC, app, BTHCommunicationTest.collectInto(frames), null);
        // The factory must pick BLECommunication for a BITalinoBleStandIn named this way.
        assertEquals(BLECommunication.class, bitalino.getClass());
        bitalino.setDataStreamControllerEnabled(false);

        bitalino.connect(MAC);
        // Idling with zero duration still runs the queued connection work, which ends with the
        // DeviceProperties reply.
        idle(Duration.ZERO);
        DeviceProperties properties = (DeviceProperties) last("info.telvavo.api.ACTION_COMMAND_REPLY")
                .getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
        // 5 << 8 | 2 is 0x502, the value the device's version must map to.
        assertEquals(5 << 8 | 2, properties.getFwVersion());

        bitalino.start(100, new int[]{0, 2});
        // One second at 100 Hz allows up to 100 frames; at least 90 must have arrived.
        idle(Duration.ofSeconds(1));
        assertEquals(States.ACQUISITION_OK, (States) last("info.telvavo.api.ACTION_STATE_CHANGED")
                .getSerializableExtra("info.telvavo.api.EXTRA_STATE_CHANGED"));
        assertTrue(frames.size() >= 90);
        for (int i = 0; i < frames.size(); i++) {
            // The sequence counts modulo 16, so frame 16 carries 0 again.
            assertEquals(i % 16, frames.get(i).getSequence());
            assertArrayEquals(new int[]{standIn.sample(0, i), 0, standIn.sample(2, i), 0, 0, 0}, frames.get(i).getAnalog());
        }

        bitalino.disconnect();
        idle(Duration.ZERO);
        assertFalse(standIn.isConnected());
    }

    @Test
    public void aDeviceWithNoNameIsAnInvalidDeviceType() {
        // no discovery has named this address
        PLUXException error = assertThrows(PLUXException.class,
                () -> DeviceCommunicationFactory.getDeviceCommunication("20:16:07:18:15:07", app, null, null));
        // The factory throws rather than returning null, with ERROR_INVALID_DEVICE_TYPE as the
        // error type.
        assertEquals(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE, error.getErrorType());
    }

    private void idle(Duration duration) {
        // idleFor advances the looper clock and runs what falls due; the plain idle after it runs
        // anything those tasks queued.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last broadcast with this action, or null if none was sent, and asserts that
     * every matching broadcast names this device.
     */
    private Intent last(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                assertEquals(MAC, intent.getStringExtra("info.telvavo.api.IDENTIFIER"));
                last = intent;
            }
        }
        return last;
    }
}
