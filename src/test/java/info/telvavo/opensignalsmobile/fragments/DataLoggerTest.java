/*
 * Drives MainActivity through the data-logger screens under Robolectric, as a user would from the
 * toolbar menu. Devices are added by running a scan and picking an address from the dialog of
 * devices found, and are configured through ConfigDeviceActivity and a channel chooser. They are
 * then started and stopped. Devices installed with StandIns.install answer the app and report what
 * it sent them: outputs, frames sent and streaming state. UiFlow helpers wait for the asynchronous
 * acquisition and read back the saved files. The private helpers at the end are shared by the
 * tests. addScanned must run on the data-logger config screen, and configure needs a list row
 * whose settings icon starts ConfigDeviceActivity for a result.
 */
package info.telvavo.opensignalsmobile.fragments;

import static info.telvavo.opensignalsmobile.UiFlow.answerPermissions;
import static info.telvavo.opensignalsmobile.UiFlow.idle;
import static info.telvavo.opensignalsmobile.UiFlow.openStarted;
import static info.telvavo.opensignalsmobile.UiFlow.returnResult;
import static info.telvavo.opensignalsmobile.UiFlow.rows;
import static info.telvavo.opensignalsmobile.UiFlow.savedFiles;
import static info.telvavo.opensignalsmobile.UiFlow.screen;
import static info.telvavo.opensignalsmobile.UiFlow.select;
import static info.telvavo.opensignalsmobile.UiFlow.startMain;
import static info.telvavo.opensignalsmobile.UiFlow.startMainController;
import static info.telvavo.opensignalsmobile.UiFlow.waitFor;
import static info.telvavo.opensignalsmobile.UiFlow.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import info.telvavo.api.bioplux.enums.CommandError;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigActiveChannels;
import info.telvavo.opensignalsmobile.activities.ConfigDeviceActivity;
import info.telvavo.opensignalsmobile.activities.ConfigDigitalChannels;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;
import info.telvavo.standins.BITalinoStandIn;
import info.telvavo.standins.BiosignalspluxStandIn;
import info.telvavo.standins.StandIns;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The data logger as a user runs it from the toolbar menu: several devices at once, each in its
 * own file of one session folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLoggerTest {

    /**
     * Each installed device answers to one of these addresses. addScanned picks it by the " -
     * address" ending of an entry in the found list, and the first test finds the BITALINO file by
     * this address with its colons removed.
     */
    private static final String PLUX = "00:07:80:3B:46:61", BITALINO = "20:16:07:18:15:39";

    @Before
    public void noDevicesKeptFromBefore() {
        // Saved devices and the data logger's chosen addresses persist in preferences across
        // tests. Emptying both means each list shown holds only what the test adds.
        SharedPreferencesManager.getInstance().saveDevicesToPreferences(new ArrayList<>());
        SharedPreferencesManager.getInstance().saveDataLoggerDeviceToPreferences(new ArrayList<>());
        // Turned on because the first test reads the save-location dialog that appears after stop.
        SharedPreferencesManager.getInstance().setShowSaveLocation(true);
    }

    @Test
    public void logsABiosignalspluxABitalinoAndThePhoneIntoOneSessionFolder() throws Exception {
        BiosignalspluxStandIn plux = StandIns.install(new BiosignalspluxStandIn(PLUX, "biosignalsplux"));
        BITalinoStandIn bitalino = StandIns.install(new BITalinoStandIn(BITALINO, "bitalino-15-39"));
        // An accelerometer is added to the shadow SensorManager, so the phone row has a sensor to
        // choose and sendSensorEventToListeners can feed it later.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        ListView list = main.findViewById(R.id.devices_list_view);

        // Rows follow the order of adding: PLUX is row 0, BITALINO row 1 and the phone row 2. The
        // configure calls below rely on these indices.
        addScanned(main, PLUX);
        addScanned(main, BITALINO);
        select(main, R.id.action_internal_sensors);
        assertEquals(3, list.getAdapter().getCount());
        // The phone can be listed once, so its menu item is disabled after it is added.
        assertFalse(menuItem(main, R.id.action_internal_sensors).isEnabled());

        // the phone has no sensor chosen yet
        select(main, R.id.action_start);
        // Start is refused as a whole. The toast names the missing channel and the config fragment
        // stays on screen.
        assertEquals(main.getString(R.string.data_logger_fragment_at_leat_one_channel), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof DataLoggerConfigFragment);

        // the phone's first sensor, and O3 of the BITalino
        configure(main, list, 2, R.id.channels_container, ConfigActiveChannels.class, 0);
        // Row index 2 of the digital chooser is ticked. Later the device reports outputs {1, 0, 1,
        // 0}, whose third entry comes from this choice.
        configure(main, list, 1, R.id.digital_channels_container, ConfigDigitalChannels.class, 2);

        select(main, R.id.action_start);
        assertTrue(screen(main) instanceof DataLoggerAcquisitionFragment);
        ListView acquiring = main.findViewById(R.id.devices_list_view);
        // Connecting is asynchronous, so the test polls until all three rows show the
        // in-acquisition state text.
        waitFor(() -> acquiring.getChildCount() == 3 && recording(acquiring, 0) && recording(acquiring, 1) && recording(acquiring, 2));
        // While recording, the background of the BITALINO row's state layout is graph_dark_green.
        assertEquals(main.getColor(R.color.graph_dark_green),
                ((ColorDrawable) acquiring.getChildAt(1).findViewById(R.id.connection_state_linear_layout).getBackground()).getColor());
        TextView elapsed = main.findViewById(R.id.elapsed_time_text_view);
        // The clock must have ticked at least once before the files are inspected.
        waitFor(() -> !"00:00:00".equals(elapsed.getText().toString()));
        // the phone's file fills as the accelerometer reports
        File phoneFile = null;
        // The phone's file is the saved file whose name contains "ACCELEROMETER". If none matches,
        // phoneFile stays null.
        for (File file : savedFiles()) {
            if (file.getName().contains("ACCELEROMETER"))
                phoneFile = file;
        }
        // Copied to an effectively final local because the lambda below cannot capture phoneFile,
        // which is reassigned in the loop.
        File accelerometerFile = phoneFile;
        waitFor(() -> {
            // One accelerometer event (1.5, -2, 9.81) is sent on each poll until the file has
            // bytes, so the test does not depend on how many events it takes before the app
            // writes.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1.5f, -2f, 9.81f}).build());
            return accelerometerFile.length() > 0;
        });

        // the BITalino's inputs (both read 0) show on, and O1 goes to the device beside O3
        View bitalinoRow = acquiring.getChildAt(1);
        assertTrue(((RadioButton) bitalinoRow.findViewById(R.id.digital_input_1_radio_button)).isChecked());
        assertTrue(((RadioButton) bitalinoRow.findViewById(R.id.digital_input_2_radio_button)).isChecked());
        // Clicking O1 checks it and makes the device report {1, 0, 1, 0}: O1 from this click and
        // O3 from the configuration.
        bitalinoRow.findViewById(R.id.digital_output_1_radio_button).performClick();
        assertTrue(((RadioButton) bitalinoRow.findViewById(R.id.digital_output_1_radio_button)).isChecked());
        waitFor(() -> Arrays.equals(new int[]{1, 0, 1, 0}, bitalino.getOutputs()));
        RadioButton pluxInput = acquiring.getChildAt(0).findViewById(R.id.digital_input_radio_button);
        // Setting the PLUX digital input to 1 must show in row 0's input button. The change
        // reaches the row asynchronously, hence the wait.
        plux.setDigitalInput(1);
        waitFor(pluxInput::isChecked);

        select(main, R.id.action_stop);
        // one file per device (and per phone sensor) in one folder named after the start
        List<File> files = savedFiles();
        // Three files: one for PLUX, one for BITALINO and one for the phone's accelerometer.
        assertEquals(3, files.size());
        File session = files.get(0).getParentFile();
        // The folder name is digits shaped as four-two-two, an underscore, then two-two-two,
        // separated by hyphens.
        assertTrue(session.getName().matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}"));
        // The session folder sits directly under the configured folder name in external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), SharedPreferencesManager.getInstance().getFolderName()), session.getParentFile());
        long size = 0;
        for (File file : files) {
            assertEquals(session, file.getParentFile());
            assertFalse(rows(file).isEmpty());
            // The summed length of all files is compared with the size text in the dialog below.
            size += file.length();
        }
        AlertDialog saved = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the path with the root_folder string in place of the actual external
        // storage path.
        assertEquals(main.getString(R.string.root_folder) + File.separator + SharedPreferencesManager.getInstance().getFolderName()
                + File.separator + session.getName(), ((TextView) saved.findViewById(R.id.save_loc_text)).getText().toString());
        assertEquals(AuxiliaryMethods.getFileSizeString(size), ((TextView) saved.findViewById(R.id.file_size_text)).getText().toString());
        boolean o1Recorded = false;
        for (File file : files) {
            // The BITALINO file is found by its address with the colons removed, e.g.
            // "201607181539".
            if (file.getName().contains(BITALINO.replace(":", ""))) {
                for (double[] row : rows(file)) {
                    // A 1 in column 3 of any row means the O1 click was recorded in the file.
                    o1Recorded |= row[3] == 1;
                }
            }
        }
        assertTrue(o1Recorded);

        // back on the list, which keeps the three devices for the next time
        assertTrue(screen(main) instanceof DataLoggerConfigFragment);
        // The config fragment has replaced the acquisition one, so the list view is looked up
        // again.
        ListView kept = main.findViewById(R.id.devices_list_view);
        assertEquals(3, kept.getAdapter().getCount());
        // The phone row shows the menu_internal_sensors text where a device shows its address.
        assertEquals(main.getString(R.string.menu_internal_sensors),
                ((TextView) kept.getAdapter().getView(2, null, kept).findViewById(R.id.address_text_view)).getText().toString());
    }

    @Test
    public void aDroppedDeviceIsConnectedAgainOnRetry() throws Exception {
        BITalinoStandIn bitalino = StandIns.install(new BITalinoStandIn(BITALINO, "BITalino-17-02"));
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        addScanned(main, BITALINO);
        // Writer threads alive before start are noted, so that the last check can count only
        // threads created by this session.
        Set<Thread> writersBefore = BiosignalsRecordingTest.writers();
        select(main, R.id.action_start);
        ListView acquiring = main.findViewById(R.id.devices_list_view);
        // More than 1000 frames must have been sent before the drop, so the first file holds a
        // long run of rows to compare.
        waitFor(() -> acquiring.getChildCount() == 1 && recording(acquiring, 0) && bitalino.getFramesSent() > 1000);

        bitalino.dropConnection();
        // Read after the drop, this count no longer grows. The first file must hold exactly this
        // many rows.
        long sent = bitalino.getFramesSent();
        waitFor(DataLoggerTest::dialogShowing);
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.connection_warning_dialog_message),
                ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // While the warning dialog shows, the row has left the recording state.
        assertFalse(recording(acquiring, 0));
        // The first file is taken before the retry, which can add another file to savedFiles().
        File first = savedFiles().get(0);
        written();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> bitalino.isStreaming() && recording(acquiring, 0));

        // every frame sent before the drop is a whole row of the first file
        List<double[]> samples = rows(first);
        // Row n must match frame n of the device: 11 columns, a counter in column 0 that wraps at
        // 16 (row 17 holds 1), and column 10 equal to bitalino.sample(5, n).
        assertEquals(sent, samples.size());
        for (int n = 0; n < samples.size(); n++) {
            assertEquals(11, samples.get(n).length);
            assertEquals(n % 16, (int) samples.get(n)[0]);
            assertEquals(bitalino.sample(5, n), (int) samples.get(n)[10]);
        }
        // the file writer of the first connection gives way to the one of the second
        waitFor(() -> {
            Set<Thread> writers = BiosignalsRecordingTest.writers();
            // What remains are writer threads started after the first snapshot. The wait ends once
            // exactly one is left, so the first connection's writer has ended and the second one
            // runs.
            writers.removeAll(writersBefore);
            return writers.size() == 1;
        });
    }

    @Test
    public void aMuscleBanConnectedAgainOnRetryRecordsWholeRows() throws Exception {
        String mac = "00:07:80:0F:30:C5";
        BiosignalspluxStandIn muscleBan = StandIns.install(new BiosignalspluxStandIn(mac, "muscleBAN BE Plux"));
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        addScanned(main, mac);
        select(main, R.id.action_start);
        ListView acquiring = main.findViewById(R.id.devices_list_view);
        waitFor(() -> acquiring.getChildCount() == 1 && recording(acquiring, 0));
        // the second file gets a name of its own, to the second
        Thread.sleep(1100);
        muscleBan.dropConnection();
        waitFor(DataLoggerTest::dialogShowing);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> muscleBan.isStreaming() && recording(acquiring, 0));
        // The second connection records for half a second before stop, so its file has rows.
        Thread.sleep(500);
        select(main, R.id.action_stop);

        List<File> files = savedFiles();
        // The drop and retry leave two files, one per connection.
        assertEquals(2, files.size());
        for (File file : files) {
            List<double[]> samples = rows(file);
            assertFalse(file.getName(), samples.isEmpty());
            // Every file's first row has the width of the first file's first row.
            assertEquals(rows(files.get(0)).get(0).length, samples.get(0).length);
        }
    }

    @Test
    public void listsABiosignalspluxKeptWithoutItsSensors() throws Exception {
        // as kept before its sensors were stored; they are the defaults of the device
        BiosignalsDevice device = new BiosignalsDevice(PLUXDevices.BIOSIGNALSPLUX, PLUX, PLUX, TypeOfCommunication.BTH);
        DeviceProperties properties = DeviceProperties.getByPLUXDevice(PLUXDevices.BIOSIGNALSPLUX);
        // The device takes the defaults of its type, with the same channel set passed twice and a
        // null last argument.
        device.setBiosignalsDevice(properties.getSampleRate(), properties.getActiveChannels(), properties.getActiveChannels(), properties.getFrequencyDivisor(), null);
        List<Device> kept = new ArrayList<>();
        kept.add(device);
        SharedPreferencesManager.getInstance().saveDevicesToPreferences(kept);
        // The data-logger list refers to the saved device by its address only.
        SharedPreferencesManager.getInstance().saveDataLoggerDeviceToPreferences(new ArrayList<>(List.of(PLUX)));
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        ListView list = main.findViewById(R.id.devices_list_view);
        // The kept device is still listed, exactly once, under its own address.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PLUX, ((Device) list.getAdapter().getItem(0)).getAddress());
    }

    @Test
    public void aDeviceThatRefusesItsChannelsEndsTheSessionWithoutFiles() throws Exception {
        BITalinoStandIn bitalino = StandIns.install(new BITalinoStandIn(BITALINO, "BITalino-17-02"));
        BiosignalspluxStandIn plux = StandIns.install(new BiosignalspluxStandIn(PLUX, "biosignalsplux"));
        // PLUX answers the start command with EBAD_CHMASK, while BITALINO starts normally.
        plux.answerStartWith(CommandError.EBAD_CHMASK);
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        addScanned(main, BITALINO);
        addScanned(main, PLUX);
        select(main, R.id.action_start);

        waitFor(DataLoggerTest::dialogShowing);
        // The BITALINO was already streaming when the refusal from PLUX arrived.
        assertTrue(bitalino.isStreaming());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the bad-sources text formatted with the refusing device's address.
        assertEquals(main.getString(R.string.bad_sources_dialog_message_device, PLUX),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(savedFiles().isEmpty());
        File folder = new File(Environment.getExternalStorageDirectory(), SharedPreferencesManager.getInstance().getFolderName());
        // No session folder is left behind: list() is null when the folder is absent, or empty
        // when it exists.
        assertTrue(folder.list() == null || folder.list().length == 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog ends the session and returns to WelcomeFragment.
        assertTrue(screen(main) instanceof WelcomeFragment);
    }

    @Test
    public void takesSevenDevicesAtMost() throws Exception {
        // Eight devices are installed, one more than the list accepts. Their addresses end in 01
        // to 08.
        for (int i = 1; i <= 8; i++) {
            StandIns.install(new BiosignalspluxStandIn("00:07:80:4D:2E:0" + i, "biosignalsplux"));
        }
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        for (int i = 1; i <= 7; i++) {
            // Add device stays visible before each of the seven adds.
            assertTrue(menuItem(main, R.id.action_add_device).isVisible());
            addScanned(main, "00:07:80:4D:2E:0" + i);
        }
        ListView list = main.findViewById(R.id.devices_list_view);
        // seven slots (AcquisitionDevice): neither another device nor the phone
        assertEquals(7, list.getAdapter().getCount());
        assertFalse(menuItem(main, R.id.action_add_device).isVisible());
        assertFalse(menuItem(main, R.id.action_internal_sensors).isEnabled());

        // Removing row 0 frees a slot. idle() lets the list and menu update, so both menu items
        // return.
        list.getChildAt(0).findViewById(R.id.remove_device_button).performClick();
        idle();
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(menuItem(main, R.id.action_add_device).isVisible());
        assertTrue(menuItem(main, R.id.action_internal_sensors).isEnabled());
    }

    @Test
    public void aBitalinoWithEveryChannelOffIsNotStarted() throws Exception {
        StandIns.install(new BITalinoStandIn(BITALINO, "BITalino-17-02"));
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        addScanned(main, BITALINO);
        // Every row of the active-channel chooser is unticked, leaving the BITALINO with no
        // channel at all.
        configure(main, main.findViewById(R.id.devices_list_view), 0, R.id.channels_container, ConfigActiveChannels.class, rows -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                ((CheckBox) rows.getChildAt(i).findViewById(R.id.sensor_type_check_box)).setChecked(false);
            }
        });

        select(main, R.id.action_start);
        // The refusal is the same toast as for a phone with no sensor, and the screen stays on the
        // config fragment.
        assertEquals(main.getString(R.string.data_logger_fragment_at_leat_one_channel), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof DataLoggerConfigFragment);
    }

    @Test
    public void aDismissedLocationRequestStillStartsThePhone() throws Exception {
        // Both location permissions are denied, so start has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        select(main, R.id.action_internal_sensors);
        ListView list = main.findViewById(R.id.devices_list_view);
        // GPS, the only sensor of a phone without others
        configure(main, list, 0, R.id.channels_container, ConfigActiveChannels.class, 0);

        select(main, R.id.action_start);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Answering with empty arrays is how a dismissed request arrives. The app toasts about a
        // denial and still starts.
        answerPermissions(main, asked.requestCode, new String[0], new int[0]);
        assertTrue(ShadowToast.showedToast("Some permission was denied"));
        ListView acquiring = main.findViewById(R.id.devices_list_view);
        waitFor(() -> acquiring.getChildCount() == 1 && recording(acquiring, 0));
        select(main, R.id.action_stop);
    }

    @Test
    public void aRowDrawnAgainForAnotherDeviceActsForThatDevice() throws Exception {
        String secondMac = "20:16:07:18:15:40";
        BITalinoStandIn first = StandIns.install(new BITalinoStandIn(BITALINO, "BITalino-15-39"));
        BITalinoStandIn second = StandIns.install(new BITalinoStandIn(secondMac, "BITalino-15-40"));
        MainActivity main = startMain();
        select(main, R.id.action_go_data_logger);
        addScanned(main, BITALINO);
        addScanned(main, secondMac);
        select(main, R.id.action_start);
        ListView acquiring = main.findViewById(R.id.devices_list_view);
        waitFor(() -> acquiring.getChildCount() == 2 && recording(acquiring, 0) && recording(acquiring, 1));

        // a row drawn for the first device, scrolled away and handed to the second
        View row = acquiring.getAdapter().getView(1, acquiring.getAdapter().getView(0, null, acquiring), acquiring);
        row.findViewById(R.id.digital_output_1_radio_button).performClick();
        waitFor(() -> second.getOutputs()[0] == 1);
        // The click reached only the second device, and the first device's O1 stays 0.
        assertEquals(0, first.getOutputs()[0]);
        select(main, R.id.action_stop);
    }

    @Test
    public void aScanLeftByPausingTheScreenShowsNothingLater() throws Exception {
        StandIns.install(new BITalinoStandIn(BITALINO, "BITalino-17-02"));
        ActivityController<MainActivity> controller = startMainController();
        MainActivity main = controller.get();
        select(main, R.id.action_go_data_logger);
        select(main, R.id.action_add_device);
        // Only two seconds of main-looper time pass before pausing, against the ten that
        // addScanned waits for the found-devices dialog.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        controller.pause();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten more seconds while paused must not bring up a dialog.
        assertFalse(dialogShowing());
        controller.resume();
    }

    /**
     * "Add device": scans while the progress message shows, then picks this address in the
     * dialog of the devices found.
     */
    private static void addScanned(MainActivity main, String mac) {
        select(main, R.id.action_add_device);
        // While scanning, the progress layout is visible and shows scan_message.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_linear_layout).getVisibility());
        assertEquals(main.getString(R.string.scan_message), ((TextView) main.findViewById(R.id.progress_bar_message)).getText().toString());
        // Advancing the main looper ten seconds ends the scan and shows the dialog of devices
        // found.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView found = dialog.getListView();
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            if (found.getAdapter().getItem(i).toString().endsWith(" - " + mac)) {
                shadowOf(dialog).clickOnItem(i);
                // idle() lets the pick be processed before the caller goes on.
                idle();
                return;
            }
        }
        // Reached only when no entry ends with this address.
        throw new AssertionError(mac + " not offered");
    }

    /**
     * Opens the settings of a device of the list, ticks one row of the list that one of its
     * containers opens, and saves both.
     */
    private static void configure(MainActivity main, ListView list, int device, int container, Class<? extends Activity> chooserClass, int row) {
        // Ticks exactly one chooser row, counted from 0 in the channels_list_container of the
        // chooser.
        configure(main, list, device, container, chooserClass, rows -> ((CheckBox) rows.getChildAt(row).findViewById(R.id.sensor_type_check_box)).setChecked(true));
    }

    private static void configure(MainActivity main, ListView list, int device, int container, Class<? extends Activity> chooserClass, Consumer<LinearLayout> choice) {
        list.getChildAt(device).findViewById(R.id.set_config_image_view).performClick();
        ConfigDeviceActivity config = openStarted(main, ConfigDeviceActivity.class);
        // In the data logger, the device settings hide the visualization rate.
        assertEquals(View.GONE, config.findViewById(R.id.visualization_rate_linear_layout).getVisibility());
        config.findViewById(container).performClick();
        // The chooser is built from the intent that ConfigDeviceActivity started for a result.
        Activity chooser = openStartedBy(config, chooserClass);
        choice.accept(chooser.findViewById(R.id.channels_list_container));
        select(chooser, R.id.action_save);
        ShadowActivity.IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        // The chooser's result code and intent are delivered back to ConfigDeviceActivity, as the
        // system would on finish. idle() then lets it apply them.
        shadowOf(config).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        select(config, R.id.action_update_device);
        // Saving the device finishes ConfigDeviceActivity, and its result goes back to
        // MainActivity.
        returnResult(main, config);
    }

    private static <A extends Activity> A openStartedBy(Activity parent, Class<A> activityClass) {
        // Peek, not get: the intent stays queued so that configure can take it with
        // getNextStartedActivityForResult and pass it to receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(parent).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(activityClass, started.intent).setup().get();
    }

    private static MenuItem menuItem(MainActivity main, int id) {
        // Menu items are read from the toolbar's menu, where visibility and enabled state are set.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static boolean dialogShowing() {
        // Before any dialog exists, the latest dialog is null.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static boolean recording(ListView rows, int row) {
        // A row counts as recording when its state text equals the in-acquisition string.
        return rows.getChildAt(row).<TextView>findViewById(R.id.connection_state_text_view).getText().toString()
                .equals(rows.getContext().getString(R.string.data_logger_fragment_state_in_acquisition));
    }
}
