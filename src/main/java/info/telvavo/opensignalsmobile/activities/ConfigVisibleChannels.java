/*
 * Lets the user choose which acquired channels are shown during visualization, writing the choices
 * into the inherited visibleChannels array, and for digital sensors also edits their infra-red and
 * red LED currents. getInitialSelection copies the device's channel and visibility flags.
 * setSensorList then builds the rows in order, Android sensors as plain checkbox rows and other
 * devices as rows with a fixed sensor spinner. A digital sensor row owns two visibility slots, so
 * the nChannelsSet counter advances while rows are built and becomes each checkbox tag; rows must
 * be built in ascending order for tags to match visibleChannels indices. Channels not acquired are
 * drawn faded and made non-clickable. Seek bar tags encode a digitalSensors key and a current
 * type, which onProgressChanged decodes.
 */
package info.telvavo.opensignalsmobile.activities;

import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.enums.AndroidSensors;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.fragments.SetAndroidSensorsFragment;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;
import info.telvavo.opensignalsmobile.utils.DigitalSensor;
import info.telvavo.opensignalsmobile.utils.Logger;

public class ConfigVisibleChannels extends ConfigChannelsActivity implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    /**
     * Suffix placed in infra-red seek bar tags after the digital sensor index and an underscore.
     */
    private static final String INFRA_RED = "info.telvavo.opensignalsmobile.activities.ConfigVisibleChannels.INFRA_RED";
    /**
     * Suffix placed in red seek bar tags; onProgressChanged compares the decoded tag part with it.
     */
    private static final String RED = "info.telvavo.opensignalsmobile.activities.ConfigVisibleChannels.RED";
    private LinearLayout listLinearLayout;
    /**
     * Running index into visibleChannels while rows are built; it becomes the tag of the next
     * visibility checkbox.
     */
    private int nChannelsSet = 0;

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
        int id = R.string.set_device_channels_default_message;

        // The plux devices get a visualization-specific message, Android devices their own, and
        // every other device the default channel message.
        if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) ||
                device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)){

            id = R.string.set_device_channels_vizualization_message;
        } else if (device.getPluxDevice().equals(PLUXDevices.ANDROID)) {

            id = R.string.set_device_channels_android_visualization_message;
        }

        return getResources().getString(id);
    }

    @Override
    protected String getToolbarMessage() {
        return getResources().getString(R.string.set_device_channels_visualization_title);
    }

    @Override
    protected void setSensorListHeader() {
        findViewById(R.id.list_header).setVisibility(View.GONE);
    }

    @Override
    protected void getInitialSelection() {
        super.getInitialSelection();

        // Android devices get one row per visible channel; other devices get one row per
        // acquisition channel.
        numberOfListElements = device.getPluxDevice().equals(PLUXDevices.ANDROID) ? device.getVisibleChannels().length :
                device.getChannels().length;

        activeChannels = new int[numberOfListElements];
        visibleChannels = new int[device.getVisibleChannels().length];

        // Only the first numberOfListElements acquisition flags are copied, while visibleChannels
        // copies the whole visibility array; the Android row count therefore assumes at least as
        // many channel entries as visible entries.
        System.arraycopy(device.getChannels(), 0, activeChannels, 0, numberOfListElements);
        System.arraycopy(device.getVisibleChannels(), 0, visibleChannels, 0, device.getVisibleChannels().length);

        channelIndexByPort = device.getChannelIndexByPort();
    }

    @Override
    protected void setSensorList() {
        ArrayAdapter<String> sensorsArrayAdapter;

        LinearLayout listContainer = findViewById(R.id.channels_list_container);
        listLinearLayout = listContainer;

        for (int nElem = 0 ; nElem < numberOfListElements ; nElem++) {
            // BIOSIGNALSPLUX row 9 gets no row of its own.
            if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) && nElem == 9) {
                continue;
            }

            LinearLayout currentElem;
             if (device.getPluxDevice().equals(PLUXDevices.ANDROID)) {
                currentElem = createAndroidListElement(nElem);

            } else {
                sensorsArrayAdapter = getSensorList(nElem);
                // A null adapter means getSensorList chose to skip this row.
                if (sensorsArrayAdapter == null) {
                    continue;
                }

               currentElem = createListElement(nElem, sensorsArrayAdapter, false);
            }

            if (activeChannels[nElem] != 1) {
                // Channels that are not acquired are drawn at 25% opacity.
                currentElem.setAlpha(0.25f);
            }

            listContainer.addView(currentElem);
        }

        // fNIRS devices get one extra LED current block for the digital sensor stored under key 9,
        // always enabled.
        if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
            LinearLayout ledCurrentLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.ir_red_current_layout, null);
            listContainer.addView(ledCurrentLayout);
            setupCurrentSettings(ledCurrentLayout, digitalSensors.get(9), 9, true);
        }
    }

    @Override
    protected LinearLayout createListElement(int nElem, ArrayAdapter<String> sensorsArrayAdapter,
                                             boolean clickableSensorType) {
        LinearLayout viewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_item_multiple_choice,
                null);

        // Set list selectable elements.
        String channelIndicator = getListElementChannelIndicator(device.getPluxDevice(), nElem);

        if( device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)
                && nElem == 8){
            viewLayout.findViewById(R.id.channel_number_text_view)
                    .setBackground(getResources().getDrawable(R.drawable.ic_arrow_downward));
        }

        TextView channel = viewLayout.findViewById(R.id.channel_number_text_view);
        channel.setText(channelIndicator);

        Spinner sensorTypeSpinner = viewLayout.findViewById(R.id.select_type_of_sensor_spinner);
        setupSensorTypeSpinner(sensorTypeSpinner, sensorsArrayAdapter, nElem);

        CheckBox channelSelector = viewLayout.findViewById(R.id.sensor_type_check_box);
        // The tag is the visibility slot, not the row index; for example, with rows analog,
        // digital, analog, row 0 gets tag 0, the digital row's two extra checkboxes take slots 1
        // and 2, and the last row gets tag 3.
        channelSelector.setTag(nChannelsSet);

        // A row without a sensor is not a digital sensor, as the spinner setup also tolerates null.
        boolean isDigitalSensor = sensors[nElem] != null && AuxiliaryMethods.isDigitalSensor(sensors[nElem].getName());

        // On devices other than fNIRS, digital sensor rows hide their own checkbox and instead get
        // two visibility checkboxes and, when configured, LED current sliders.
        if (isDigitalSensor && !device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
            channelSelector.setEnabled(false);
            channelSelector.setVisibility(View.INVISIBLE);
            setupDigitalChannelExtraSettings(viewLayout, nElem);

        } else {
            // Checked before the listener is attached, so the initial state does not call
            // onCheckedChanged.
            channelSelector.setChecked(visibleChannels[nChannelsSet] == 1);
            channelSelector.setOnCheckedChangeListener(this);
            // Only rows that own a checkbox advance the slot index here; digital rows advance it
            // by two inside addVisualizationChannels.
            nChannelsSet++;
        }

        ((LinearLayout)viewLayout.getChildAt(0)).getChildAt(2).setClickable(activeChannels[nElem] == 1);

        return viewLayout;
    }

    private String getListElementChannelIndicator(PLUXDevices device, int nElem) {
        // For example, row 0 is "1" by default and "A1" on BITALINO and BITALINO2; BIOSIGNALSPLUX
        // row 8 shows no text because it carries an arrow image.
        String channelIndicator = String.valueOf(nElem + 1); // Default

        if (device.equals(PLUXDevices.BITALINO) ||
                device.equals(PLUXDevices.BITALINO2)) {
            channelIndicator = String.format("A%d", nElem + 1);
        } else if (device.equals(PLUXDevices.BIOSIGNALSPLUX) &&
                nElem == 8) {
            channelIndicator = "";
        }
        return channelIndicator;
    }

    private void setupSensorTypeSpinner(Spinner sensorTypeSpinner, ArrayAdapter<String> sensorsArrayAdapter, int nElem) {
        sensorTypeSpinner.setAdapter(sensorsArrayAdapter);
        // Sensor types are shown only, never changed, on this screen.
        sensorTypeSpinner.setClickable(false);
        sensorTypeSpinner.setBackground(this.getResources().getDrawable(R.drawable.spinner_background));

        String rawSensor = SensorType.RAW.getName();
        // getPosition returns -1 for a name missing from the list, which the next line replaces
        // with the RAW entry's position.
        int position = sensorsArrayAdapter.getPosition(sensors[nElem] != null ? sensors[nElem].getName() : rawSensor);
        // se a lista de sensores não contiver o sensor selecionado == RAW default sensor.
        position = position == -1 ? sensorsArrayAdapter.getPosition(rawSensor) : position;
        sensorTypeSpinner.setSelection(position);
    }

    private LinearLayout createAndroidListElement(int nElem) {

        LinearLayout viewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.simple_list_item,
                null);

        // Set list selectable elements.
        TextView sensorName = viewLayout.findViewById(R.id.sensor_type_text_view);
        // The row label comes from the name of the Android sensor at the same position in the
        // device's available sensor list.
        sensorName.setText(getString(
                AndroidSensors.getSensorNameResource(((AndroidDevice) device).getAvailableSensors()
                        .get(nElem).name())));

        CheckBox channelSelector = viewLayout.findViewById(R.id.sensor_type_check_box);
        // On Android rows the row index equals the visibility slot, so the index serves as the
        // tag.
        channelSelector.setTag(nElem);
        channelSelector.setChecked(visibleChannels[nElem] == 1);
        // Sensors that are not acquired cannot be toggled.
        channelSelector.setClickable(activeChannels[nElem] == 1);
        channelSelector.setOnCheckedChangeListener(this);

        return viewLayout;
    }

    private void setupDigitalChannelExtraSettings(LinearLayout viewLayout, int nElem) {

        boolean channelAcquired = activeChannels[nElem] == 1;
        viewLayout.findViewById(R.id.extra_channels).setVisibility(View.VISIBLE);
        // The two extra checkboxes take the next two visibility slots, starting at nChannelsSet,
        // and can only be used if the channel is acquired.
        addVisualizationChannels(viewLayout, nChannelsSet, channelAcquired);

        // digitalSensors is keyed by row index plus one; for example, row 2 looks up key 3.
        int digitalSensorIndex = nElem+ 1;

        // Without a stored digital sensor the row shows only the extra checkboxes, with no LED
        // sliders.
        if(!digitalSensors.containsKey(digitalSensorIndex))
            return;

        DigitalSensor currentDigitalSensor = digitalSensors.get(digitalSensorIndex);

        // Inflating the ViewStub replaces it in the layout, so this can be done only once per row.
        LinearLayout currentExtraSettings = (LinearLayout) ((ViewStub)
                viewLayout.findViewById(R.id.extra_settings)).inflate();

        setupCurrentSettings(currentExtraSettings, currentDigitalSensor, digitalSensorIndex, channelAcquired);
    }

    private void addVisualizationChannels(LinearLayout viewLayout, int initialTag, boolean checkBoxClickable) {

        for (int i = 0 ; i < 2 ; i++) {
            // Each captured index is final for its checkbox, so its listener always updates the
            // same slot.
            int index = initialTag + i;
            LinearLayout extraChannel = (LinearLayout) getLayoutInflater().inflate(R.layout.extra_channel_element, null);

            CheckBox extraCheckBox = extraChannel.findViewById(R.id.extra_channel_checkBox);
            extraCheckBox.setChecked(visibleChannels[index] == 1);
            extraCheckBox.setEnabled(checkBoxClickable);

            extraCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Logger.d(TAG, "Channel " + (index + 1) + ": " + isChecked);
                    // Toggles the stored flag rather than copying isChecked.
                    visibleChannels[index] = visibleChannels[index] == 0 ? 1 : 0;
                    extraCheckBox.setChecked(isChecked);
                }
            });
            // Each extra checkbox consumes one slot, so the next row's slot index is two higher.
            nChannelsSet++;
            ((LinearLayout) viewLayout.getChildAt(1)).addView(extraChannel);
        }

    }

    private void setupCurrentSettings(LinearLayout currentExtraSettings, DigitalSensor digitalSensor,
                                      int digitalSensorIndex, boolean channelAcquired) {

        SensorType currentDigitalSensorType = digitalSensor.getSensorType();
        int infraRed;
        // A stored current of -1 means unset; then the sensor type's default LED currents are
        // used, index 0 for infra-red and index 1 for red.
        if (digitalSensor.getInfraRedCurrent() != -1)
            infraRed = digitalSensor.getInfraRedCurrent();
        else
            infraRed = SensorType.getDefaultLEDcurrent(currentDigitalSensorType)[0];

        int red;
        if (digitalSensor.getRedCurrent() != -1)
            red = digitalSensor.getRedCurrent();
        else
            red = SensorType.getDefaultLEDcurrent(currentDigitalSensorType)[1];

        SeekBar infraRedCurrentSeekBar = currentExtraSettings.findViewById(R.id.ir_current_seekBar);

        // For example, key 9 gives the tag "9_" followed by INFRA_RED, and the value text gets the
        // same tag with "text_" in front, which onProgressChanged looks up.
        infraRedCurrentSeekBar.setTag(String.format(Locale.ENGLISH, "%d" + "_" + INFRA_RED, digitalSensorIndex));
        infraRedCurrentSeekBar.setEnabled(channelAcquired);
        infraRedCurrentSeekBar.setOnSeekBarChangeListener(this);
        TextView infraRedValueText = currentExtraSettings.findViewById(R.id.ir_value);
        infraRedValueText.setTag(String.format(Locale.ENGLISH, "text_" + "%d" + "_" + INFRA_RED, digitalSensorIndex));
        // The maximum is set before the progress so the value is not clamped to the default
        // maximum.
        infraRedCurrentSeekBar.setMax(SensorType.getMaxLEDcurrent(currentDigitalSensorType));
        // The listener is already attached, so when the value differs from the bar's current
        // progress, onProgressChanged fills the value text and stores the current.
        infraRedCurrentSeekBar.setProgress(infraRed);

        SeekBar redCurrentSeekBar = currentExtraSettings.findViewById(R.id.red_current_seekBar);
        redCurrentSeekBar.setTag(String.format(Locale.ENGLISH, "%d" + "_" + RED, digitalSensorIndex));
        redCurrentSeekBar.setEnabled(channelAcquired);
        redCurrentSeekBar.setOnSeekBarChangeListener(this);
        TextView redValueText = currentExtraSettings.findViewById(R.id.red_value);
        redValueText.setTag(String.format(Locale.ENGLISH, "text_" + "%d" + "_" + RED, digitalSensorIndex));
        redCurrentSeekBar.setMax(SensorType.getMaxLEDcurrent(currentDigitalSensorType));
        redCurrentSeekBar.setProgress(red);
    }

    @Override
    protected ArrayAdapter<String> getSensorList(int nElem) {

        if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)) {
            // On BIOSIGNALSPLUX, row 8 is skipped (null) when it holds a sensor that is not
            // digital; with no sensor it still gets a list.
            if (nElem == 8 && sensors[8] != null &&
                    !AuxiliaryMethods.isDigitalSensor(sensors[8].getName())) {
                return null;
            }
        }

        return new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                getAvailableTypeOfSensorList());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is a visibility slot index, as set when the rows were built.
        int nElem = (int) buttonView.getTag();

        boolean androidDevice = device.getPluxDevice().equals(PLUXDevices.ANDROID);

        if (androidDevice && isChecked){
            // With visualization on, Android devices are capped at six visible sensors: once the
            // count reported by getNumberOfChannels reaches 6, a new check shows a toast and is
            // undone.
            if (isVisualizationEnabled && SetAndroidSensorsFragment.getNumberOfChannels(visibleChannels) >= 6) {
                Toast.makeText(getBaseContext(), getString(R.string.set_device_channels_activity_limit), Toast.LENGTH_SHORT).show();
                // Unchecking fires this method again with isChecked false, which stores 0 for the
                // slot before this call returns.
                buttonView.setChecked(false);
                return;
            }
        }

        Logger.d(TAG, "Channel " + (nElem + 1) + ": " + isChecked);
        // Unlike the extra checkboxes, this copies the checked state directly.
        visibleChannels[nElem] = isChecked ? 1 : 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The tag of the default seekBar is composed by the digital sensor position+ "_" + current type (Red or IR)
        // The tag of the text value that appears besides each one of the seekBars is "text_" + the same tag of the respective seekBar
        String seekBarTag = seekBar.getTag().toString();
        // For example, progress 30 on a bar with maximum 50 shows "30/50".
        String text = progress + "/" + seekBar.getMax();

        // Update values displayed
        LinearLayout parent = (LinearLayout) seekBar.getParent();
        // The value text must share the seek bar's parent layout to be found.
        TextView textView = parent.findViewWithTag("text_" + seekBarTag);

        if(textView != null)
            textView.setText(text);

        // Split the seekbar tag and create array with the digitalSensor tag and current type (Red or IR)
        String[] splittedTag = seekBarTag.split("_");
        int digitalSensorIndex = Integer.parseInt(splittedTag[0]);
        // Split on "_", the first part is the sensor key. INFRA_RED itself contains an underscore,
        // so an infra-red tag's second part is only the part before it, which never equals RED, so
        // such tags fall to infra-red.
        boolean isRed = splittedTag[1].equals(RED);

        // Unknown keys only update the text; no current is stored.
        if(!digitalSensors.containsKey(digitalSensorIndex))
            return;

        if(isRed)
            digitalSensors.get(digitalSensorIndex).setRedCurrent(progress);
        else
            digitalSensors.get(digitalSensorIndex).setInfraRedCurrent(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes every touch event on views using this listener.
        return true;
    }
}
