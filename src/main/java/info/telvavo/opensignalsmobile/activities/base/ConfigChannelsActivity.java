/*
 * Reads the device, the ChannelsOption and the visualization flag from the launching intent, then
 * sets up the toolbar and progress views. Next it calls getInitialSelection, setSensorListHeader
 * and setSensorList in that order, so subclasses build their lists from a selection that is
 * already loaded. The protected fields are state shared between this base and its subclasses. Save
 * packs a result intent whose extras depend on the option, and the up arrow returns
 * RESULT_CANCELED without data.
 */
package info.telvavo.opensignalsmobile.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.enums.utils.SensorTypeUtils;
import info.telvavo.opensignalsmobile.fragments.base.SetDeviceFragment;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.DigitalSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the activities that configure a device's channels. It reads the device and the channels
 * option from the intent, builds the list through the subclass hooks, and on save returns the
 * chosen configuration to SetDeviceFragment; back and home cancel.
 */
public abstract class ConfigChannelsActivity extends OpenSignalsBaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Which channels the activity configures.
     */
    public enum ChannelsOption {
        /**
         * Result carries active and visible channels, sensors, digital sensors, sleeve colours and
         * the channel indexes by port.
         */
        CHANNELS,
        /**
         * Result carries only the visible channels and the digital sensors.
         */
        VISIBLE_CHANNELS,
        /**
         * Result carries activeChannels, sent under the digital-channels key.
         */
        DIGITAL_CHANNELS
    }

    protected Device device;
    protected ChannelsOption channelsOption;
    protected boolean isVisualizationEnabled;

    protected int numberOfListElements;
    /**
     * In DIGITAL_CHANNELS mode this array is returned as the digital channels.
     */
    protected int[] activeChannels;
    protected int[] visibleChannels;
    protected SensorType[] sensors;
    /**
     * Returned to the caller only in CHANNELS mode.
     */
    protected HashMap<Integer, int[]> channelIndexByPort;
    protected HashMap<Integer, DigitalSensor> digitalSensors;
    /**
     * Set only for a BiosignalsDevice; for other devices it stays null and null goes into the
     * CHANNELS result.
     */
    protected int[] sensorSleeveColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = getIntent().getParcelableExtra(SetDeviceFragment.ARGUMENT_DEVICE);
        channelsOption = (ChannelsOption) getIntent().getSerializableExtra(SetDeviceFragment.ARGUMENT_CHANNEL_OPTION);
        // Defaults to true when the caller sends no visualization extra.
        isVisualizationEnabled = getIntent().getBooleanExtra(SetDeviceFragment.ARGUMENT_VISUALIZATION, true);

        setContentView(R.layout.activity_config_channels);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getToolbarMessage());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must be assigned before showProgressBar or hideProgressBar is called, since both use
        // these views directly.
        progressLinearLayout = findViewById(R.id.progress_linear_layout);
        progressMessage = findViewById(R.id.progress_bar_message);
        ((TextView) findViewById(R.id.channels_message_text_view)).setText(getActivityMessage());

        // Runs before the list hooks, because they read the sensors and selections loaded here.
        getInitialSelection();
        setSensorListHeader();
        setSensorList();
    }

    /**
     * Takes the sensors, digital sensors and sleeve colours of the device; subclasses add the
     * channel selections they edit.
     */
    protected void getInitialSelection() {
        sensors = device.getSensors();
        digitalSensors = device.getDigitalSensors();
        // Only a BiosignalsDevice exposes sleeve colours.
        if (device instanceof BiosignalsDevice) {
            sensorSleeveColor = ((BiosignalsDevice) device).getSensorSleeveColor();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.config_channels, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // The result is set before finish() so the caller receives the edited selection.
            setResult(RESULT_OK, getResultIntent());
            finish();
            return true;
        } else if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent getResultIntent() {
        Intent data = new Intent();
        data.putExtra(SetDeviceFragment.ARGUMENT_CHANNEL_OPTION, channelsOption);
        // channelsOption must be non-null, since a switch on a null enum throws
        // NullPointerException.
        switch (channelsOption) {
            case CHANNELS:
                data.putExtra(SetDeviceFragment.ARGUMENT_CHANNELS, activeChannels);
                data.putExtra(SetDeviceFragment.ARGUMENT_VISIBLE_CHANNELS, visibleChannels);
                data.putExtra(SetDeviceFragment.ARGUMENT_DIGITAL_SENSORS, digitalSensors);
                // Sensors are sent as an int array built by SensorType.toIntArray.
                data.putExtra(SetDeviceFragment.ARGUMENT_SENSORS, SensorType.toIntArray(sensors));
                data.putExtra(SetDeviceFragment.ARGUMENT_SLEEVE_COLOR, sensorSleeveColor);
                data.putExtra(SetDeviceFragment.ARGUMENT_CHANNELS_BY_PORT, channelIndexByPort);
                break;
            case VISIBLE_CHANNELS:
                data.putExtra(SetDeviceFragment.ARGUMENT_VISIBLE_CHANNELS, visibleChannels);
                data.putExtra(SetDeviceFragment.ARGUMENT_DIGITAL_SENSORS, digitalSensors);
                break;
            case DIGITAL_CHANNELS:
                data.putExtra(SetDeviceFragment.ARGUMENT_DIGITAL_CHANNELS, activeChannels);
                break;
        }
        return data;
    }

    /**
     * Names of the sensor types the device offers.
     */
    protected List<String> getAvailableTypeOfSensorList() {
        // Names keep the order of the array SensorTypeUtils returns, so a list index matches that
        // array's index.
        return getNames(SensorTypeUtils.getSensorsAvailableForDevice(device.getPluxDevice()));
    }

    /**
     * Names of the sensor types a biosignalsplux (or PRO) port offers; without armMode, those of
     * its digital port.
     */
    protected List<String> getAvailableTypeOfSensorList(boolean isBiosignalspluxPro, boolean armMode) {
        // The PRO list is taken whenever isBiosignalspluxPro is true, and armMode then has no
        // effect.
        return getNames(isBiosignalspluxPro ? SensorTypeUtils.getSensorsForBiosignalspluxPRO() : SensorTypeUtils.getSensorsForBiosignalsplux(armMode));
    }

    /**
     * Maps each type to its name in order. An empty array gives an empty list.
     */
    private static List<String> getNames(SensorType[] sensorTypes) {
        List<String> names = new ArrayList<>();
        for (SensorType sensorType : sensorTypes) {
            names.add(sensorType.getName());
        }
        return names;
    }

    protected abstract String getActivityMessage();

    protected abstract String getToolbarMessage();

    protected abstract void setSensorListHeader();

    protected abstract void setSensorList();

    /**
     * Builds the row for one list element. isSensorTypeChangeable tells whether the sensor type in
     * that row may be changed.
     */
    protected abstract LinearLayout createListElement(int index, ArrayAdapter<String> adapter, boolean isSensorTypeChangeable);

    protected abstract ArrayAdapter<String> getSensorList(int index);
}
