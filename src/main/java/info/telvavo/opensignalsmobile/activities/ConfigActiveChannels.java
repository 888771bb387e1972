/*
 * Lets the user choose which channels of the configured device are active and which sensor type
 * each channel carries, and for devices that allow it, reads the attached sensors from the
 * hardware to fill in that choice. The device manager built in onCreate connects to the device on
 * refresh. It reports back through onBiosignalsDevicePropertiesAvailable, then
 * onBiosignalsSensorsAvailable, which leads to checkDetectedSensors and either the
 * incompatible-port dialog or updateSensorsList. Four structures must stay consistent:
 * activeChannels (one entry per port), visibleChannels (one entry per acquired channel, two for a
 * digital sensor), channelIndexByPort (port to visible indices) and channelsNeededByPort (port to
 * channel count). While a reading runs, isCheckingSensors is set and each change to it is followed
 * by invalidateOptionsMenu so the menu matches.
 */
package info.telvavo.opensignalsmobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.DeviceSensorsProperties;
import info.telvavo.api.bioplux.utils.sensors.SpO2Sensor;
import info.telvavo.api.bioplux.utils.sensors.UnknownSensor;
import info.telvavo.api.bioplux.utils.sensors.base.BaseSensor;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;
import info.telvavo.api.enums.States;
import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.AndroidSensors;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorSleeveColorResource;
import info.telvavo.opensignalsmobile.enums.utils.SensorTypeUtils;
import info.telvavo.opensignalsmobile.fragments.SetAndroidSensorsFragment;
import info.telvavo.opensignalsmobile.interfaces.BiosignalspluxConfiguration;
import info.telvavo.opensignalsmobile.managers.BiosignalsManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;
import info.telvavo.opensignalsmobile.utils.DigitalSensor;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * This class defines the behaviour of the {@link ConfigActiveChannels} Activity.
 *
 * <p></p>This activity is used to set up a device and its active channels.
 * <p>It's a subclass of the {@link ConfigChannelsActivity} that inherits all the functionalities specific
 * to the channel configuration and implements the {@link BiosignalspluxConfiguration} interface,
 * that defines the methods needed to manage the detected sensors and connect or disconnect
 * the Biosignalsplux device.</p>
 *
 * @see BiosignalspluxConfiguration
 * @see ConfigChannelsActivity
 */
public class ConfigActiveChannels extends ConfigChannelsActivity
        implements BiosignalspluxConfiguration, AdapterView.OnItemSelectedListener {

    /**
     * Variable used to set when the activity is checking for the Biosignalsplux sensors.
     */
    private boolean isCheckingSensors = false;

    /**
     * Device manager instance used to get access to the BiosignalsManager.
     */
    private DeviceManager deviceManager;

    /**
     * Flag used to help keeping the state of the biosignalsplux update receiver.
     */
    private boolean isDeviceManagerReceiverRegistered = false;


    /**
     * Maps each 0-based port to the number of visible channels it occupies: 1 normally, 2 when a
     * digital sensor sits on it. getTotalNumberOfChannels sums these values to size
     * visibleChannels, so every listed port needs an entry. initializeChannelNeededByPort,
     * resetChannelDetails, checkDetectedSensors and checkForDigitalSensors keep them filled.
     */
    private final HashMap<Integer, Integer> channelsNeededByPort = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager is built only once per activity instance, for the configured device as
        // DEVICE1 at the device's visualization rate. Registering this activity as its
        // configuration is what routes the state, properties and sensor callbacks below back here.
        if(deviceManager == null){
            deviceManager = new DeviceManagerFactory().getDeviceManager(device.getPluxDevice(),this,
                    AcquisitionDevice.DEVICE1,device,true,-1L, device.getVisualizationRate());
            deviceManager.setBiosignalsConfiguration(this);
        }


    }

    @Override
    public void onResume(){
        super.onResume();

        // The update receiver is registered only when sensor reading is enabled for this device.
        // The flag records that, so onPause and onDestroy close only a receiver that was actually
        // opened.
        if (device.isGetSensorsEnabled()){
            deviceManager.initUpdateReceiver();
            isDeviceManagerReceiverRegistered = true;
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

        if (deviceManager == null)
            return;

        // Clearing the flag after closing keeps onDestroy from closing the receiver a second time
        // after onPause has already done so.
        if (isDeviceManagerReceiverRegistered) {
            deviceManager.closeUpdateReceiver();
            isDeviceManagerReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (deviceManager == null)
            return;

        if (isDeviceManagerReceiverRegistered) {
            deviceManager.closeUpdateReceiver();
            isDeviceManagerReceiverRegistered = false;
        }

    }

    @Override
    protected void getInitialSelection() {
        super.getInitialSelection();
        // The list has one element per device channel. The channel arrays are copied into new
        // arrays, so toggling rows edits the activity's own arrays. The port map is taken as
        // returned and is later changed in place by resetChannelDetails and updateVisibleChannels.
        numberOfListElements = device.getChannels().length;
        activeChannels = new int[numberOfListElements];
        visibleChannels = new int[device.getVisibleChannels().length];

        System.arraycopy(device.getChannels(), 0, activeChannels, 0, numberOfListElements);
        System.arraycopy(device.getVisibleChannels(), 0, visibleChannels, 0, device.getVisibleChannels().length);
        channelIndexByPort = device.getChannelIndexByPort();
        // Must run last, because it iterates over activeChannels and reads channelIndexByPort,
        // both set just above.
        initializeChannelNeededByPort();
    }

    @Override
    protected String getActivityMessage() {
        String activityMessage;

        // Both biosignalsplux variants share one message, Android sensors get their own, and every
        // other device falls back to the default text.
        if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) || device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
            activityMessage = getResources().getString(R.string.set_device_channels_message);
        }else if (device.getPluxDevice().equals(PLUXDevices.ANDROID)){
            activityMessage = getResources().getString(R.string.set_device_channels_android_message);
        }else{
            activityMessage = getResources().getString(R.string.set_device_channels_default_message);
        }

        return activityMessage;
    }

    @Override
    protected String getToolbarMessage() {
        String toolbarMessage;

        if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)) {
            toolbarMessage = getResources().getString(R.string.set_device_channels_title);
        }else{
            toolbarMessage = getResources().getString(R.string.set_device_default_channels_title);
        }

        return toolbarMessage;
    }

    @Override
    protected void setSensorListHeader() {
        LinearLayout listHeader = findViewById(R.id.list_header);

        // The biosignalsplux header relabels its first column as ports, Android hides the number
        // column since its rows carry none, and other devices keep the layout's header unchanged.
        if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)) {
            LinearLayout sensorNumberLayout = (LinearLayout) listHeader.getChildAt(0);
            TextView essentialHeaderTextView = (TextView) sensorNumberLayout.getChildAt(0);
            essentialHeaderTextView.setText(R.string.set_device_channels_ports);

        }else if (device.getPluxDevice().equals(PLUXDevices.ANDROID)) {
            View sensorNumberLayout = listHeader.getChildAt(0);
            sensorNumberLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // When sensor reading is disabled, refresh is hidden. During a reading, save is disabled
        // and refresh is hidden, so the user can neither store a half-read setup nor start a
        // second reading.
        if(!device.isGetSensorsEnabled()){
            menu.findItem(R.id.action_refresh).setEnabled(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        }
        // The sensors are still being read
        else if(isCheckingSensors){
            menu.findItem(R.id.action_save).setEnabled(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Order matters: earlier detections are cleared before connecting, and the reading flag is
        // set and the menu rebuilt before the connection starts. The result arrives later through
        // onBiosignalsDevicePropertiesAvailable and onBiosignalsSensorsAvailable.
        if (id == R.id.action_refresh) {
            resetChannelDetails();
            isCheckingSensors = true;
            invalidateOptionsMenu();
            connectBiosignalsDevice();
            showProgressBar(getString(R.string.set_device_channels_reading_sensors));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setSensorList() {
        LinearLayout listContainer = findViewById(R.id.channels_list_container);

        for (int i = 0; i < numberOfListElements; i++) {

            // On a biosignalsplux, index 9 never gets a row. Index 8 is skipped when getSensorList
            // returns null, which happens when a non-digital sensor is recorded there. Android
            // rows carry only a name and a checkbox, with no sensor-type spinner.
            if(!(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) && i == 9)){
                ArrayAdapter<String> adapter;
                LinearLayout listElement;

                if(device.getPluxDevice().equals(PLUXDevices.ANDROID)){
                    listElement = createAndroidListElement(i);
                } else {
                    adapter = getSensorList(i);
                    // No list element for this channel
                    if(adapter == null){
                        continue;
                    }
                    // Whether the spinner may be changed is looked up per index in the device's
                    // properties. Fixed rows still show the current type but cannot be opened.
                    boolean isSensorTypeChangeable = DeviceProperties.getByPLUXDevice(device.getPluxDevice()).getSensorTypeCanChange()[i];
                    listElement = createListElement(i, adapter, isSensorTypeChangeable);
                }

                //Add sensor item
                listContainer.addView(listElement);
            }
        }
    }

    private void initializeChannelNeededByPort(){

        // Each port gets the length of its mapped index array, or 1 when it has none. For example,
        // a port mapped to {2, 3} needs 2 and an unmapped port needs 1.
        for (int i=0; i < activeChannels.length; i++){
            if(channelIndexByPort.get(i) == null){
                channelsNeededByPort.put(i, 1);
            }else{
                channelsNeededByPort.put(i, channelIndexByPort.get(i).length);
            }
        }
    }

    private void resetChannelDetails(){

        // After this, every port is inactive, no digital sensor is recorded, and each port maps
        // one-to-one onto a visible channel with the same index (port 3 to {3}). visibleChannels
        // keeps its previous length, filled with zeros.
        Arrays.fill(activeChannels, 0);
        Arrays.fill(visibleChannels, 0);
        channelsNeededByPort.clear();
        digitalSensors.clear();
        channelIndexByPort.clear();
        for (int i=0; i < activeChannels.length; i++){
            channelsNeededByPort.put(i, 1);
            channelIndexByPort.put(i, new int[]{i});
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The tag is the channel index set when the row was built. activeChannels is updated
        // before any early return, so a GPS row still toggles its active state even though it
        // leaves visibleChannels alone.
        int channel = (int) compoundButton.getTag();
        activeChannels[channel] = isChecked ? 1 : 0;

        boolean hasMaxChannels = false;
        if(device.getPluxDevice().equals(PLUXDevices.ANDROID)){
            if(((AndroidDevice)device).getAvailableSensors().get(channel).equals(SensorType.GPS)){
                // The GPS channel does not update the visible channels
                return;
            }
            // With visualization on, a channel checked while six are already visible is marked
            // active but not made visible.
            if(isChecked && isVisualizationEnabled) {
                // For example, with six channels already visible, checking a seventh sets its
                // activeChannels entry to 1 but leaves its visible entry untouched. Unchecking is
                // never blocked.
                hasMaxChannels = SetAndroidSensorsFragment.getNumberOfChannels(visibleChannels) >= 6;
            }
        }

        // update every visible channel mapped to this port
        if(!hasMaxChannels) {
            // A port can map to more than one visible channel (two for digital sensors), so every
            // mapped index gets the new state. A port without an entry maps to its own index.
            if (channelIndexByPort != null && channelIndexByPort.containsKey(channel)) {
                // For example, a digital sensor whose port maps to {8, 9} sets both
                // visibleChannels[8] and visibleChannels[9] to the port's new state.
                for (int i : Objects.requireNonNull(channelIndexByPort.get(channel))) {
                    visibleChannels[i] = activeChannels[channel];
                }
            } else {
                visibleChannels[channel] = activeChannels[channel];
            }
        }
    }

    @Override
    protected LinearLayout createListElement(int index, ArrayAdapter<String> adapter, boolean isSensorTypeChangeable) {

        LinearLayout sensorListItem;
        // The row shows index+1, or "A1", "A2", … on BITalino devices. On a biosignalsplux, index
        // 8 shows an arrow icon with an empty label instead of a number.
        sensorListItem = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_item_multiple_choice, null);

        String channelNumber;
        channelNumber = String.valueOf(index + 1);

        if(device.getPluxDevice().equals(PLUXDevices.BITALINO) || device.getPluxDevice().equals(PLUXDevices.BITALINO2)){
            channelNumber = String.format("A%d", index + 1);
        } else if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) && index == 8) {
            TextView textView = sensorListItem.findViewById(R.id.channel_number_text_view);
            textView.setBackground(getResources().getDrawable(R.drawable.ic_arrow_downward));
            channelNumber = "";
        }

        // Set the sensor number
        TextView sensorNumberTextView = sensorListItem.findViewById(R.id.channel_number_text_view);
        sensorNumberTextView.setText(channelNumber);

        // Set the spinner with the type of sensor it supports
        Spinner sensorTypeSpinner = sensorListItem.findViewById(R.id.select_type_of_sensor_spinner);
        // The spinner's tag carries the channel index, which onItemSelected reads to know which
        // entry of sensors to replace.
        sensorTypeSpinner.setOnItemSelectedListener(ConfigActiveChannels.this);
        sensorTypeSpinner.setAdapter(adapter);
        sensorTypeSpinner.setTag(index);

        // Some channels have a fixed type of sensor and so, the spinner click listener behaviour is disabled
        if(!isSensorTypeChangeable){
            sensorTypeSpinner.setClickable(false);
            sensorTypeSpinner.setBackground(getResources().getDrawable(R.drawable.spinner_background));
        }

        String rawSensorTypeName = info.telvavo.opensignalsmobile.enums.SensorType.RAW.getName();

        //noinspection ConstantConditions
        String sensorName = sensors[index] !=  null ? sensors[index].getName() : rawSensorTypeName ;
        // The row selects the current sensor's name, falling back to RAW when no sensor is set or
        // its name is not in this adapter's list. For example, a name missing from the list gives
        // getPosition -1, so the RAW position is used.
        int position = adapter.getPosition(sensorName);
        position = position == -1 ? adapter.getPosition(rawSensorTypeName) : position;

        sensorTypeSpinner.setSelection(position);

        // Sets the checkbox properties
        CheckBox channelSelector = sensorListItem.findViewById(R.id.sensor_type_check_box);
        channelSelector.setTag(index);
        // The listener is attached only after setChecked, so building the row does not fire
        // onCheckedChanged.
        channelSelector.setChecked(activeChannels[index] == 1);
        channelSelector.setOnCheckedChangeListener(this);

        return sensorListItem;
    }

    private LinearLayout createAndroidListElement(int index){

        LinearLayout sensorListItem;
        sensorListItem = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_item, null);

        // Get the sensor type text view and set the description
        TextView sensorNameTextView = sensorListItem.findViewById(R.id.sensor_type_text_view);

        // The label resource is found by the enum name of the Android sensor available at this
        // index; the checkbox is tagged with the same index so onCheckedChanged can map back to
        // it.
        int sensorTypeNameResource = AndroidSensors.getSensorNameResource(((AndroidDevice) device).getAvailableSensors().get(index).name());
        sensorNameTextView.setText(getString(sensorTypeNameResource));

        // Sets the checkbox properties
        CheckBox channelSelector = sensorListItem.findViewById(R.id.sensor_type_check_box);
        channelSelector.setTag(index);
        channelSelector.setChecked(activeChannels[index] == 1);
        channelSelector.setOnCheckedChangeListener(this);

        return sensorListItem;
    }

    @Override
    protected ArrayAdapter<String> getSensorList(int index){
        ArrayAdapter<String> sensorsAdapter;

        // On a biosignalsplux, index 8 gets no adapter (so no row) when it holds a non-digital
        // sensor, and a list built with the second flag false when it holds a digital one. Any
        // other index, or index 8 with no sensor, uses (false, true). The pro variant uses (true,
        // true), and other devices use the default list.
        if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)) {
            if (index == 8 && sensors[8] != null) {
                if (!AuxiliaryMethods.isDigitalSensor(sensors[8].getName())) {
                    return null;
                } else {
                    sensorsAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item, getAvailableTypeOfSensorList(false, false));
                }
            } else {
                sensorsAdapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, getAvailableTypeOfSensorList(false, true));
            }
        }else if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)){
            sensorsAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, getAvailableTypeOfSensorList(true,
                    true));
        }else{
            sensorsAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, getAvailableTypeOfSensorList());
        }
        return sensorsAdapter;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The channel comes from the spinner's tag, and the chosen label is matched by name
        // against the sensor types available for this device. On both biosignalsplux variants, a
        // match also updates the digital-sensor bookkeeping; on other devices the loop stops at
        // the first match.
        int channel = (int) parent.getTag();
        String sensorTypeString = (String) parent.getItemAtPosition(position);

        // Find the sensor type matching the selected item
        for (info.telvavo.opensignalsmobile.enums.SensorType sensor: SensorTypeUtils.getSensorsAvailableForDevice(device.getPluxDevice())) {
            if (sensorTypeString.equals(sensor.getName())) {

                sensors[channel] = sensor;

                if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) || device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
                    checkForDigitalSensors(sensor, channel);
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The dialog cannot be dismissed, so its single button, which restarts the reading, is the
     * only way out. ports is the ready-made list of offending ports built in checkDetectedSensors.
     */
    private void showIncompatiblePortDialog(String ports) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.incompatible_port_dialog_title));
        builder.setMessage(String.format(getResources().getString(R.string.incompatible_port_dialog_message), ports))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.incompatible_port_dialog_refresh),
                        new DialogInterface.OnClickListener() {
                            // checkDetectedSensors cleared isCheckingSensors before showing this
                            // dialog, so it is set again here before reconnecting.
                            public void onClick(DialogInterface dialog, int id) {
                                // The same as the refresh item: the earlier reading is dropped
                                // and the sensors are read anew.
                                resetChannelDetails();
                                isCheckingSensors = true;
                                invalidateOptionsMenu();
                                showProgressBar(getString(R.string.set_device_channels_reading_sensors));
                                connectBiosignalsDevice();
                                dialog.cancel();
                            }
                        });

        builder.create().show();
    }

    private void checkDetectedSensors(DeviceSensorsProperties deviceSensorsProperties) {

        // The device's default sensor per slot is the starting point. Copying it into a new array
        // keeps the defaults held by DeviceProperties from being overwritten as detections fill in
        // slots.
        info.telvavo.opensignalsmobile.enums.SensorType[] deviceSensorSlots = DeviceProperties.getByPLUXDevice(device.getPluxDevice()).getSensorChannels();
        sensorSleeveColor = new int[deviceSensorSlots.length];

        // Create a shallow copy
        info.telvavo.opensignalsmobile.enums.SensorType[] detectedSensors = new info.telvavo.opensignalsmobile.enums.SensorType[deviceSensorSlots.length];
        System.arraycopy(deviceSensorSlots, 0, detectedSensors, 0, deviceSensorSlots.length);

        ArrayList<BaseSensor> sensorsProperties = deviceSensorsProperties.getSensorProperties();

        // Becomes the new activeChannels: 1 for each port with a detected, compatible sensor and 0
        // everywhere else, so ports without a sensor end up unchecked.
        int[] selectedChannels = new int[this.activeChannels.length];
        Arrays.fill(selectedChannels, 0);

        int count = 0;
        StringBuilder ports = new StringBuilder();

        for (BaseSensor sensor: sensorsProperties) {

            int portNumber = sensor.getPort();

            // Get the port
            int port = sensor.getPort() - 1;
            // Skip ports that are not configured here
            if(port == 9 || port == 8 && device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO) || (sensor instanceof UnknownSensor && portNumber == 9)){
                continue;
            }

            // A sensor on port number 9 needs an index 8 that a list of fewer than nine ports
            // lacks. For example, with 8 active channels the array grows to 9, the 8 existing
            // entries are copied over, and port index 8 is counted as needing one channel.
            if(portNumber == 9 && activeChannels.length < 9){
                int[] aux = new int[this.activeChannels.length + 1];
                System.arraycopy(selectedChannels, 0, aux, 0, activeChannels.length);

                channelsNeededByPort.put(port, 1);
                selectedChannels = aux;
            }

            // The port is marked first and cleared again if incompatible. Its detected type and
            // sleeve color are still recorded either way.
            selectedChannels[port] = 1;

            // check if sensor connects to an incompatible port
            if(isPortIncompatible(portNumber, sensor) == 1){
                count += 1;
                // Each offending port adds a tab-indented line with its 1-based number, for
                // example "\t- 3 \n" for index 2.
                ports.append("\t").append("- ").append(port + 1).append(" \n");
                selectedChannels[port] = 0;
            }

            // Get the sensor type of the detected sensor
            detectedSensors[port] = info.telvavo.opensignalsmobile.utils.SensorTypeUtils.getSensorType(sensor);

            // An SpO2 sensor is recorded as a digital sensor keyed by its 1-based port number, and
            // its 0-based port is counted as needing two visible channels.
            if(sensor instanceof SpO2Sensor){
                DigitalSensor digitalSensor = new DigitalSensor(portNumber, detectedSensors[port]);
                digitalSensors.put(portNumber, digitalSensor);
                channelsNeededByPort.put(port,2);
            }

            setSensorSleeveColor(sensor,port);
        }
        // If any port is incompatible, nothing from this reading is applied and the user is asked
        // to refresh; otherwise the detections replace the sensor list and channel selection.
        if (count > 0) {
            showIncompatiblePortDialog(ports.toString());
            isCheckingSensors = false;
        }else{
            updateSensorsList(detectedSensors, selectedChannels);
        }
    }

    /**
     * A sensor that is not a SensorProperties gets the UNKNOWN sleeve color. The array was sized
     * to the device's slot count in checkDetectedSensors, so port must fall inside it.
     */
    private void setSensorSleeveColor(BaseSensor sensor, int port){

        if(sensor instanceof SensorProperties){
            SensorSleeveColor sensorSleeveColorEnum = ((SensorProperties) sensor).getSensorSleeveColor();
            sensorSleeveColor[port] = SensorSleeveColorResource.getSensorSleeveColorResource(sensorSleeveColorEnum);
        }else{
            sensorSleeveColor[port] = SensorSleeveColorResource.getSensorSleeveColorResource(SensorSleeveColor.UNKNOWN);
        }
    }

    /**
     * On a biosignalsplux, when there are more sensor slots than selected ports and slot 8 is RAW,
     * the last slot is left out of the list size. For example, 9 slots, 8 selected ports and RAW
     * at slot 8 give an activeChannels of length 8. Selected values are then copied into the new
     * array from index 0.
     */
    private void updateSensorsList(info.telvavo.opensignalsmobile.enums.SensorType[] sensors, int[] selectedChannels){
        this.sensors = sensors;
        info.telvavo.opensignalsmobile.enums.SensorType[] listedSensors = sensors;
        if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) && sensors.length > selectedChannels.length
                && sensors[8].equals(info.telvavo.opensignalsmobile.enums.SensorType.RAW)) {
            listedSensors = Arrays.copyOf(sensors, sensors.length - 1);
        }
        int[] activeChannels = new int[listedSensors.length];

        System.arraycopy(selectedChannels, 0, activeChannels, 0, selectedChannels.length);
        this.activeChannels = activeChannels;
        //Update the visible channels and their indexes by port
        updateVisibleChannels(this.activeChannels);
        //Update sensor type UI
        updateSensorTypeUI();
    }

    /**
     * Rebuilds visibleChannels and channelIndexByPort from the port states: i walks visible slots,
     * j walks ports, and a two-channel port fills two slots, with i skipping the second. For
     * example, with four ports and port 1 needing 2, the total is 5 and the mapping becomes 0 to
     * {0}, 1 to {1,2}, 2 to {3}, 3 to {4}. checkedChannels must cover every port counted in
     * channelsNeededByPort.
     */
    private void updateVisibleChannels(int[] checkedChannels){
        Logger.d(TAG, "update visible channels > " + Arrays.toString(checkedChannels));
        int numberOfVisibleChannels = getTotalNumberOfChannels();

        int[] visibleChannelsAux = new int[numberOfVisibleChannels];

        int k;

        for (int i = 0, j = 0 ; i < numberOfVisibleChannels; i++, j++){
            visibleChannelsAux[i] = checkedChannels[j];

            int[] portIndices;

            if(channelsNeededByPort.containsKey(j) && channelsNeededByPort.get(j) != 1){
                k = i + 1;
                visibleChannelsAux[k] = checkedChannels[j];
                portIndices = new int[] {k-1, k};
            }else{
                k = i;
                portIndices = new int[] {k};
            }

            channelIndexByPort.put(j, portIndices);
            i = k;
        }

        visibleChannels = visibleChannelsAux;
    }

    /**
     * The sum of every port's channel count, which is the length visibleChannels must have. An
     * empty map gives 0.
     */
    private int getTotalNumberOfChannels() {

        int sum = 0;

        for(int i: channelsNeededByPort.values()){
            sum += i;
        }

        return sum;
    }

    /**
     * Brings the rows in line with sensors and activeChannels after a reading. On a
     * biosignalsplux, if any sensor is digital and no view tagged 8 exists yet, the index 8 row is
     * created and appended first.
     */
    private void updateSensorTypeUI(){
        LinearLayout channelListContainer = findViewById(R.id.channels_list_container);

        boolean isBSP = device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO);
        boolean isLastChannelRaw = true;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getAvailableTypeOfSensorList(isBSP, isLastChannelRaw));

        for (int i = 0; i < sensors.length ;i++){

            if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) && (sensors[i] != null && AuxiliaryMethods.isDigitalSensor(sensors[i].getName()))) {
                if(channelListContainer.findViewWithTag(8) == null) {

                    adapter =  new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_dropdown_item, getAvailableTypeOfSensorList(isBSP, false));

                    LinearLayout listElement = createListElement(8, adapter, true);
                    channelListContainer.addView(listElement);
                    channelListContainer.requestLayout();
                }
            }

            Spinner spinner = channelListContainer.findViewWithTag(i);

            // Index 8 uses the list built with the second flag false. The adapter variable keeps
            // that list for any later index.
            if(i == 8){
                adapter =  new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_dropdown_item, getAvailableTypeOfSensorList(isBSP, false));
            }

            //noinspection ConstantConditions
            if(spinner != null){
                String rawSensorTypeName = info.telvavo.opensignalsmobile.enums.SensorType.RAW.getName();

                //noinspection ConstantConditions
                String sensorName = sensors[i] !=  null ? sensors[i].getName() : rawSensorTypeName ;
                // The adapter here is only used to find a position and is never set on the
                // spinner, so it assumes each spinner's own list has the same order. Missing names
                // fall back to RAW as in createListElement.
                int spinnerPosition = adapter.getPosition(sensorName);

                int position = spinnerPosition == -1 ? adapter.getPosition(rawSensorTypeName) : spinnerPosition;

                spinner.setSelection(position);
                // The row is taken by child position i, which assumes the container's children are
                // in channel index order.
                LinearLayout listElement = (LinearLayout) channelListContainer.getChildAt(i);
                CheckBox channelSelector = listElement.findViewById(R.id.sensor_type_check_box);
                channelSelector.setChecked(activeChannels[i] == 1);
            }
        }

        // Ends the reading state, and rebuilding the menu brings save and refresh back.
        isCheckingSensors = false;
        invalidateOptionsMenu();
    }

    /**
     * Returns 1 when the sensor cannot sit on this port and 0 otherwise. Any sensor that is not an
     * UnknownSensor is cast to SensorProperties. For example, an analog-only sensor on port 9 is
     * neither digital nor ground, so it returns 1.
     */
    private int isPortIncompatible(int portNumber, BaseSensor sensor){
        // unknown sensors are never flagged as incompatible
        if(sensor instanceof UnknownSensor){
            return 0;
        }

        SensorProperties sensorProperties = (SensorProperties) sensor;
        boolean connectsToDigitalPort = sensorProperties.getSensorType().connectsToDigitalPort();

        boolean isBSPro = device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO);
        // check if the sensor can connect to this port
        boolean isCompatible;
        // Port number 9, the digital port, accepts sensors that connect to it or to ground. Other
        // ports need an analog sensor, and on a biosignalsplux pro ground sensors are also accepted.
        if(portNumber == 9){
            isCompatible = connectsToDigitalPort || sensorProperties.getSensorType().connectsToGround();
        }else{
            if(isBSPro){
                isCompatible = sensorProperties.getSensorType().connectsToAnalogPort() || sensorProperties.getSensorType().connectsToGround();
            }else{
                isCompatible = sensorProperties.getSensorType().connectsToAnalogPort();
            }
        }
        // The 0/1 result is what checkDetectedSensors compares against 1 to count and list
        // offending ports.
        return isCompatible ? 0 : 1;
    }

    /**
     * The port is made 1-based to match the keys of digitalSensors. Choosing a digital type on an
     * unrecorded port makes it need two channels and rebuilds visibleChannels. Choosing another
     * digital type on a recorded port only replaces the entry. Choosing a non-digital type on a
     * recorded port returns it to one channel and rebuilds.
     */
    private void checkForDigitalSensors(info.telvavo.opensignalsmobile.enums.SensorType sensorType, int port){
        port = port + 1;

        if (AuxiliaryMethods.isDigitalSensor(sensorType.getName())) {
            Logger.d(TAG,"is digital sensor");
            if (!digitalSensors.containsKey(port)) {
                DigitalSensor digitalSensor = new DigitalSensor(port, sensorType);

                channelsNeededByPort.put(port-1, 2);
                digitalSensors.put(port, digitalSensor);

                updateVisibleChannels(activeChannels);
            }
            else{
                if (!digitalSensors.get(port).getSensorType().equals(sensorType)) {
                    DigitalSensor digitalSensor = new DigitalSensor(port, sensorType);
                    digitalSensors.put(port, digitalSensor);
                }
            }
        }else if (digitalSensors.containsKey(port)){

            digitalSensors.remove(port);
            channelsNeededByPort.put(port-1, 1);
            updateVisibleChannels(activeChannels);
        }
    }

    /**
     * It will attempt to create a connection between the app and the Biosignalsplux device to perform
     * checks on the available sensors.
     */
    @Override
    public void connectBiosignalsDevice() {
        // Without a manager there is nothing to connect, so the call does nothing.
        if(deviceManager == null){
            return;
        }
        deviceManager.connectDevice();
    }

    /**
     * It will attempt to disconnect any existing connection between the app and the Biosignalsplux device.
     */
    @Override
    public void disconnectBiosignalsDevice() {
        // As with connecting, the call does nothing without a manager.
        if(deviceManager == null){
            return;
        }
        deviceManager.disconnectDevice();
    }

    @Override
    public void onDeviceStateChanged(AcquisitionDevice acquisitionDevice, States state) {
        // Only a lost connection during a reading is handled, and only when the manager is a
        // BiosignalsManager. Its receivers are unregistered, the reading state ends, spinners are
        // reset to the current sensors and a failure message is shown.
        if(state.equals(States.NO_CONNECTION) && isCheckingSensors){

            if(deviceManager instanceof BiosignalsManager){
                ((BiosignalsManager) deviceManager).unregisterReceivers();
                isCheckingSensors = false;
                hideProgressBar();
                invalidateOptionsMenu();
                updateSensorTypeUI();
                Toast.makeText(this, getString(R.string.set_device_channels_reading_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBiosignalsDevicePropertiesAvailable(info.telvavo.api.DeviceProperties deviceProperties) {

        if(deviceManager == null){
            return;
        }

        // Sensors are requested only when properties arrived and the firmware version is at least
        // 775. Otherwise the device is disconnected without reading sensors.
        if(deviceProperties != null && deviceProperties.getFwVersion() >= 775){
            ((BiosignalsManager) deviceManager).getBiosignalsSensors();
        }else{
            disconnectBiosignalsDevice();
        }
    }

    @Override
    public void onBiosignalsSensorsAvailable(DeviceSensorsProperties deviceSensorsProperties) {

        // Null sensor properties skip the check. Whenever a manager exists, the connection is then
        // closed and the progress bar hidden, whether or not the detections were applied.
        if(deviceSensorsProperties != null){
            checkDetectedSensors(deviceSensorsProperties);
        }

        if(deviceManager == null){
            return;
        }

        disconnectBiosignalsDevice();
        hideProgressBar();
    }
}
