/*
 * Drives the phone-sensor recording screens end to end under Robolectric: sensors are added to the
 * shadow SensorManager, chosen in ConfigActiveChannels and started and stopped from the toolbar,
 * then the files written under the data folder are read back row by row. Samples go in through
 * sample, which reuses one SensorEvent per sensor from the events map, and graph values are polled
 * with waitFor instead of being read once. The GPS tests answer the location permission request
 * through UiFlow.answerPermissions and drive GPSLocationService by hand, because Robolectric only
 * records that a service was started. written() is called before each stop so that rows already
 * handed to the file threads are in the files.
 */
package info.telvavo.opensignalsmobile.fragments;

import static info.telvavo.opensignalsmobile.UiFlow.answerPermissions;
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
import static info.telvavo.opensignalsmobile.UiFlow.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceFragment;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import info.telvavo.internal.sensors.api.services.GPSLocationService;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigActiveChannels;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.activities.SettingsActivity;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorsRecordingTest {

    /**
     * These are the two location permissions; the tests deny them at the start and later check
     * that the app asked for at least both of them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's SensorManager: sensors added here are the ones the app can
     * list, and events sent through it reach the listeners the app registered.
     */
    private final ShadowSensorManager phone = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /** The framework hands a listener one SensorEvent per sensor, refilled for every sample. */
    private final Map<Sensor, SensorEvent> events = new HashMap<>();

    @Before
    public void aPhoneNotYetSetUp() {
        // the phone's sensors are listed anew; nothing of an earlier test is kept
        SharedPreferencesManager.getInstance().saveDevicesToPreferences(new ArrayList<>());
        // With the save location shown, stopping a recording opens the dialog from which the first
        // test reads the folder and the title.
        SharedPreferencesManager.getInstance().setShowSaveLocation(true);
    }

    @Test
    public void recordsTheChosenSensorsAtTheChosenRateToAFileEach() throws Exception {
        // The folder name is set through the settings screen, as a user would, before MainActivity
        // starts.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ((EditTextPreference) preferences.findPreference("folder_name")).setText("PhoneTrials");
        // Only the sensors added here exist, and the list asserted below expects them in this
        // order, followed by GPS.
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        sensor(Sensor.TYPE_GYROSCOPE);
        // Light is marked on-change; the gyroscope is added but never chosen, so it gets neither a
        // graph nor a file.
        Sensor light = onChange(sensor(Sensor.TYPE_LIGHT));
        MainActivity main = startMain();

        select(main, R.id.action_go_internal_sensors);
        assertTrue(screen(main) instanceof SetAndroidSensorsFragment);
        ConfigActiveChannels list = openSensorList(main);
        assertEquals(Arrays.asList("Accelerometer", "Gyroscope", "Light", "GPS"), names(list));
        check(list, "Accelerometer", "Light");
        select(list, R.id.action_save);
        // The list activity's result is handed back to main, which then holds the two chosen
        // sensors.
        returnResult(main, list);
        main.findViewById(R.id.sampling_rate_linear_layout).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        // Progress 50 on the rate dialog's seek bar; the header assertion further down expects a
        // sampling rate of 50, and button1 is the dialog's positive button.
        find(rate.getWindow().getDecorView(), SeekBar.class).setProgress(50);
        rate.findViewById(android.R.id.button1).performClick();
        idle();
        select(main, R.id.action_start);
        assertTrue(screen(main) instanceof AndroidSensorsAcquisitionFragment);
        // the recording's length, posted to the usage statistics at the stop, counts from here
        assertTrue(ReflectionHelpers.<Long>getField(screen(main), "initialTimeStamp") > 0);

        // a second of samples, delivered as the framework does
        for (int i = 0; i < 50; i++) {
            // Fifty samples 20 ms apart, in nanoseconds: i = 0 at 1,000,000 and i = 49 at
            // 981,000,000, so about one second at 50 Hz, with x = i, y = -i and z = 9.75.
            sample(accelerometer, 1_000_000L + 20_000_000L * i, i, -i, 9.75f);
        }
        // A single light reading at 1.5 s; the assertions expect exactly one row for it.
        sample(light, 1_500_000_000L, 250f);
        LinearLayout graphs = main.findViewById(R.id.graphs_container_linear_layout);
        // There is one graph per chosen sensor: the accelerometer at index 0 with three lines and
        // light at index 1 with one line.
        assertEquals(2, graphs.getChildCount());
        // The wait ends once the final accelerometer z and the light value are plotted; lastValue
        // gives NaN before any entry exists, and NaN never equals a number, so the wait continues
        // until then.
        waitFor(() -> lastValue(graphs, 0, 2) == 9.75f && lastValue(graphs, 1, 0) == 250f);
        // The last x and y come from i = 49, so they are 49 and -49.
        assertEquals(49f, lastValue(graphs, 0, 0), 0f);
        assertEquals(-49f, lastValue(graphs, 0, 1), 0f);
        // The file threads are drained before the stop, so every sample sent is in the files
        // checked below.
        written();

        select(main, R.id.action_stop);
        assertTrue(screen(main) instanceof SetAndroidSensorsFragment);
        Dialog saved = ShadowDialog.getLatestDialog();
        // Two files were written, and the dialog's title is the one used for several files.
        assertEquals(main.getString(R.string.save_loc_text_multiple_files),
                ((TextView) saved.findViewById(R.id.save_loc_title)).getText().toString());
        List<File> files = savedFiles();
        assertEquals(2, files.size());
        File accelerometerFile = file(files, "ACCELEROMETER");
        // The file sits in a session folder inside PhoneTrials, the folder set in settings; the
        // dialog's location text ends with that session folder's name.
        assertEquals("PhoneTrials", accelerometerFile.getParentFile().getParentFile().getName());
        assertTrue(((TextView) saved.findViewById(R.id.save_loc_text)).getText().toString()
                .endsWith(accelerometerFile.getParentFile().getName()));
        // header parses the JSON found on the file's second line.
        assertEquals(50, header(accelerometerFile).getInt("sampling rate"));
        List<double[]> samples = rows(accelerometerFile);
        assertEquals(50, samples.size());
        for (int i = 0; i < 50; i++) {
            // Each saved row is the event timestamp followed by the three values in the order
            // sent; a delta of 0 works because 9.75 is exact as a float.
            assertArrayEquals(new double[]{1_000_000L + 20_000_000L * i, i, -i, 9.75f}, samples.get(i), 0);
        }
        assertArrayEquals(new double[]{1_500_000_000L, 250}, rows(file(files, "LIGHT")).get(0), 0);
        assertEquals(1, rows(file(files, "LIGHT")).size());
    }

    @Test
    public void gpsAsksForTheLocationPermissionAndOnceGrantedRecordsTheProviderLocations() throws Exception {
        // The permissions are denied first, so starting GPS leads to a permission request instead
        // of an immediate recording.
        shadowOf(app).denyPermissions(LOCATION);
        FusedLocationProviderClient provider = LocationServices.getFusedLocationProviderClient(app);
        provider.setMockMode(true);
        // The first fix is in place before the service starts, and the test expects it as the
        // first saved row.
        provider.setMockLocation(location(38.7223, -9.1393, 120));
        MainActivity main = chooseAndStart("GPS");

        // The last request holds the permissions asked for and the request code, both of which
        // answer passes back.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(LOCATION)));
        // Until the answer arrives, the setup screen stays shown.
        assertTrue(screen(main) instanceof SetAndroidSensorsFragment);
        // The permissions are also granted on the shadow application, so a later permission check
        // agrees with the result that was passed back.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        answer(main, asked, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen(main) instanceof AndroidSensorsAcquisitionFragment);

        // Robolectric records the started service's intent without running the service; the test
        // builds the service from that same intent and calls onStartCommand with flags 0 and start
        // id 1.
        ServiceController<GPSLocationService> service =
                Robolectric.buildService(GPSLocationService.class, started(GPSLocationService.class)).create().startCommand(0, 1);
        idle();
        // A second fix with a new altitude; after the idle the test expects it as the second row.
        provider.setMockLocation(location(38.7301, -9.1452, 95.5));
        idle();
        written();
        select(main, R.id.action_stop);
        // The stop is recorded by the shadow without destroying the service, so the test destroys
        // the service itself.
        assertEquals(GPSLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        File gps = file(savedFiles(), "GPS");
        List<double[]> fixes = rows(gps);
        assertEquals(2, fixes.size());
        // values drops the timestamp and casts to float, so 38.7223 is compared as a float,
        // matching how it was saved.
        assertArrayEquals(new float[]{38.7223f, -9.1393f, 120f}, values(fixes.get(0)), 0f);
        assertArrayEquals(new float[]{38.7301f, -9.1452f, 95.5f}, values(fixes.get(1)), 0f);
    }

    @Test
    public void withTheLocationPermissionDeniedGpsSaysSoRecordsNothingAndAsksAgainAtTheNextStart() throws Exception {
        shadowOf(app).denyPermissions(LOCATION);
        MainActivity main = chooseAndStart("GPS");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();

        // Every asked permission is denied; the app shows a toast, stays on setup, starts no GPS
        // service and writes no file.
        answer(main, asked, PackageManager.PERMISSION_DENIED);
        assertEquals("Some permission was denied", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof SetAndroidSensorsFragment);
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            assertFalse(service.getComponent().getClassName().equals(GPSLocationService.class.getName()));
        }
        assertTrue(savedFiles().isEmpty());

        // A second start asks for the same permissions again, so the denial is not remembered.
        select(main, R.id.action_start);
        ShadowActivity.PermissionsRequest askedAgain = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(asked.requestedPermissions, askedAgain.requestedPermissions);
        shadowOf(app).grantPermissions(askedAgain.requestedPermissions);
        answer(main, askedAgain, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen(main) instanceof AndroidSensorsAcquisitionFragment);
        // The stop ends the recording that the grant started.
        select(main, R.id.action_stop);
    }

    @Test
    public void aDismissedLocationRequestCountsAsDenied() throws Exception {
        shadowOf(app).denyPermissions(LOCATION);
        MainActivity main = chooseAndStart("GPS");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();

        // Empty names and results are what the system hands back for a dismissed dialog, and the
        // app must treat them as a denial.
        answerPermissions(main, asked.requestCode, new String[0], new int[0]);
        assertEquals("Some permission was denied", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main) instanceof SetAndroidSensorsFragment);
    }

    @Test
    public void sixOfTheChosenSensorsGetAGraphAndGpsTakesNone() throws Exception {
        // Seven phone sensors are added, and with GPS the test chooses eight sensors in all.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE}) {
            sensor(type);
        }
        MainActivity main = startMain();
        select(main, R.id.action_go_internal_sensors);
        ConfigActiveChannels list = openSensorList(main);
        check(list, "GPS", "Accelerometer", "Gyroscope", "Magnetic field", "Gravity", "Linear acceleration", "Rotation vector", "Pressure");
        // The index is taken from the list before saving; with GPS listed after the phone sensors,
        // list indices 0 to 6 line up with the graph buttons.
        int last = names(list).indexOf("Pressure");
        select(list, R.id.action_save);
        returnResult(main, list);

        // one graph button for each sensor but GPS: all but the last sensor chosen are shown
        List<RadioButton> graphs = radioButtons(main.findViewById(R.id.visualization_channels_container), new ArrayList<>());
        // There are seven buttons: the eight chosen sensors minus GPS.
        assertEquals(7, graphs.size());
        for (int i = 0; i < graphs.size(); i++) {
            // The message includes the index, so a failing button is identified; only the button
            // at index last is expected unchecked.
            assertEquals("graph " + i, i != last, graphs.get(i).isChecked());
        }
    }

    @Test
    public void humidityIsShownInPercentAndSavedInAColumnNamedHumidity() throws Exception {
        // Humidity is marked on-change, like light.
        Sensor humidity = onChange(sensor(Sensor.TYPE_RELATIVE_HUMIDITY));
        MainActivity main = chooseAndStart("Relative humidity");

        sample(humidity, 7_000_000L, 45.5f);
        LinearLayout graphs = main.findViewById(R.id.graphs_container_linear_layout);
        waitFor(() -> lastValue(graphs, 0, 0) == 45.5f);
        // getFormattedLabel uses the left axis's formatter, which must render 45.5 as "45.5 %".
        assertEquals("45.5 %", ((LineChart) graphs.getChildAt(0).findViewById(R.id.line_chart)).getAxisLeft().getFormattedLabel(45.5f));
        written();
        select(main, R.id.action_stop);

        File file = file(savedFiles(), "RELATIVE_HUMIDITY");
        // The header names the value column Humidity, after nSeq.
        assertEquals("[\"nSeq\",\"Humidity\"]", header(file).getJSONArray("column").toString());
        // The event timestamp, 7,000,000, is saved in the nSeq column.
        assertArrayEquals(new double[]{7_000_000L, 45.5}, rows(file).get(0), 0);
    }

    private Sensor sensor(int type) {
        // The new sensor of this type is added to the shadow manager, so the app's sensor list
        // includes it.
        Sensor sensor = ShadowSensor.newInstance(type);
        phone.addSensor(sensor);
        return sensor;
    }

    /** Light and humidity report on change on a phone. */
    private static Sensor onChange(Sensor sensor) {
        // The reporting mode sits in mFlags from bit 1 upwards, so shifting ON_CHANGE left by one
        // sets that mode; the assignment also replaces any other bits of mFlags.
        ReflectionHelpers.setField(sensor, "mFlags", Sensor.REPORTING_MODE_ON_CHANGE << 1);
        return sensor;
    }

    private void sample(Sensor sensor, long timestamp, float... values) {
        // The event is created on first use with room for this call's values; a later call with
        // more values than the first makes arraycopy throw.
        SensorEvent event = events.computeIfAbsent(sensor, s -> SensorEventBuilder.newBuilder(s, new float[values.length]).build());
        System.arraycopy(values, 0, event.values, 0, values.length);
        event.timestamp = timestamp;
        // The event is delivered to the listeners registered for this sensor, with values and
        // timestamp overwritten in place.
        phone.sendSensorEventToListeners(event, sensor);
    }

    /**
     * Takes the same steps as the first test, but with one sensor and without touching the rate.
     */
    private static MainActivity chooseAndStart(String sensor) {
        MainActivity main = startMain();
        select(main, R.id.action_go_internal_sensors);
        ConfigActiveChannels list = openSensorList(main);
        check(list, sensor);
        select(list, R.id.action_save);
        returnResult(main, list);
        select(main, R.id.action_start);
        return main;
    }

    /** The user's answer to the permission dialog, handed back the way the system does. */
    private static void answer(MainActivity main, ShadowActivity.PermissionsRequest asked, int result) {
        // Every requested permission gets the same result, so the two LOCATION names get two equal
        // entries.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        answerPermissions(main, asked.requestCode, asked.requestedPermissions, results);
    }

    /**
     * Returns the intent the app passed to startService for this class; if none matches, the test
     * fails with the service's name.
     */
    private Intent started(Class<?> service) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /**
     * The provider is named fused, and only latitude, longitude and altitude are set, the three
     * values a GPS row is compared on.
     */
    private static Location location(double latitude, double longitude, double altitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        return location;
    }

    /** A row's values after its timestamp, as the floats they were saved from. */
    private static float[] values(double[] row) {
        // The array is one shorter than the row, because index 0 is the timestamp.
        float[] values = new float[row.length - 1];
        for (int i = 1; i < row.length; i++) {
            values[i - 1] = (float) row[i];
        }
        return values;
    }

    /**
     * Buttons are collected depth first, in child order, so the indices follow the container's
     * layout order.
     */
    private static List<RadioButton> radioButtons(View view, List<RadioButton> found) {
        if (view instanceof RadioButton)
            found.add((RadioButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                radioButtons(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static ConfigActiveChannels openSensorList(MainActivity main) {
        // The click makes the app start ConfigActiveChannels for a result; openStarted builds it
        // from a peeked intent, and returnResult consumes that intent later.
        main.findViewById(R.id.channels_container).performClick();
        return openStarted(main, ConfigActiveChannels.class);
    }

    private static List<String> names(ConfigActiveChannels list) {
        // Each row's sensor_type_text_view gives the name shown in the list.
        LinearLayout rows = list.findViewById(R.id.channels_list_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.sensor_type_text_view)).getText().toString());
        }
        return names;
    }

    private static void check(ConfigActiveChannels list, String... sensors) {
        LinearLayout rows = list.findViewById(R.id.channels_list_container);
        for (String sensor : sensors) {
            // The row is found by the name's current index; an unknown name gives -1, getChildAt
            // returns null and the call throws, and since performClick toggles, a name given twice
            // ends unchecked.
            rows.getChildAt(names(list).indexOf(sensor)).findViewById(R.id.sensor_type_check_box).performClick();
        }
    }


    private static float lastValue(LinearLayout graphs, int graph, int line) {
        // Reads the chart's data set entries rather than anything drawn on screen.
        LineData data = ((LineChart) graphs.getChildAt(graph).findViewById(R.id.line_chart)).getLineData();
        // Returns NaN when the line does not exist yet or has no entry.
        if (data.getDataSetCount() <= line || data.getDataSetByIndex(line).getEntryCount() == 0)
            return Float.NaN;
        // The last entry's y is the newest value plotted on that line.
        return data.getDataSetByIndex(line).getEntryForIndex(data.getDataSetByIndex(line).getEntryCount() - 1).getY();
    }

    private static File file(List<File> files, String sensor) {
        for (File file : files) {
            // Files are matched by the sensor name between underscores, for example
            // _RELATIVE_HUMIDITY_.
            if (file.getName().contains("_" + sensor + "_"))
                return file;
        }
        throw new AssertionError("no file of " + sensor + " in " + files);
    }

    private static JSONObject header(File file) throws Exception {
        // The header is the second line with its first two characters cut off; the JSON is keyed
        // by the internal sensors menu title.
        String line = Files.readAllLines(file.toPath()).get(1).substring(2);
        return new JSONObject(line).getJSONObject(RuntimeEnvironment.getApplication().getString(R.string.menu_internal_sensors));
    }
}
