/*
 * Tests the Bluetooth classic biosignalsplux communication against a BiosignalspluxStandIn
 * installed fresh for each test in setUp. These tests wait in real time: waitFor polls conditions,
 * Thread.sleep paces the timing checks, and broadcasts are read through Broadcasts. Data comes in
 * through the OnDataAvailable callback and each frame is stored as its channel values followed by
 * its sequence. Lost-frame counts and command errors go to their own lists. The tests cover
 * discovery, a full session, an idle and a dropped connection, reading sensors, a reply with a bad
 * CRC and a refused start.
 */
package info.telvavo.api.bioplux;

import static info.telvavo.api.Broadcasts.last;
import static info.telvavo.api.Broadcasts.lastState;
import static info.telvavo.api.Broadcasts.sent;
import static info.telvavo.opensignalsmobile.UiFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.DeviceScan;
import info.telvavo.api.bioplux.enums.CommandError;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.DeviceSensorsProperties;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;
import info.telvavo.api.enums.States;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.standins.BiosignalspluxStandIn;
import info.telvavo.standins.StandIns;

import java.util.ArrayList;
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

    private static final String MAC = "00:07:80:4D:2E:76";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by callbacks and read while polling. CopyOnWriteArrayList iteration never throws
     * ConcurrentModificationException.
     */
    private final List<int[]> frames = new CopyOnWriteArrayList<>();
    private final List<Integer> lost = new CopyOnWriteArrayList<>();
    private final List<CommandError> errors = new CopyOnWriteArrayList<>();
    private BiosignalspluxStandIn standIn;
    private BiopluxCommunication bioplux;

    @Before
    public void setUp() throws Exception {
        standIn = StandIns.install(new BiosignalspluxStandIn(MAC, "biosignalsplux"));
        OnDataAvailable onData = new OnDataAvailable() {
            // The tests read only the array variant below, so this one stays empty.
            @Override
            public void onDataAvailable(Parcelable frame) {
            }

            @Override
            public void onDataAvailable(String identifier, int sequence, int[] data, int digitalInput) {
                // Appends the sequence after the channel values. For example, data [a, b] with
                // sequence 7 becomes [a, b, 7], so with two channels index 2 holds the sequence.
                int[] frame = Arrays.copyOf(data, data.length + 1);
                frame[data.length] = sequence;
                frames.add(frame);
            }

            @Override
            public void onDataLost(String identifier, int nLostFrames) {
                lost.add(nLostFrames);
            }
        };
        // errors::add collects every CommandError the communication reports.
        bioplux = new BiopluxCommunicationFactory().getCommunication(TypeOfCommunication.BTH, app, onData, errors::add);
        // With frame objects turned off, data is expected on the array callback.
        bioplux.setBiopluxFrameEnabled(false);
        bioplux.setDataStreamControllerEnabled(false);
    }

    @Test
    public void discoveryBroadcastsTheStandIn() {
        DeviceScan scan = new DeviceScan(app);
        scan.doDiscovery();
        // Runs queued main-looper work so the scan broadcast is sent before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        BluetoothDevice found = last("info.telvavo.api.ACTION_MESSAGE_SCAN")
                .getParcelableExtra("info.telvavo.api.EXTRA_DEVICE_SCAN");
        assertEquals(MAC, found.getAddress());
        assertEquals("biosignalsplux", found.getName());
        // The classic device type is expected for a BTH device.
        assertEquals(BluetoothDevice.DEVICE_TYPE_CLASSIC, found.getType());
        scan.stopScan();
        scan.closeScanReceiver();
    }

    @Test
    public void connectStartStopDisconnect() throws Exception {
        DeviceProperties properties = connect();
        assertEquals(standIn.getFirmwareVersion(), properties.getFwVersion());
        assertEquals(standIn.getDescription(), properties.getDescription());
        assertEquals(standIn.getUid(), properties.getUid());

        bioplux.start(1000f, Arrays.asList(new Source(1, 16, (byte) 0x01, 1), new Source(2, 16, (byte) 0x01, 1)));
        waitFor(() -> lastState() == States.ACQUISITION_OK);
        // 300 frames take about 0.3 s at 1000 Hz.
        waitFor(() -> frames.size() >= 300);
        for (int i = 0; i < 300; i++) {
            int[] frame = frames.get(i);
            // Frames must be numbered 0 to 299 in arrival order, each with the device's expected
            // sample per channel.
            assertEquals(i, frame[2]);
            assertEquals(standIn.sample(0, i, 16), frame[0]);
            assertEquals(standIn.sample(1, i, 16), frame[1]);
        }
        // List.equals compares elements, so an empty ArrayList equals an empty lost list.
        assertEquals("no frame is reported lost", new ArrayList<Integer>(), lost);

        bioplux.stop();
        waitFor(() -> lastState() == States.CONNECTED && !standIn.isStreaming());

        bioplux.disconnect();
        // The state is already NO_CONNECTION right after disconnect, checked without waiting.
        assertEquals(States.NO_CONNECTION, lastState());
        bioplux.unregisterReceivers();
        // Only the device side is waited for, until it reports the link closed.
        waitFor(() -> !standIn.isConnected());
    }

    @Test
    public void anIdleConnectionStaysAndADroppedAcquisitionIsTimedOut() throws Exception {
        connect();
        // Stays idle for 11 s. The connection must still read CONNECTED afterwards.
        Thread.sleep(11000);
        assertEquals(States.CONNECTED, lastState());

        bioplux.start(1000f, Arrays.asList(new Source(1, 16, (byte) 0x01, 1)));
        // More than 100 frames show the acquisition is running before the link is dropped.
        waitFor(() -> frames.size() > 100);
        standIn.dropConnection();
        waitFor(() -> lastState() == States.DISCONNECTED);
        // After DISCONNECTED, waits at most 20 s for NO_CONNECTION, polling every 100 ms, and
        // fails with "timed out" past the deadline.
        long end = System.currentTimeMillis() + 20000;
        while (lastState() != States.NO_CONNECTION) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void sensorsAreReadFromTheDevice() throws Exception {
        // Sensors are plugged before connecting, on ports 1 and 3.
        standIn.plugSensor(1, SensorClass.EMG, SensorSleeveColor.RED, 0);
        standIn.plugSensor(3, SensorClass.ECG, SensorSleeveColor.YELLOW, 0);
        connect();

        bioplux.getSensors();
        DeviceSensorsProperties sensors = waitForReply(DeviceSensorsProperties.class);
        // Two entries in port order: index 0 is port 1 and index 1 is port 3.
        assertEquals(2, sensors.getSensorProperties().size());
        SensorProperties emg = (SensorProperties) sensors.getSensorProperties().get(0);
        assertEquals(1, emg.getPort());
        assertEquals(SensorClass.EMG, emg.getSensorClass());
        assertEquals(SensorSleeveColor.RED, emg.getSensorSleeveColor());
        assertTrue(emg.getSensorType().connectsToAnalogPort());
        SensorProperties ecg = (SensorProperties) sensors.getSensorProperties().get(1);
        assertEquals(3, ecg.getPort());
        assertEquals(SensorClass.ECG, ecg.getSensorClass());
        bioplux.disconnect();
    }

    @Test
    public void replyWithBadCrcIsReportedAsError() throws Exception {
        // No command precedes connect, so the corrupted reply is the one to connect.
        standIn.corruptNextReplyCrc();
        bioplux.connect(MAC);
        waitFor(() -> errors.contains(CommandError.CRC_INVALID));
        bioplux.disconnect();
    }

    @Test
    public void refusedStartIsReportedAndLeavesTheDeviceConnected() throws Exception {
        connect();
        // Set after connect, so only the start command gets the error answer.
        standIn.answerStartWith(CommandError.EBAD_CHMASK);
        bioplux.start(1000f, Arrays.asList(new Source(1, 16, (byte) 0x01, 1)));
        waitFor(() -> errors.contains(CommandError.EBAD_CHMASK));
        // A refused start leaves the state at CONNECTED.
        assertEquals(States.CONNECTED, lastState());
        bioplux.disconnect();
    }

    private DeviceProperties connect() throws Exception {
        bioplux.connect(MAC);
        return waitForReply(DeviceProperties.class);
    }

    /**
     * Each poll scans all reply broadcasts and keeps the first of the requested type. For example,
     * while waiting for DeviceSensorsProperties, the DeviceProperties reply sent on connect is
     * skipped by isInstance.
     */
    private <T> T waitForReply(Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Intent intent : sent("info.telvavo.api.ACTION_COMMAND_REPLY")) {
                Parcelable reply = intent.getParcelableExtra("info.telvavo.api.EXTRA_COMMAND_REPLY");
                if (type.isInstance(reply)) {
                    found.add(type.cast(reply));
                    return true;
                }
            }
            return false;
        });
        // found gets an element only when the condition returns true.
        return found.get(0);
    }
}
