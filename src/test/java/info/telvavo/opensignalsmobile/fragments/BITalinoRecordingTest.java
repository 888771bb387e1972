/*
 * Drives the app's UI under Robolectric for BITalino devices, from picking a scanned device to
 * saving a recording. Each test installs a device object through StandIns, opens MainActivity and
 * chooses that device. It then sets the sampling rate, channels and outputs, starts and stops an
 * acquisition, and checks what reached the device, what the graphs show and what the saved file
 * holds. UiFlow's idle and waitFor let the main looper and the acquisition threads catch up before
 * each check. The private helpers at the end read and work the views used by the tests.
 */
package info.telvavo.opensignalsmobile.fragments;

import static info.telvavo.opensignalsmobile.UiFlow.chooseScannedDevice;
import static info.telvavo.opensignalsmobile.UiFlow.find;
import static info.telvavo.opensignalsmobile.UiFlow.idle;
import static info.telvavo.opensignalsmobile.UiFlow.openStarted;
import static info.telvavo.opensignalsmobile.UiFlow.returnResult;
import static info.telvavo.opensignalsmobile.UiFlow.rows;
import static info.telvavo.opensignalsmobile.UiFlow.savedFiles;
import static info.telvavo.opensignalsmobile.UiFlow.screen;
import static info.telvavo.opensignalsmobile.UiFlow.select;
import static info.telvavo.opensignalsmobile.UiFlow.startMain;
import static info.telvavo.opensignalsmobile.UiFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigActiveChannels;
import info.telvavo.opensignalsmobile.activities.ConfigDigitalChannels;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.standins.BITalinoBleStandIn;
import info.telvavo.standins.BITalinoStandIn;
import info.telvavo.standins.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BITalinoRecordingTest {

    /**
     * Entries a graph holds before the first sample: the n-th frame shown is at x = 300 + n.
     */
    private static final int PREFILL = 300;

    /**
     * Records at 10 Hz from a classic Bluetooth BITalino with only A1 and A5 active and O2 preset,
     * turns O1 on from the screen, then checks the graphs and every file row against standIn's own
     * samples.
     */
    @Test
    public void recordsTwoChannelsAndTheOutputsOfABitalino2() throws Exception {
        String mac = "20:16:07:18:17:02";
        BITalinoStandIn standIn = StandIns.install(new BITalinoStandIn(mac, "BITalino-17-02"));
        MainActivity main = startMain();
        chooseScannedDevice(main, mac);
        assertTrue(screen(main) instanceof SetBITalinoDeviceFragment);

        // over classic Bluetooth 1, 10, 100 and 1000 Hz
        SeekBar rates = openSamplingRates(main);
        // A maximum of 3 gives four steps on the bar, so progress 1 is the second step, the 10 Hz
        // rate.
        assertEquals(3, rates.getMax());
        rates.setProgress(1);
        // button1 is the dialog's positive button, and clicking it applies the chosen rate; idle
        // lets both rate labels update before they are read.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertEquals("10 Hz", text(main, R.id.sampling_rate_text_view));
        assertEquals("10 Hz", text(main, R.id.visualization_rate_text_view));

        main.findViewById(R.id.channels_container).performClick();
        ConfigActiveChannels channels = openStarted(main, ConfigActiveChannels.class);
        // Unchecking rows 1, 2, 3 and 5 leaves rows 0 and 4, which the file header below names A1
        // and A5.
        for (int channel : new int[]{1, 2, 3, 5}) {
            check(channels, channel, false);
        }
        select(channels, R.id.action_save);
        returnResult(main, channels);

        main.findViewById(R.id.digital_channels_container).performClick();
        ConfigDigitalChannels outputs = openStarted(main, ConfigDigitalChannels.class);
        // A classic BITalino lists two output rows; checking row 1 presets O2, seen later as
        // getOutputs() equal to {0, 1}.
        assertEquals(2, ((LinearLayout) outputs.findViewById(R.id.channels_list_container)).getChildCount());
        check(outputs, 1, true);
        select(outputs, R.id.action_save);
        returnResult(main, outputs);

        // started marks the start request, so sampledBeforeO1 can estimate how many 10 Hz frames
        // were produced before O1 reached the device.
        long started = System.nanoTime();
        select(main, R.id.action_start);
        assertTrue(screen(main) instanceof BITalinoAcquisitionFragment);
        // the outputs of the settings are sent once the device acquires
        waitFor(() -> standIn.getOutputs()[1] == 1);
        assertArrayEquals(new int[]{0, 1}, standIn.getOutputs());
        assertTrue(((RadioButton) main.findViewById(R.id.digital_output_2_radio_button)).isChecked());

        // O1 on the screen maps to output index 0 on the device.
        main.findViewById(R.id.digital_output_1_radio_button).performClick();
        waitFor(() -> standIn.getOutputs()[0] == 1);
        LinearLayout graphs = main.findViewById(R.id.graphs_container_linear_layout);
        assertEquals(2, graphs.getChildCount());
        // the device samples 10 frames a second from its start on: shown until those after O1
        long sampledBeforeO1 = 1 + (System.nanoTime() - started) / 100_000_000;
        waitFor(() -> last(graphs, 0).getX() - PREFILL > sampledBeforeO1 + 2);
        Entry a1 = last(graphs, 0);
        Entry a5 = last(graphs, 1);
        // Subtracting PREFILL turns an x into a frame index, for example x = 307 gives frame 7,
        // which standIn.sample takes with channel 0 for A1 and 4 for A5.
        int frame = (int) a1.getX() - PREFILL;
        // Both graphs must end on the same frame, so that one frame index can check both values.
        assertEquals(a1.getX(), a5.getX(), 0);
        assertEquals(standIn.sample(0, frame), a1.getY(), 0);
        assertEquals(standIn.sample(4, frame), a5.getY(), 0);
        // I1 and I2 read 0, shown checked
        assertTrue(((RadioButton) main.findViewById(R.id.digital_input_1_radio_button)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.digital_input_2_radio_button)).isChecked());

        select(main, R.id.action_stop);
        // Read right after stop, the latest dialog is the save notice, whose save_loc_text must
        // end with the saved file's name.
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stopping clears both outputs on the device before the file is examined.
        waitFor(() -> standIn.getOutputs()[0] == 0 && standIn.getOutputs()[1] == 0);
        List<File> files = savedFiles();
        assertEquals(1, files.size());
        assertTrue(((TextView) saved.findViewById(R.id.save_loc_text)).getText().toString().endsWith(files.get(0).getName()));

        // Line index 1 of the file is the JSON header; the data rows are parsed separately by
        // UiFlow.rows.
        String header = Files.readAllLines(files.get(0).toPath()).get(1);
        assertTrue(header, header.contains("\"column\":[\"nSeq\",\"I1\",\"I2\",\"O1\",\"O2\",\"A1\",\"A5\"]"));
        // A5 is a 6-bit channel
        assertTrue(header, header.contains("\"resolution\":[10,6]"));
        assertTrue(header, header.contains("\"device\":\"bitalino_rev\""));
        assertTrue(header, header.contains("\"sampling rate\":10,"));
        List<double[]> samples = rows(files.get(0));
        int ones = 0, firstOne = -1, lastOne = -1;
        for (int n = 0; n < samples.size(); n++) {
            double[] row = samples.get(n);
            assertEquals(7, row.length);
            // nSeq wraps every 16 frames, so row 17 carries 1; the assert also proves that the
            // file starts at frame 0 and that no frame is lost.
            assertEquals(n % 16, (int) row[0]);
            // I1 and I2 stored inverted
            assertEquals(1, (int) row[1]);
            assertEquals(1, (int) row[2]);
            // Columns 3 and 4 are O1 and O2, following the header's column order.
            if (row[3] == 1) {
                ones++;
                firstOne = firstOne < 0 ? n : firstOne;
                lastOne = n;
                // O2 was set before
                assertEquals(1, (int) row[4]);
            }
            // Columns 5 and 6 must equal the device's A1 and A5 samples for the same frame n.
            assertEquals(standIn.sample(0, n), (int) row[5]);
            assertEquals(standIn.sample(4, n), (int) row[6]);
        }
        // O1 from the frame after it reached the device until the stop cleared it
        assertTrue(ones > 0);
        // The ones are one unbroken run only if their count equals their span: first 8 and last 20
        // need 13 ones, so O1 never dropped back in between.
        assertEquals(lastOne - firstOne + 1, ones);
    }

    /**
     * A BLE BITalino offers fewer rates and four outputs. The preset O3 is sent at start and is
     * still set after the scheduled alarm fires. Six graphs are shown, and the PWM bar stays
     * disabled.
     */
    @Test
    public void aBitalinoOverBleKeepsTheOutputsTheScreenDoesNotShow() throws Exception {
        String mac = "20:16:07:18:17:03";
        BITalinoBleStandIn standIn = StandIns.install(new BITalinoBleStandIn(mac, "bitalino-17-03"));
        MainActivity main = startMain();
        chooseScannedDevice(main, mac);

        // 100 Hz at most over BLE
        assertEquals("100 Hz", text(main, R.id.sampling_rate_text_view));
        // A maximum of 2 leaves three rate steps, against four over classic Bluetooth.
        assertEquals(2, openSamplingRates(main).getMax());
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.digital_channels_container).performClick();
        ConfigDigitalChannels outputs = openStarted(main, ConfigDigitalChannels.class);
        // Four output rows are listed here; checking row 2 presets output index 2, as getOutputs
        // shows.
        assertEquals(4, ((LinearLayout) outputs.findViewById(R.id.channels_list_container)).getChildCount());
        check(outputs, 2, true);
        select(outputs, R.id.action_save);
        returnResult(main, outputs);

        select(main, R.id.action_start);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertArrayEquals(new int[]{0, 0, 1, 0}, standIn.getOutputs());
        // no PWM on a BITalino
        assertFalse(main.findViewById(R.id.pwm_seek_bar).isEnabled());

        // Starting schedules exactly one alarm. Firing its PendingIntent by hand and idling must
        // leave the outputs unchanged and no alarm pending.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertArrayEquals(new int[]{0, 0, 1, 0}, standIn.getOutputs());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        LinearLayout graphs = main.findViewById(R.id.graphs_container_linear_layout);
        // One graph per analog channel; the sixth, at index 5, is compared with standIn's channel
        // 5 at its frame.
        assertEquals(6, graphs.getChildCount());
        Entry a6 = last(graphs, 5);
        // x at or past PREFILL means a real frame is shown, so the frame index passed to sample is
        // not negative.
        assertTrue(a6.getX() >= PREFILL);
        assertEquals(standIn.sample(5, (int) a6.getX() - PREFILL), a6.getY(), 0);
    }

    /**
     * Sets PWM to 255 from the screen, then stops and starts again; the restart must send the
     * outputs and then the new screen's PWM, bringing the device back to 0.
     */
    @Test
    public void thePwmOfTheScreenReachesABitalino2AndIsSentAgainAtTheNextStart() throws Exception {
        String mac = "20:16:07:18:17:04";
        BITalinoStandIn standIn = StandIns.install(new BITalinoStandIn(mac, "BITalino-17-04"));
        MainActivity main = startMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        chooseScannedDevice(main, mac);
        select(main, R.id.action_start);
        waitFor(() -> acquiring(main));
        // Lifting the finger past the bar's right end sets it to its maximum, which the device
        // receives as 255.
        slideToTheEnd(main.findViewById(R.id.pwm_seek_bar));
        waitFor(() -> standIn.getPwm() == 255);
        select(main, R.id.action_stop);

        // the outputs, then half a second later the PWM of the new screen
        select(main, R.id.action_start);
        waitFor(() -> acquiring(main));
        // Each alarm is fired by hand; after the first, exactly one more is pending, and firing
        // that one resets the device's PWM.
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarms.getNextScheduledAlarm().operation.send();
        waitFor(() -> standIn.getPwm() == 0);
    }

    @Test
    public void aBitalinoOfUnknownBluetoothTypeIsNotConnected() throws Exception {
        // a device Android has not identified yet, which the device library has no link for
        String mac = "20:16:07:18:17:05";
        BITalinoStandIn standIn = StandIns.install(new BITalinoStandIn(mac, "BITalino-17-05", BluetoothDevice.DEVICE_TYPE_UNKNOWN) {});
        MainActivity main = startMain();
        chooseScannedDevice(main, mac);
        select(main, R.id.action_start);
        // The acquisition screen still opens, but standIn is never connected.
        assertTrue(screen(main) instanceof BITalinoAcquisitionFragment);
        assertFalse(standIn.isConnected());
    }

    @Test
    public void aTvocSensorOnASixBitChannelIsShownOnItsWholeRange() {
        // A5 and A6 sample 6 bits, which the TVOC sensor scales up to 10 bits
        float top = SensorType.TVOC.getConvertedValue(PLUXDevices.BITALINO2, 6, 63);
        assertEquals(1008f, top, 0);
        assertEquals(top, SensorType.TVOC.getMax(PLUXDevices.BITALINO2, 6), 0);
    }

    /**
     * The progress bar shown while connecting is gone once the device acquires.
     */
    private static boolean acquiring(MainActivity main) {
        return main.findViewById(R.id.progress_linear_layout).getVisibility() != View.VISIBLE;
    }

    /**
     * Clicks the rate row and returns the SeekBar found in the dialog that opens; the dialog stays
     * open for the caller to confirm or dismiss.
     */
    private static SeekBar openSamplingRates(MainActivity main) {
        main.findViewById(R.id.sampling_rate_linear_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return find(dialog.getWindow().getDecorView(), SeekBar.class);
    }

    /**
     * Sets the checkbox of the row at the given 0-based index in a config activity's channel list;
     * saving is left to the caller.
     */
    private static void check(Activity channels, int row, boolean checked) {
        LinearLayout rows = channels.findViewById(R.id.channels_list_container);
        ((CheckBox) rows.getChildAt(row).findViewById(R.id.sensor_type_check_box)).setChecked(checked);
    }

    /**
     * A finger put on the seek bar and lifted at its right end.
     */
    private static void slideToTheEnd(SeekBar seekBar) {
        // x lies 100 px past the bar's right edge, so the bar takes its end position; both events
        // share one timestamp, and idle lets the change reach the listeners.
        long now = SystemClock.uptimeMillis();
        float x = seekBar.getWidth() + 100;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
    }

    /**
     * Returns the last entry of the first data set in the chart of the given graph row; an empty
     * set gives index -1.
     */
    private static Entry last(LinearLayout graphs, int graph) {
        LineData data = ((LineChart) graphs.getChildAt(graph).findViewById(R.id.line_chart)).getLineData();
        return data.getDataSetByIndex(0).getEntryForIndex(data.getDataSetByIndex(0).getEntryCount() - 1);
    }

    /**
     * Reads the current text of the TextView with the given id.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

}
