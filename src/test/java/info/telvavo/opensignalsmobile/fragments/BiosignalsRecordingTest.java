/*
 * Runs the app's UI under Robolectric for biosignalsplux-family devices installed through
 * StandIns. It covers detecting plugged sensors, recording to a file over classic Bluetooth and
 * over BLE, and the error paths for an unknown Bluetooth type, a refused start and a dropped
 * connection. Connection and acquisition run off the main thread, so the tests mostly wait with
 * waitFor on standIn's state or on view visibility before asserting. Saved rows are compared with
 * standIn.sample. writers() takes a snapshot of the file writer threads, so a test can see the
 * recording's writer end.
 */
package info.telvavo.opensignalsmobile.fragments;

import static info.telvavo.opensignalsmobile.UiFlow.chooseScannedDevice;
import static info.telvavo.opensignalsmobile.UiFlow.idle;
import static info.telvavo.opensignalsmobile.UiFlow.openStarted;
import static info.telvavo.opensignalsmobile.UiFlow.returnResult;
import static info.telvavo.opensignalsmobile.UiFlow.rows;
import static info.telvavo.opensignalsmobile.UiFlow.savedFiles;
import static info.telvavo.opensignalsmobile.UiFlow.screen;
import static info.telvavo.opensignalsmobile.UiFlow.select;
import static info.telvavo.opensignalsmobile.UiFlow.startMain;
import static info.telvavo.opensignalsmobile.UiFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import info.telvavo.api.bioplux.enums.CommandError;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigActiveChannels;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.standins.BiosignalspluxBleStandIn;
import info.telvavo.standins.BiosignalspluxStandIn;
import info.telvavo.standins.StandIns;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BiosignalsRecordingTest {

    /**
     * The address shared by the tests that use a default classic device; each test installs its
     * own device object for it.
     */
    private static final String MAC = "00:07:80:4D:2E:76";

    @Test
    public void recordsTwoDetectedChannelsToAFile() throws Exception {
        BiosignalspluxStandIn standIn = StandIns.install(new BiosignalspluxStandIn(MAC, "biosignalsplux"));
        // Sensors plugged on ports 1 and 2 appear as channel rows 0 and 1 below.
        standIn.plugSensor(1, SensorClass.EMG, SensorSleeveColor.RED, 0);
        standIn.plugSensor(2, SensorClass.ECG, SensorSleeveColor.YELLOW, 0);
        MainActivity main = startMain();

        chooseScannedDevice(main, MAC);
        assertTrue(screen(main) instanceof SetBiosignalsDeviceFragment);
        // the device is read once for its firmware, which allows reading its sensors
        waitFor(() -> !standIn.isConnected() && main.findViewById(R.id.progress_linear_layout).getVisibility() != 0);

        main.findViewById(R.id.channels_container).performClick();
        ConfigActiveChannels channels = openStarted(main, ConfigActiveChannels.class);
        // Refresh reads the plugged sensors from the device; row 2 turning unchecked marks that
        // the result has been applied.
        select(channels, R.id.action_refresh);
        LinearLayout rows = channels.findViewById(R.id.channels_list_container);
        // the four default channels give way to the two the sensors are plugged into
        waitFor(() -> !((CheckBox) rows.getChildAt(2).findViewById(R.id.sensor_type_check_box)).isChecked());
        assertTrue(((CheckBox) rows.getChildAt(1).findViewById(R.id.sensor_type_check_box)).isChecked());
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.sensor_type_check_box)).isChecked());
        for (int i = 2; i < 8; i++) {
            assertTrue(!((CheckBox) rows.getChildAt(i).findViewById(R.id.sensor_type_check_box)).isChecked());
        }
        select(channels, R.id.action_save);
        returnResult(main, channels);

        // A snapshot taken before start, so that any writer this recording starts is not in the
        // set.
        Set<Thread> writersBefore = writers();
        select(main, R.id.action_start);
        assertTrue(screen(main) instanceof BiosignalsAcquisitionFragment);
        LinearLayout graphs = main.findViewById(R.id.graphs_container_linear_layout);
        // Waits for two graphs and a nonzero last value, so that a drawn sample exists.
        waitFor(() -> graphs.getChildCount() == 2 && lastValue(graphs, 0) != 0f);
        float shown = lastValue(graphs, 0);
        boolean fromTheDevice = false;
        // The shown point has no known sequence number, so each one from 0 to 32767 is tried until
        // a 16-bit sample of channel 0, converted as EMG, equals it.
        for (int seq = 0; seq < 32768 && !fromTheDevice; seq++) {
            fromTheDevice = shown == SensorType.EMG.getConvertedValue(PLUXDevices.BIOSIGNALSPLUX, 16, standIn.sample(0, seq, 16));
        }
        assertTrue("the graph shows an EMG value of the device", fromTheDevice);
        // 100 points a second: the second point is 10 ms in
        assertEquals("00:00.010", ((LineChart) graphs.getChildAt(0).findViewById(R.id.line_chart)).getXAxis().getFormattedLabel(1));
        // Lets the recording run on before stopping, adding to the rows the file must hold.
        Thread.sleep(500);

        select(main, R.id.action_stop);
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        List<File> files = savedFiles();
        assertEquals(1, files.size());
        assertTrue(((TextView) saved.findViewById(R.id.save_loc_text)).getText().toString().endsWith(files.get(0).getName()));

        // Each row holds the sequence number, a column 1 not checked here, then the two channels'
        // samples.
        List<double[]> samples = rows(files.get(0));
        assertTrue(samples.size() >= 300);
        for (int i = 0; i < samples.size(); i++) {
            double[] row = samples.get(i);
            assertEquals(4, row.length);
            // The sequence equals the row index, so the file starts at 0 with no frame lost or
            // repeated.
            assertEquals(i, (int) row[0]);
            assertEquals(standIn.sample(0, i, 16), (int) row[2]);
            assertEquals(standIn.sample(1, i, 16), (int) row[3]);
        }
        // the recording's file writer ends with it
        waitFor(() -> writersBefore.containsAll(writers()));
    }

    /**
     * A device whose type Android reports as unknown stays on the setup screen and is never
     * connected.
     */
    @Test
    public void aUnitOfUnknownBluetoothTypeIsNotConnected() throws Exception {
        // a device Android has not identified yet, which the device library has no link for
        String mac = "00:07:80:4D:2E:77";
        BiosignalspluxStandIn standIn = StandIns.install(new BiosignalspluxStandIn(mac, "biosignalsplux", BluetoothDevice.DEVICE_TYPE_UNKNOWN) {});
        MainActivity main = startMain();
        chooseScannedDevice(main, mac);
        assertTrue(screen(main) instanceof SetBiosignalsDeviceFragment);
        assertFalse(standIn.isConnected());
    }

    @Test
    public void aDigitalSensorOnTheDigitalPortIsTakenAsCompatible() throws Exception {
        BiosignalspluxStandIn standIn = StandIns.install(new BiosignalspluxStandIn(MAC, "biosignalsplux"));
        standIn.plugSensor(1, SensorClass.EMG, SensorSleeveColor.RED, 0);
        // a digital sensor (digital port only) on port 9, the digital port
        standIn.plugSensor(9, SensorClass.SpO2, SensorSleeveColor.YELLOW, 0x03);
        MainActivity main = startMain();
        chooseScannedDevice(main, MAC);
        waitFor(() -> !standIn.isConnected() && main.findViewById(R.id.progress_linear_layout).getVisibility() != 0);

        main.findViewById(R.id.channels_container).performClick();
        ConfigActiveChannels channels = openStarted(main, ConfigActiveChannels.class);
        select(channels, R.id.action_refresh);
        LinearLayout rows = channels.findViewById(R.id.channels_list_container);
        waitFor(() -> !((CheckBox) rows.getChildAt(2).findViewById(R.id.sensor_type_check_box)).isChecked());
        // The port 9 sensor must raise no dialog, or only one that is no longer showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // Row 0, the EMG on port 1, stays checked.
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.sensor_type_check_box)).isChecked());
    }

    @Test
    public void recordsEveryChannelOfAGesturepluxOverBle() throws Exception {
        String mac = "00:07:80:0F:30:C1";
        BiosignalspluxBleStandIn standIn = StandIns.install(new BiosignalspluxBleStandIn(mac, "gestureplux"));
        MainActivity main = startMain();
        chooseScannedDevice(main, mac);
        select(main, R.id.action_start);
        LinearLayout graphs = main.findViewById(R.id.graphs_container_linear_layout);
        // Advances the main looper two seconds so the BLE connection and the first frames are
        // handled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(5, graphs.getChildCount());
        assertTrue(lastValue(graphs, 4) != 0f);
        select(main, R.id.action_stop);

        // 800 Hz with a divisor of 8: a frame every 8 sequence numbers, each with all five channels
        List<double[]> samples = rows(savedFiles().get(0));
        // Row i carries sequence 8·i, for example row 3 carries 24, with channels 0 to 4 in
        // columns 2 to 6.
        assertTrue(samples.size() >= 150);
        for (int i = 0; i < samples.size(); i++) {
            double[] row = samples.get(i);
            assertEquals(7, row.length);
            assertEquals(8 * i, (int) row[0]);
            for (int channel = 0; channel < 5; channel++) {
                assertEquals(standIn.sample(channel, 8 * i, 16), (int) row[2 + channel]);
            }
        }
    }

    @Test
    public void aRefusedStartDeletesTheFileAndReturnsToTheStart() throws Exception {
        BiosignalspluxStandIn standIn = StandIns.install(new BiosignalspluxStandIn(MAC, "biosignalsplux"));
        // The device answers the start command with EBAD_CHMASK. The app must then show the
        // bad_sources message, keep no file, and return to WelcomeFragment once the dialog is
        // confirmed.
        standIn.answerStartWith(CommandError.EBAD_CHMASK);
        MainActivity main = startMain();
        chooseScannedDevice(main, MAC);
        // Waits until the setup read has released the device before starting.
        waitFor(() -> !standIn.isConnected());
        select(main, R.id.action_start);

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.bad_sources_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(savedFiles().isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen(main) instanceof WelcomeFragment);
    }

    @Test
    public void aDroppedConnectionIsReported() throws Exception {
        BiosignalspluxStandIn standIn = StandIns.install(new BiosignalspluxStandIn(MAC, "biosignalsplux"));
        MainActivity main = startMain();
        chooseScannedDevice(main, MAC);
        waitFor(() -> !standIn.isConnected());
        select(main, R.id.action_start);
        // The drop must hit a running stream; idle first drains the main-looper work queued by the
        // start.
        waitFor(standIn::isStreaming);
        idle();

        standIn.dropConnection();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(main.getString(R.string.connection_lost_dialog_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The recordings' file writer threads running now.
     */
    static Set<Thread> writers() {
        Set<Thread> writers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FileHandlerThread"))
                writers.add(thread);
        }
        return writers;
    }

    /**
     * Returns the y of the last entry in the first data set of the given graph row's chart.
     */
    private static float lastValue(LinearLayout graphs, int graph) {
        LineData data = ((LineChart) graphs.getChildAt(graph).findViewById(R.id.line_chart)).getLineData();
        return data.getDataSetByIndex(0).getEntryForIndex(data.getDataSetByIndex(0).getEntryCount() - 1).getY();
    }
}
