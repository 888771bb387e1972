/*
 * Lists each digital channel of a BitalinoDevice as a row with a checkbox that marks the channel
 * active and a sensor-type spinner. getInitialSelection copies the device's digital channel flags
 * into activeChannels. setSensorList then builds one row per entry through getSensorList and
 * createListElement. The checkbox and spinner listeners write user changes back into the
 * activeChannels and sensors arrays inherited from ConfigChannelsActivity. Each view's tag holds
 * its row position, which is how the listeners find the array slot to update.
 */
package info.telvavo.opensignalsmobile.activities;

import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.enums.utils.SensorTypeUtils;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.utils.Logger;

/**
 * Activity used to list the device's digital channels and the sensors available for them.
 */
public class ConfigDigitalChannels extends ConfigChannelsActivity implements AdapterView.OnItemSelectedListener {

    @Override
    protected void getInitialSelection() {
        super.getInitialSelection();

        // The row count equals the length of the device's digital channel array, and
        // activeChannels gets a copy of those 0/1 flags, one per row.
        numberOfListElements = ((BitalinoDevice)device).getDigitalChannels().length;
        activeChannels = new int[numberOfListElements];
        System.arraycopy(((BitalinoDevice)device).getDigitalChannels(), 0, activeChannels, 0, numberOfListElements);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // This screen has no refresh, so the inherited refresh action is disabled and hidden.
        menu.findItem(R.id.action_refresh).setEnabled(false);
        // Set visibility of the refresh button.
        menu.findItem(R.id.action_refresh).setVisible(false);
        return true;
    }

    @Override
    protected String getActivityMessage() {
        return getResources().getString(R.string.set_device_channels_default_message);
    }

    @Override
    protected String getToolbarMessage() {
        return getResources().getString(R.string.set_device_channels_digital);
    }

    @Override
    protected void setSensorListHeader() {
        findViewById(R.id.list_header).setVisibility(View.GONE);
    }

    @Override
    protected LinearLayout createListElement(int nElem, ArrayAdapter<String> sensorsArrayAdapter,
                                             boolean clickableSensorType) {
        LinearLayout viewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_item_multiple_choice,
                null);

        // Set list selectable elements.
        String channelIndicator = String.format("#%d", nElem + 1); // Default

        // For example, row 0 shows "O1" on BITALINO and BITALINO2 and "#1" on other devices;
        // BIOSIGNALSPLUX row 8 shows a down-arrow image and no text.
        if (device.getPluxDevice().equals(PLUXDevices.BITALINO) ||
                device.getPluxDevice().equals(PLUXDevices.BITALINO2)){
            channelIndicator = String.format("O%d", nElem + 1);
        } else if( device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)
                && nElem == 8){
            viewLayout.findViewById(R.id.channel_number_text_view).setBackground(getResources().getDrawable(R.drawable.ic_arrow_downward));
            channelIndicator = "";
        }

        TextView channel = viewLayout.findViewById(R.id.channel_number_text_view);
        channel.setText(channelIndicator);

        Spinner sensorTypeSpinner = viewLayout.findViewById(R.id.select_type_of_sensor_spinner);
        sensorTypeSpinner.setOnItemSelectedListener(this);
        sensorTypeSpinner.setAdapter(sensorsArrayAdapter);
        // The row index as tag lets onItemSelected find which sensors slot to update.
        sensorTypeSpinner.setTag(nElem);

        if (!clickableSensorType){
            sensorTypeSpinner.setClickable(false);
            // Rows whose sensor type may not change get a non-clickable spinner with its own
            // background.
            sensorTypeSpinner.setBackground(this.getResources().getDrawable(R.drawable.spinner_background));
        }

        // Rows with no sensor fall back to the position of the "RAW" entry.
        int position = sensorsArrayAdapter.getPosition(sensors[nElem] != null ? sensors[nElem].getName() : "RAW");
        sensorTypeSpinner.setSelection(position);

        CheckBox channelSelector = viewLayout.findViewById(R.id.sensor_type_check_box);
        channelSelector.setTag(nElem);
        // The state is set before the listener is attached, so the initial value does not go
        // through onCheckedChanged and flip the stored flag.
        channelSelector.setChecked(activeChannels[nElem] == 1);
        channelSelector.setOnCheckedChangeListener(this);

        return viewLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int nElem = (int) buttonView.getTag();

        Logger.d(TAG, "Channel " + (nElem + 1) + ": " + isChecked);
        // Toggles the stored flag instead of copying isChecked; for example, a row stored as 1
        // becomes 0 on the next change.
        activeChannels[nElem] = activeChannels[nElem] == 0 ? 1 : 0;
    }

    @Override
    protected void setSensorList() {
        ArrayAdapter<String> sensorsArrayAdapter;

        LinearLayout listContainer = findViewById(R.id.channels_list_container);

        // getSensorList here always returns a new adapter, so every row is built. The clickable
        // flag is read per row from the device's properties array, which must have at least
        // numberOfListElements entries.
        for (int nElem = 0; nElem < numberOfListElements; nElem++) {
            sensorsArrayAdapter = getSensorList(nElem);

            if (sensorsArrayAdapter != null) {
                LinearLayout currentElem = createListElement(
                        nElem,
                        sensorsArrayAdapter,
                        DeviceProperties.getByPLUXDevice(device.getPluxDevice()).getSensorTypeCanChange()[nElem]);
                // After the row is added, the second view in its first inner layout is made
                // invisible (its space is kept) and disabled.
                listContainer.addView(currentElem);
                ((LinearLayout) currentElem.getChildAt(0)).getChildAt(1).setVisibility(View.INVISIBLE);
                ((LinearLayout) currentElem.getChildAt(0)).getChildAt(1).setEnabled(false);
            }
        }
    }

    @Override
    protected ArrayAdapter<String> getSensorList(int nElem) {

        // Each row gets its own adapter over the list returned by getAvailableTypeOfSensorList.
        return new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                getAvailableTypeOfSensorList());
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        int nElem = (int) adapterView.getTag();
        // The spinner holds sensor names, so the chosen name is mapped back to a SensorType.
        String sensorName = (String) adapterView.getItemAtPosition(position);

        SensorType[] sensorsAvailable = SensorTypeUtils.getSensorsAvailableForDevice(device.getPluxDevice());

        // If no available SensorType has that name, sensors[nElem] keeps its previous value; if
        // several share the name, the last one wins.
        for( SensorType s : sensorsAvailable)
        {
            if (sensorName.equals(s.getName()))
                sensors[nElem] = s;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
