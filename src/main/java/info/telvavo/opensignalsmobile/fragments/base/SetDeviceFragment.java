package info.telvavo.opensignalsmobile.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigActiveChannels;
import info.telvavo.opensignalsmobile.activities.ConfigDeviceActivity;
import info.telvavo.opensignalsmobile.activities.ConfigDigitalChannels;
import info.telvavo.opensignalsmobile.activities.ConfigVisibleChannels;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.dialogs.EditTextDialog;
import info.telvavo.opensignalsmobile.dialogs.SeekBarDialog;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.fragments.SetBITalinoDeviceFragment;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.DigitalSensor;
import info.telvavo.opensignalsmobile.utils.DeviceImageFactory;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.util.HashMap;

/**
 * The base {@link androidx.fragment.app.Fragment} for device configuration.
 */
public abstract class SetDeviceFragment extends FragmentBase implements View.OnClickListener, EditTextDialog.OnEditTextChanged, SeekBarDialog.OnSeekBarValueChanged {
    /**
     * Extra keys shared with the channel configuration activities. Changing a value breaks reading
     * results that those activities return.
     */
    public static final String ARGUMENT_DEVICE = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_DEVICE";
    public static final String ARGUMENT_CHANNELS = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_CHANNELS";
    public static final String ARGUMENT_VISIBLE_CHANNELS = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_VISIBLE_CHANNELS";
    public static final String ARGUMENT_SENSORS = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_SENSORS";
    public static final String ARGUMENT_SLEEVE_COLOR = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_SLEEVE_COLOR";
    public static final String ARGUMENT_DIGITAL_CHANNELS = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_DIGITAL_CHANNELS";
    public static final String ARGUMENT_DIGITAL_SENSORS = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_DIGITAL_SENSORS";
    public static final String ARGUMENT_CHANNELS_BY_PORT = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_CHANNELS_BY_PORT";
    public static final String ARGUMENT_CHANNEL_OPTION = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_CHANNEL_OPTION";
    public static final String ARGUMENT_VISUALIZATION = "info.telvavo.opensignalsmobile.fragments.SetDeviceFragment.ARGUMENT_VISUALIZATION";

    /**
     * Set to true when a channels configuration activity is launched.
     */
    protected boolean isConfig = false;
    protected boolean ongoingChannelsConfigRequest = false;
    /**
     * Set by setDefaultConfig once the defaults have been applied.
     */
    protected boolean defaultConfig = false;

    protected ImageView deviceImageView;
    protected TextView nameTextView;
    protected TextView addressTextView;
    protected TextView samplingRateTextView;
    protected TextView visualizationRateTextView;

    protected LinearLayout nameLinearLayout;
    protected LinearLayout samplingRateLinearLayout;
    protected LinearLayout visualizationRateLinearLayout;
    protected LinearLayout channelsLinearLayout;
    protected LinearLayout visibleChannelsLinearLayout;

    protected LinearLayout channelsContainer;
    protected LinearLayout visibleChannelsContainer;

    protected LayoutInflater inflater;

    /**
     * The request code used when starting a channels configuration activity.
     */
    protected static final int CHANNELS_CONFIG_REQUEST = 1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_set_device, container, false);

        initFragment(view);
        return view;
    }

    /**
     * Fills the views of the fragment with the data of the selected device and attaches the click listeners.
     * Returns to the welcome screen if no device is selected or its properties cannot be set.
     *
     * @param view View object associated with the fragment's UI that will be filled with data of
     *             the selected device.
     */
    @Override
    public void initFragment(View view) {
        super.initFragment(view);

        // Returns before any view is touched, because everything below reads from the selected
        // device.
        if (viewModel.getSelectedDevice() == null) {
            goToWelcomeFragment();
            return;
        }

        // Also bails out when no device properties exist for the device type.
        if (!setDeviceProperties()) {
            goToWelcomeFragment();
            return;
        }

        // Must be assigned before createChannelsContainerView, which inflates rows with this
        // inflater.
        inflater = getLayoutInflater();

        deviceImageView = view.findViewById(R.id.device_image_view);
        addressTextView = view.findViewById(R.id.identifier_text_view);
        deviceImageView.setImageDrawable(getResources().getDrawable(DeviceImageFactory.getDeviceImageResIdLightBackground(viewModel.getSelectedDevice().getPluxDevice())));
        addressTextView.setText(viewModel.getSelectedDevice().getAddress());

        nameLinearLayout = view.findViewById(R.id.name_linear_layout);
        nameLinearLayout.setTag(EditTextDialog.EditTextOption.DEVICE_NAME);
        nameLinearLayout.setOnClickListener(this);
        nameTextView = view.findViewById(R.id.name_text_view);
        nameTextView.setText(viewModel.getSelectedDevice().getName());
        setAllElementsClickable(nameLinearLayout, EditTextDialog.EditTextOption.DEVICE_NAME);

        samplingRateLinearLayout = view.findViewById(R.id.sampling_rate_linear_layout);
        samplingRateLinearLayout.setTag(SeekBarDialog.SeekBarOption.SAMPLING_RATE);
        samplingRateLinearLayout.setOnClickListener(this);
        setAllElementsClickable(samplingRateLinearLayout, SeekBarDialog.SeekBarOption.SAMPLING_RATE);
        samplingRateTextView = view.findViewById(R.id.sampling_rate_text_view);
        samplingRateTextView.setText(getString(R.string.set_device_preferences_frequency, viewModel.getSelectedDevice().getSamplingRate()));

        visualizationRateLinearLayout = view.findViewById(R.id.visualization_rate_linear_layout);
        // The visualization rate row and the visible channels row are hidden when visualization is
        // disabled.
        visualizationRateLinearLayout.setVisibility(viewModel.isVisualizationEnabled() ? View.VISIBLE : View.GONE);
        visualizationRateLinearLayout.setTag(SeekBarDialog.SeekBarOption.VISUALIZATION_RATE);
        visualizationRateLinearLayout.setOnClickListener(this);
        setAllElementsClickable(visualizationRateLinearLayout, SeekBarDialog.SeekBarOption.VISUALIZATION_RATE);
        visualizationRateTextView = view.findViewById(R.id.visualization_rate_text_view);
        visualizationRateTextView.setText(getString(R.string.set_device_preferences_frequency, viewModel.getSelectedDevice().getVisualizationRate()));

        channelsLinearLayout = view.findViewById(R.id.channels_linear_layout);
        channelsContainer = view.findViewById(R.id.channels_container);
        // Rows must be created before setAllElementsClickable runs, so the new rows also get the
        // tag and click listener.
        channelsContainer.setTag(ConfigChannelsActivity.ChannelsOption.CHANNELS);
        channelsContainer.setOnClickListener(this);
        createChannelsContainerView(channelsContainer, ConfigChannelsActivity.ChannelsOption.CHANNELS);
        updateChannelsContainerView(channelsContainer, viewModel.getSelectedDevice().getChannels());
        // Called after the rows are filled, so the option tag reaches every row and radio button
        // inside the container.
        setAllElementsClickable(channelsLinearLayout, ConfigChannelsActivity.ChannelsOption.CHANNELS);

        visibleChannelsLinearLayout = view.findViewById(R.id.visible_channels_linear_layout);
        visibleChannelsLinearLayout.setVisibility(viewModel.isVisualizationEnabled() ? View.VISIBLE : View.GONE);
        visibleChannelsContainer = view.findViewById(R.id.visualization_channels_container);
        visibleChannelsContainer.setTag(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS);
        visibleChannelsContainer.setOnClickListener(this);
        createChannelsContainerView(visibleChannelsContainer, ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS);
        updateChannelsContainerView(visibleChannelsContainer, viewModel.getSelectedDevice().getVisibleChannels());
        setAllElementsClickable(visibleChannelsLinearLayout, ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS);

    }

    /**
     * Procedure that loads the stored configuration of the selected device from the preferences or,
     * if none is stored, applies the default properties of the corresponding PLUX device.
     *
     * @return false if no properties are known for the selected device, otherwise true.
     */
    protected boolean setDeviceProperties() {
        Device device = viewModel.getSelectedDevice();
        // A device type with no known properties is rejected here, and the caller then returns to
        // the welcome screen.
        DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(device.getPluxDevice());
        if (deviceProperties == null) {
            return false;
        }
        // A stored configuration for this address replaces the selected device object entirely.
        // Defaults are applied only when nothing is stored.
        if (SharedPreferencesManager.getInstance().deviceAlreadyInPreferences(device.getAddress())) {
            viewModel.setSelectedDevice(SharedPreferencesManager.getInstance().getDeviceFromPreferences(device.getAddress()));
        } else {
            if (viewModel.getSelectedDevice() instanceof BitalinoDevice) {
                // A BITalino over BLE always gets 100 Hz here. Other communication types get the
                // default sampling rate from its device properties.
                final int sampleRate = device.getCommunication().equals(TypeOfCommunication.BLE) ? 100 : deviceProperties.getSampleRate();
                ((BitalinoDevice) device).setBITalinoDevice(sampleRate, new int[]{0, 1, 2, 3, 4, 5}, deviceProperties.getDigitalChannels(), 0, 0, deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(), deviceProperties.getSensorChannels());

            } else {
                // Only the plain biosignalsplux also gets its port count from the device
                // properties.
                if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)) {
                    ((BiosignalsDevice) device).setBiosignalsDevice(deviceProperties.getSampleRate(), deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(), deviceProperties.getFrequencyDivisor(), deviceProperties.getSensorChannels());
                    device.setPorts(deviceProperties.getPorts());

                }
                ((BiosignalsDevice) device).setBiosignalsDevice(deviceProperties.getSampleRate(), deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(), deviceProperties.getFrequencyDivisor(), deviceProperties.getSensorChannels());
            }

        }

        // Reads the device from the view model again rather than using the local variable, because
        // the preferences branch may have replaced the selected device with the stored one.
        final PLUXDevices pluxDevice = viewModel.getSelectedDevice().getPluxDevice();
        // Only the three biosignalsplux variants keep their needs-set-parameters flag. Every other
        // device has it cleared, including a device just loaded from preferences.
        if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXFNIRS) ||
                pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUX) ||
                pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
            //These devices keep their current set parameters flag
        } else {
            viewModel.getSelectedDevice().setNeedsSetParameters(false);
        }

        return true;
    }

    /**
     * Handles the {@link View} {@link View.OnClickListener} of all {@link View}'s in the fragment which are associated with the fragment's logic.
     * In this case that is used to handle click events  associated with {@link SeekBarDialog}'s, {@link EditTextDialog}'s or channel configurations.
     *
     * @param view View object that is clicked.
     */
    @Override
    public void onClick(View view) {
        // Clicks are matched by view id first. Child views tagged by setAllElementsClickable carry
        // other ids and are routed by their tag type instead.
        if (view.getId() == R.id.channels_container || view.getId() == R.id.visualization_channels_container) {
            startChannelsConfigActivity(view);
        } else if (view.getId() == R.id.sampling_rate_linear_layout || view.getId() == R.id.visualization_rate_linear_layout) {
            showSeekBarDialog(view);
        } else if (view.getId() == R.id.name_linear_layout) {
            showEditTextDialog(view);
        } else {
            if (view.getTag() != null) {
                if (view.getTag() instanceof ConfigChannelsActivity.ChannelsOption) {
                    startChannelsConfigActivity(view);
                } else if (view.getTag() instanceof SeekBarDialog.SeekBarOption) {
                    showSeekBarDialog(view);
                } else if (view.getTag() instanceof EditTextDialog.EditTextOption) {
                    showEditTextDialog(view);
                }
            } else {
                Logger.e(TAG, "something is missing");
            }
        }
    }

    /**
     * Applies the result returned by a {@link ConfigChannelsActivity} to the selected device,
     * depending on which channels option was configured.
     *
     * @param requestCode Code with value set to the corresponding activity request {@link #CHANNELS_CONFIG_REQUEST} created by starting the {@link ConfigChannelsActivity}.
     * @param resultCode  {@link Activity#RESULT_OK} when the {@link ConfigChannelsActivity} submitted a configuration.
     * @param intent      The {@link Intent} that returns the device configurations chosen by the user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == CHANNELS_CONFIG_REQUEST) {
            // Cleared before the result code is checked, so a cancelled configuration also lets
            // the user open the activity again.
            ongoingChannelsConfigRequest = false;
            // Only a confirmed result with extras changes the device. A cancelled activity leaves
            // the current configuration as it was.
            if (resultCode == Activity.RESULT_OK && intent.getExtras() != null) {
                final ConfigChannelsActivity.ChannelsOption activeChannelsOption = (ConfigChannelsActivity.ChannelsOption) intent.getSerializableExtra(ARGUMENT_CHANNEL_OPTION);
                if (activeChannelsOption.equals(ConfigChannelsActivity.ChannelsOption.CHANNELS)) {
                    setChannelsConfiguration(intent);

                } else if (activeChannelsOption.equals(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS)) {
                    setVisibleChannelsConfiguration(intent);

                } else {    //DIGITAL_CHANNELS
                    setDigitalChannelsConfiguration(intent);
                }
            }
        }
    }

    /**
     * {@link EditTextDialog.OnEditTextChanged} interface specific callback that is triggered as the user confirmed a specific reconfiguration of the device.
     * This method applies the associated value to the device parameters and updates the corresponding {@link TextView}'s showing these values.
     *
     * @param option The specific changes of the user.
     * @param text   The value used to change the current device configuration parameters.
     */
    @Override
    public void onTextChanged(EditTextDialog.EditTextOption option, String text) {
        if (option.equals(EditTextDialog.EditTextOption.DEVICE_NAME)) {
            viewModel.getSelectedDevice().setName(text);
            nameTextView.setText(text);
        } else {
            Logger.e(TAG, "unknown edit text option");
        }
    }

    /**
     * {@link SeekBarDialog.OnSeekBarValueChanged} interface specific callback that is triggered as the user confirmed a specific reconfiguration of the device.
     * This method applies the associated value to the device parameters and updates the corresponding {@link TextView}'s showing these values.
     *
     * @param option SeekBarOption that applies in this case.
     * @param value  Selected frequency of the use to reconfigure the device.
     */
    @Override
    public void onSeekBarValueChanged(SeekBarDialog.SeekBarOption option, int value) {
        if (option.equals(SeekBarDialog.SeekBarOption.SAMPLING_RATE)) {
            viewModel.getSelectedDevice().setSamplingRate(value);
            samplingRateTextView.setText(getString(R.string.set_device_preferences_frequency, value));
            // Keeps the visualization rate at or below the sampling rate. For example, with
            // visualization at 100 and sampling lowered to 50, both become 50.
            if (viewModel.getSelectedDevice().getSamplingRate() < viewModel.getSelectedDevice().getVisualizationRate()) {
                viewModel.getSelectedDevice().setVisualizationRate(value);
                visualizationRateTextView.setText(getString(R.string.set_device_preferences_frequency, value));
            }
        } else if (option.equals(SeekBarDialog.SeekBarOption.VISUALIZATION_RATE)) {
            viewModel.getSelectedDevice().setVisualizationRate(value);
            visualizationRateTextView.setText(getString(R.string.set_device_preferences_frequency, value));
        } else {
            Logger.e(TAG, "unknown seek bar option");
        }
    }

    /**
     * Starts the channels configuration activity that matches the tag of the clicked view,
     * unless a channels configuration request is already ongoing.
     *
     * @param channelsConfig the clicked {@link View} with a {@link ConfigChannelsActivity.ChannelsOption} tag to determine which {@link ConfigChannelsActivity} will be started.
     */
    private void startChannelsConfigActivity(View channelsConfig) {
        // Stops a second click from launching another configuration activity while one is open.
        // The flag is cleared in onActivityResult.
        if (ongoingChannelsConfigRequest) {
            return;
        }
        ongoingChannelsConfigRequest = true;
        final Intent configChannelsActivityIntent;

        if (channelsConfig.getTag().equals(ConfigChannelsActivity.ChannelsOption.CHANNELS)) {
            configChannelsActivityIntent = new Intent(getActivity(), ConfigActiveChannels.class);
        } else if (channelsConfig.getTag().equals(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS)) {
            configChannelsActivityIntent = new Intent(getActivity(), ConfigVisibleChannels.class);
        } else {
            configChannelsActivityIntent = new Intent(getActivity(), ConfigDigitalChannels.class);
        }

        // The visualization flag is only passed to the configuration activity for the ANDROID
        // device type.
        if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.ANDROID)) {
            configChannelsActivityIntent.putExtra(SetDeviceFragment.ARGUMENT_VISUALIZATION, viewModel.isVisualizationEnabled());
        }

        configChannelsActivityIntent.putExtra(ARGUMENT_CHANNEL_OPTION, (ConfigChannelsActivity.ChannelsOption) channelsConfig.getTag());
        // The configuration activity receives the whole selected device and returns the chosen
        // arrays as separate extras.
        configChannelsActivityIntent.putExtra(ARGUMENT_DEVICE, viewModel.getSelectedDevice());

        // Marks that a configuration activity was started from this fragment.
        isConfig = true;
        startActivityForResult(configChannelsActivityIntent, CHANNELS_CONFIG_REQUEST);
    }

    /**
     * Restores the default configuration of the selected device.
     */
    public void setDefaultConfig() {
        final DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(viewModel.getSelectedDevice().getPluxDevice());

        if (viewModel.getSelectedDevice() instanceof BitalinoDevice) {
            final int sampleRate = viewModel.getSelectedDevice().getCommunication().equals(TypeOfCommunication.BLE) ? 100 : deviceProperties.getSampleRate();

            ((BitalinoDevice) viewModel.getSelectedDevice()).setBITalinoDevice(sampleRate,
                    new int[]{0, 1, 2, 3, 4, 5}, deviceProperties.getDigitalChannels(), 0, 0,
                    deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(),
                    deviceProperties.getSensorChannels());
        } else {
            // Set on the non-BITalino path before the device is reset. It is set again at the end
            // for every device.
            defaultConfig = true;
            ((BiosignalsDevice) viewModel.getSelectedDevice()).setBiosignalsDevice(deviceProperties.getSampleRate(), deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(), deviceProperties.getFrequencyDivisor(), deviceProperties.getSensorChannels());

            // Non-BITalino devices lose their digital sensors on reset, except the fNIRS variant,
            // which keeps them.
            if (!viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
                viewModel.getSelectedDevice().setDigitalSensors(new HashMap<>());
            }
        }

        samplingRateTextView.setText(getString(R.string.set_device_preferences_frequency, viewModel.getSelectedDevice().getSamplingRate()));
        visualizationRateTextView.setText(getString(R.string.set_device_preferences_frequency, viewModel.getSelectedDevice().getVisualizationRate()));
        updateChannelsContainerView(channelsContainer, viewModel.getSelectedDevice().getChannels());
        // Visible channel rows are only refreshed when visualization is enabled, matching their
        // visibility in initFragment.
        if (viewModel.isVisualizationEnabled()) {
            // Resets the channel-to-port mapping and rebuilds the visible rows, so their number
            // follows the default visible channel array.
            if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
                viewModel.getSelectedDevice().resetChannelIndexByPort();
                // Must come before createChannelsContainerView, which appends rows. Without it the
                // old rows would stay in front of the new ones.
                visibleChannelsContainer.removeAllViews();
                createChannelsContainerView(visibleChannelsContainer, ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS);
            }
            updateChannelsContainerView(visibleChannelsContainer, viewModel.getSelectedDevice().getVisibleChannels());
        }

        defaultConfig = true;
    }

    /**
     * Procedure that navigates to the corresponding fragment where the selected device is continuously being monitored, stored and plotted.
     */
    public void startAcquisition() {
        //After the device is configured it can be added to preferences
        SharedPreferencesManager.getInstance().saveDeviceToPreferences(viewModel.getSelectedDevice());
        // ==> new Acquisition Fragment
        ((MainActivity) getActivity()).resumeFragment(FragmentFactory.ACQUISITION_FRAGMENT, viewModel.getSelectedDevice());
    }

    /**
     * Interprets the resultIntent's extra fields of {@link ConfigDigitalChannels} of customized digital channel configurations and procesess them
     * so that the active digital channels are set in the selected device.
     *
     * @param resultIntent A returned from {@link ConfigDigitalChannels} as the {@link ConfigChannelsActivity} has been quitted by the user.
     */
    private void setDigitalChannelsConfiguration(Intent resultIntent) {
        final int[] digitalChannels = resultIntent.getIntArrayExtra(SetDeviceFragment.ARGUMENT_DIGITAL_CHANNELS);

        ((SetBITalinoDeviceFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.view_pager)).onDigitalChannelsChanged(digitalChannels);
    }

    /**
     * Interprets the resultIntent's extra fields of {@link ConfigChannelsActivity} of customized channel configurations and procesess them
     * so that the visual channels are set in the selected device.
     *
     * @param resultIntent A returned from {@link ConfigVisibleChannels} as the {@link ConfigChannelsActivity} has been quitted by the user.
     */
    private void setVisibleChannelsConfiguration(Intent resultIntent) {
        final int[] visibleChannels = resultIntent.getIntArrayExtra(SetDeviceFragment.ARGUMENT_VISIBLE_CHANNELS);
        final HashMap<Integer, DigitalSensor> digitalSensorsMap = (HashMap<Integer, DigitalSensor>) resultIntent.getSerializableExtra(ARGUMENT_DIGITAL_SENSORS);

        // A null or empty map leaves the previous digital sensors and the needs-set-parameters
        // flag unchanged. Only a non-empty map replaces them and sets the flag.
        if (digitalSensorsMap != null && !digitalSensorsMap.isEmpty()) {
            viewModel.getSelectedDevice().setNeedsSetParameters(true);
            viewModel.getSelectedDevice().setDigitalSensors(digitalSensorsMap);
        }
        viewModel.getSelectedDevice().setVisibleChannels(visibleChannels);
        updateChannelsContainerView(visibleChannelsContainer, visibleChannels);
    }

    /**
     * Interprets the intent's extra fields of {@link ConfigChannelsActivity} of customized channel configurations and procesess them
     * so that the correct active channels are set in the selected device.
     *
     * @param resultIntent A returned from {@link ConfigActiveChannels} as the {@link ConfigChannelsActivity} has been quitted by the user.
     */
    private void setChannelsConfiguration(Intent resultIntent) {
        final int[] channels = resultIntent.getIntArrayExtra(ARGUMENT_CHANNELS);
        final int[] visibleChannels = resultIntent.getIntArrayExtra(ARGUMENT_VISIBLE_CHANNELS);
        final HashMap<Integer, DigitalSensor> digitalSensorsMap = (HashMap<Integer, DigitalSensor>) resultIntent.getSerializableExtra(ARGUMENT_DIGITAL_SENSORS);

        final SensorType[] sensors = SensorType.toSensorTypeArray(resultIntent.getIntArrayExtra(ARGUMENT_SENSORS));

        final int[] sleeveColor = resultIntent.getIntArrayExtra(ARGUMENT_SLEEVE_COLOR);
        final HashMap<Integer, int[]> channelIndexByPort = (HashMap<Integer, int[]>) resultIntent.getSerializableExtra(ARGUMENT_CHANNELS_BY_PORT);

        // Same rule as for visible channels: only a non-empty digital sensors map replaces the
        // stored one and sets the needs-set-parameters flag.
        if (digitalSensorsMap != null && !digitalSensorsMap.isEmpty()) {
            viewModel.getSelectedDevice().setNeedsSetParameters(true);
            viewModel.getSelectedDevice().setDigitalSensors(digitalSensorsMap);
        }
        // The sleeve colors are only applied when present and only to a BiosignalsDevice.
        if (sleeveColor != null && viewModel.getSelectedDevice() instanceof BiosignalsDevice) {
            ((BiosignalsDevice) viewModel.getSelectedDevice()).setSensorSleeveColor(sleeveColor);
        }
        // The device arrays must be updated before the views are rebuilt, because
        // createChannelsContainerView takes its row count from the device.
        viewModel.getSelectedDevice().setChannels(channels);
        viewModel.getSelectedDevice().setSensors(sensors);
        viewModel.getSelectedDevice().setVisibleChannels(visibleChannels);
        // The channel-to-port mapping from the result replaces the stored one as given, even when
        // it is null.
        viewModel.getSelectedDevice().setChannelIndexByPort(channelIndexByPort);

        updateChannelsContainerView(channelsContainer, channels);
        // The number of visible channel rows can change for this device, so the rows are rebuilt.
        // removeAllViews is needed first because createChannelsContainerView only appends.
        if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
            visibleChannelsContainer.removeAllViews();
            createChannelsContainerView(visibleChannelsContainer, ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS);
        }
        updateChannelsContainerView(visibleChannelsContainer, visibleChannels);
    }

    /**
     * Triggers the creation of an {@link EditTextDialog} which allows the user to reconfigure an {@link android.widget.EditText} value.
     */
    private void showEditTextDialog(View view) {
        EditTextDialog.createEditTextDialog(getActivity(), (EditTextDialog.EditTextOption) view.getTag(), viewModel.getSelectedDevice(), this).show();
    }

    /**
     * Triggers the creation of a {@link SeekBarDialog} which allows the user to reconfigure the corresponding device parameter value by sliding a {@link android.widget.SeekBar}.
     */
    private void showSeekBarDialog(View linearLayout) {
        SeekBarDialog.createSeekBarDialog(getActivity(), (SeekBarDialog.SeekBarOption) linearLayout.getTag(), viewModel.getSelectedDevice(), this).show();
    }

    /**
     * Creates {@link View}'s in form of rows of RadioButtons.
     *
     * @param channels       {@link LinearLayout} where {@link RadioButton}'s get added.
     * @param channelsOption {@link ConfigChannelsActivity.ChannelsOption} that allows to decide which kind of channel {@link LinearLayout} is required.
     */
    protected void createChannelsContainerView(LinearLayout channels, ConfigChannelsActivity.ChannelsOption channelsOption) {
        // Row count comes from the channels array for CHANNELS and the visible channels array for
        // VISIBLE_CHANNELS. Any other option uses the digital channels array, but only for a
        // BITalino; all other devices get no rows.
        final int channelsLength = channelsOption.equals(ConfigChannelsActivity.ChannelsOption.CHANNELS) ? viewModel.getSelectedDevice().getChannels().length :
                channelsOption.equals(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS) ? viewModel.getSelectedDevice().getVisibleChannels().length :
                        viewModel.getSelectedDevice() instanceof BitalinoDevice ? ((BitalinoDevice) viewModel.getSelectedDevice()).getDigitalChannels().length : 0;
        int index;
        LinearLayout linearLayout;
        RadioButton radioButton;

        final DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(viewModel.getSelectedDevice().getPluxDevice());
        for (int i = 0; i < channelsLength; i++) {
            // A port count of 0 means no limit. Otherwise rows stop at the port count: with 4
            // ports and 8 channels only 4 rows are added, and the return ends the loop.
            if (viewModel.getSelectedDevice().getPorts() == 0 || i < viewModel.getSelectedDevice().getPorts()) {
                linearLayout = (LinearLayout) inflater.inflate(R.layout.channel_radio_button_element, null, false);
                // The rows only display channel state. The disabled radio buttons can't be
                // toggled, and clicks are handled by the container.
                linearLayout.setEnabled(false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                linearLayout.setLayoutParams(layoutParams);
                radioButton = (RadioButton) ((LinearLayout) linearLayout.getChildAt(0)).getChildAt(0);
                radioButton.setClickable(false);
                radioButton.setEnabled(false);

                index = i;
                radioButton.setTag(index);

                if (!(viewModel.getSelectedDevice() instanceof BitalinoDevice)) {
                    if (index < deviceProperties.getNumberAnalogChannels()) {
                        radioButton.setButtonDrawable(R.drawable.open_signals_radio_button);
                    } else {
                        radioButton.setButtonDrawable(R.drawable.open_signals_radio_button);
                    }
                }
                channels.addView(linearLayout);
            } else {
                return;
            }
        }
    }

    /**
     * Updates a list of RadioButton {@link View}'s with new {@link RadioButton} values.
     *
     * @param channels {@link LinearLayout} where {@link RadioButton}'s get changed.
     * @param values   Channel states; a value of 1 checks the corresponding {@link RadioButton}.
     */
    protected void updateChannelsContainerView(LinearLayout channels, int[] values) {
        for (int i = 0; i < values.length; i++) {
            // Rows may be fewer than values, for example when rows are limited by ports. Values
            // with no matching row are skipped: 8 values and 4 rows update only the first 4
            // buttons.
            if (channels.getChildAt(i) != null) {
                ((RadioButton) ((LinearLayout) ((LinearLayout) channels.getChildAt(i)).getChildAt(0)).getChildAt(0)).setChecked(values[i] == 1);
            }
        }
    }

    /**
     * Triggers the attachment of an {@link View.OnClickListener} to every child {@link View} of a {@link LinearLayout}.
     *
     * @param linearLayout  {@link LinearLayout} that contains all {@link View}'s to which the onClickListener is attached.
     * @param configuration {@link SeekBarDialog.SeekBarOption}'s or {@link EditTextDialog.EditTextOption}'s which indicate the corresponding {@link SeekBarDialog} or {@link EditTextDialog} that gets used to reconfigure the value.
     */
    protected void setAllElementsClickable(LinearLayout linearLayout, Object configuration) {
        // Gives every descendant the same option tag and this listener, so a click on any inner
        // view reaches onClick's tag branch. Any tag a child already had is overwritten.
        for (int i = 0; i < linearLayout.getChildCount(); ++i) {
            if (linearLayout.getChildAt(i) instanceof LinearLayout) {
                if (((LinearLayout) linearLayout.getChildAt(i)).getChildCount() > 0) {
                    // Recurses into nested layouts before tagging the child itself. Empty layouts
                    // are not descended into.
                    setAllElementsClickable((LinearLayout) linearLayout.getChildAt(i), configuration);
                }
            }
            linearLayout.getChildAt(i).setTag(configuration);
            linearLayout.getChildAt(i).setOnClickListener(this);
        }
    }

    private void goToWelcomeFragment() {
        // The toast is always shown. Only MainActivity and ConfigDeviceActivity hosts are
        // navigated back to the first screen.
        Toast.makeText(getContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
        FragmentActivity activity = requireActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) getActivity()).resumeFragment(FragmentFactory.WELCOME_FRAGMENT);
        } else if (activity instanceof ConfigDeviceActivity) {
            ((ConfigDeviceActivity) getActivity()).resumeFragment(FragmentFactory.WELCOME_FRAGMENT, null);
        }
    }
}
