/*
 * Configures a PLUX biosignals device before acquisition, building on the shared device-settings
 * screen. On resume it connects once to an unchecked BIOSIGNALSPLUX or BIOSIGNALSPLUXPRO device
 * through a DeviceManager to read its properties. The properties callback records the result and
 * disconnects, and onDestroy tears down any connection and update receiver still open. For
 * MUSCLEBAN it adds a frequency-divisor row whose value also sets the visualization rate. On start
 * it turns the selected device's channel flags into Source entries and will not start when there
 * are none. It also redraws channel selectors, including two-button rows and an extra column for
 * port 8.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import info.telvavo.api.bioplux.utils.DeviceSensorsProperties;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.States;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigDeviceActivity;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.dialogs.SeekBarDialog;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.fragments.base.SetDeviceFragment;
import info.telvavo.opensignalsmobile.interfaces.BiosignalspluxConfiguration;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Configuration fragment for BiosignalsPlux devices.
 *
 * @see Fragment
 */

public class SetBiosignalsDeviceFragment extends SetDeviceFragment implements BiosignalspluxConfiguration {
    /**
     * Firmware version from which the properties callback marks the device as able to report its
     * sensors.
     */
    private static final int BIOSIGNALS_GET_SENSORS_MIN_FW_VERSION = 775;

    /**
     * Created once in initFragment and used for the connect, disconnect and receiver calls below;
     * it is null when no device was selected, and every user checks for that.
     */
    private DeviceManager deviceManager;
    private States state = States.NO_CONNECTION;
    /**
     * Tracks whether initUpdateReceiver was called, so that onClick and onDestroy close the
     * receiver at most once.
     */
    private boolean isDeviceManagerReceiverRegistered = false;
    /**
     * Starts true, so the first NO_CONNECTION state change hides any progress bar already shown by
     * the host activity.
     */
    private boolean isProgressBarShowing = true;

    /**
     * Bound only in setupMuscleBANSettings, so it is set only for MUSCLEBAN devices.
     */
    protected TextView frequencyDivisorTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the shared settings layout and runs initFragment at once, so the device manager
        // and muscleBAN row exist before onResume.
        View view = inflater.inflate(R.layout.fragment_set_device, container, false);
        initFragment(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no selected device there is nothing to probe; initFragment also skipped creating
        // the device manager.
        if (viewModel.getSelectedDevice() == null) return;

        PLUXDevices pluxDevice = viewModel.getSelectedDevice().getPluxDevice();

        if (state.equals(States.NO_CONNECTION)) {
            // Probes only BIOSIGNALSPLUX and BIOSIGNALSPLUXPRO devices not yet checked. Once
            // onBiosignalsDevicePropertiesAvailable sets the checked flag, later resumes skip the
            // connection.
            if ((pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUX) || pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXPRO)) && !isConfig && !viewModel.getSelectedDevice().isDeviceWasChecked()) {
                // The receiver is registered before connecting, so updates from the connect
                // attempt can reach this fragment's callbacks.
                deviceManager.initUpdateReceiver();
                isDeviceManagerReceiverRegistered = true;

                connectBiosignalsDevice();
                setProgressBar(true, getString(R.string.set_device_preferences_getting_ready));
            }
        }

        // isConfig suppresses the probe for a single resume and is then cleared.
        if (isConfig) isConfig = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (deviceManager == null) return;

        // Disconnects and finishes the manager even when no probe is running, and hides the
        // progress bar so it does not outlive the fragment.
        disconnectBiosignalsDevice();
        setProgressBar(false, null);

        if (isDeviceManagerReceiverRegistered) {
            deviceManager.closeUpdateReceiver();
            isDeviceManagerReceiverRegistered = false;
        }
    }

    @Override
    public void initFragment(View rootView) {
        super.initFragment(rootView);

        if (viewModel.getSelectedDevice() == null) {
            return;
        }

        if (deviceManager == null) {
            // The manager is built for the selected device's type as acquisition slot DEVICE1,
            // with the device's visualization rate. It is created only once per fragment instance,
            // even if initFragment runs again.
            deviceManager = new DeviceManagerFactory().getDeviceManager(viewModel.getSelectedDevice().getPluxDevice(), getActivity(), AcquisitionDevice.DEVICE1, viewModel.getSelectedDevice(), true, -1L, viewModel.getSelectedDevice().getVisualizationRate());
            // Registers this fragment as the callback target for device state, properties and
            // sensors.
            deviceManager.setBiosignalsConfiguration(this);
        }

        if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
            setupMuscleBANSettings(rootView);
        }
    }

    private void setupMuscleBANSettings(View rootView) {
        LinearLayout viewPager = rootView.findViewById(R.id.set_device_view_pager);
        // The divisor row is inflated separately and inserted as the third child of the settings
        // list.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.frequency_divisor_layout, null);
        viewPager.addView(layout, 2);

        // The tag tells onClick and SeekBarDialog which option the row edits.
        layout.setTag(SeekBarDialog.SeekBarOption.FREQUENCY_DIVISOR);
        layout.setOnClickListener(this);
        setAllElementsClickable(layout, SeekBarDialog.SeekBarOption.FREQUENCY_DIVISOR);

        frequencyDivisorTextView = rootView.findViewById(R.id.frequency_divisor_text_view);
        // Visualization rate = sampling rate / divisor, e.g. 1000 / 10 = 100, capped at 100.
        saveFrequencyDivisor(((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor());
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.frequency_divisor_linear_layout) {
            // Opens a seek bar for the option stored in the row's tag; its result comes back
            // through onSeekBarValueChanged.
            SeekBarDialog.createSeekBarDialog(getActivity(), (SeekBarDialog.SeekBarOption) v.getTag(), viewModel.getSelectedDevice(), this).show();
        } else if (v.getTag() != null && v.getTag() instanceof ConfigChannelsActivity.ChannelsOption) {
            if (deviceManager == null) return;

            // Clicking a channels option unregisters the update receiver before the base class
            // handles the click, and clears the flag so onDestroy does not close it again.
            if (isDeviceManagerReceiverRegistered) {
                deviceManager.closeUpdateReceiver();
                isDeviceManagerReceiverRegistered = false;
            }

            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onSeekBarValueChanged(SeekBarDialog.SeekBarOption option, int value) {
        if (option.equals(SeekBarDialog.SeekBarOption.SAMPLING_RATE)) {
            // The base class stores the new sampling rate first, so saveFrequencyDivisor below
            // divides the updated rate.
            super.onSeekBarValueChanged(option, value);
            // The muscleBAN's visualization rate follows the new sampling rate, and the divisor is
            // kept from exceeding it, e.g. divisor 100 and new rate 50 make the divisor 50.
            if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
                saveFrequencyDivisor(Math.min(value, ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
            }
        } else if (option.equals(SeekBarDialog.SeekBarOption.FREQUENCY_DIVISOR)) {
            // The divisor is handled only here and never passed to the base class.
            saveFrequencyDivisor(value);
        } else {
            super.onSeekBarValueChanged(option, value);
        }
    }

    @Override
    public void setDefaultConfig() {
        super.setDefaultConfig();

        if(viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
            // After the base class resets the configuration, the device's stored divisor is shown
            // again and the visualization rate is recomputed from it.
            frequencyDivisorTextView.setText(String.valueOf(((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
            saveFrequencyDivisor(((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor());
        }
    }

    @Override
    public void startAcquisition() {
        DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(viewModel.getSelectedDevice().getPluxDevice());
        List<Source> sources;
        if (deviceProperties.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
            // The pro model maps each channel straight to a port, while other models split analog
            // from virtual channels.
            sources = setHybridDeviceSources();
        } else {
            sources = setNormalDeviceSources(deviceProperties);
        }

        ((BiosignalsDevice) viewModel.getSelectedDevice()).setSources(sources);


        // The sources list is stored on the device even when empty, but acquisition starts only
        // when at least one channel is active.
        if (sources.isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.set_device_preferences_at_least_one_channel), Toast.LENGTH_LONG).show();
        } else {
            super.startAcquisition();
        }
    }

    private List<Source> setHybridDeviceSources() {
        List<Source> sources = new ArrayList<>();
        SensorType[] sensors = viewModel.getSelectedDevice().getSensors();
        // Adds one 16-bit Source per active channel on port i + 1, in channel order. Each Source
        // passes the device's frequency divisor. Digital sensors get mask 3, others mask 1. For
        // example, flags {1,0,1} with a digital sensor at index 2 give port 1 mask 1 and port 3
        // mask 3.
        for (int i = 0; i < viewModel.getSelectedDevice().getChannels().length; i++) {
            if (viewModel.getSelectedDevice().getChannels()[i] == 1) {
                if (AuxiliaryMethods.isDigitalSensor(sensors[i].getName())) {
                    sources.add(new Source(i + 1, 16, (byte) 3, ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                } else {
                    sources.add(new Source(i + 1, 16, (byte) 1, ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                }
            }
        }

        return sources;
    }

    private List<Source> setNormalDeviceSources(DeviceProperties deviceProperties) {
        List<Source> sources = new ArrayList<>();

        int[] channelsStateVirtual = new int[deviceProperties.getNumberVirtualChannels()];

        int positionChannel = 0;
        for (int i = 0; i < viewModel.getSelectedDevice().getChannels().length; i++) {
            // positionChannel is always i + 1, the 1-based channel position.
            positionChannel++;

            // BIOSIGNALSPLUX counts two more positions as analog before any channel is treated as
            // virtual.
            int extraChannels =  viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) ? 2 : 0;
            // Analog positions become direct port sources, and later positions are gathered into
            // the virtual-channel bit array.
            if (positionChannel <= deviceProperties.getNumberAnalogChannels() + extraChannels) {
                if (viewModel.getSelectedDevice().getChannels()[i] == 1) {
                    // A port mapped to two channel indices gets mask 3, and any other port gets
                    // mask 1.
                    if (viewModel.getSelectedDevice().getChannelIndexByPort() != null && viewModel.getSelectedDevice().getChannelIndexByPort().containsKey(i) && viewModel.getSelectedDevice().getChannelIndexByPort().get(i).length == 2) {
                        sources.add(new Source(i + 1, 16, (byte) 3, ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                    } else {
                        sources.add(new Source(i + 1, 16, (byte) 1, ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                    }

                }
            } else {
                // Virtual slots are indexed from the first position after the analog count. With 8
                // analog channels and no extras, position 10 fills slot 1.
                channelsStateVirtual[positionChannel - 1 - deviceProperties.getNumberAnalogChannels()] = viewModel.getSelectedDevice().getChannels()[i];
            }
        }

        if (deviceProperties.getNumberVirtualChannels() != 0){
            // No virtual source is added unless at least one virtual flag is set.
            if(AuxiliaryMethods.binaryToInt(channelsStateVirtual) > 0) {
                if (deviceProperties.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
                    boolean fnirs2added = false;
                    boolean fnirs3added = false;
                    int index = 0;
                    // For fNIRS, the virtual flags form two groups. Slots 0–3 become one source on
                    // the virtual port and slots 4–6 become one source on port 11. Each group is
                    // added at most once, and only if one of its flags is set.
                    for (int i : channelsStateVirtual) {
                        index++;
                        if (index < 5 && i == 1 && !fnirs2added) {
                            sources.add(new Source(deviceProperties.getVirtualChannelsPort(), 16, (byte) AuxiliaryMethods.binaryToInt(Arrays.copyOfRange(channelsStateVirtual, 0, 4)), ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                            fnirs2added = true;
                        } else if (index >= 5 && i == 1 && !fnirs3added) {
                            sources.add(new Source(11, 16, (byte) AuxiliaryMethods.binaryToInt(Arrays.copyOfRange(channelsStateVirtual, 4, 7)), ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                            fnirs3added = true;
                        }
                    }

                } else {
                    // Other devices pack every virtual flag into a single channel mask on the
                    // virtual-channels port.
                    sources.add(new Source(deviceProperties.getVirtualChannelsPort(), 16, (byte) AuxiliaryMethods.binaryToInt(channelsStateVirtual), ((BiosignalsDevice) viewModel.getSelectedDevice()).getFrequencyDivisor()));
                }
            }
        }

        return sources;
    }

    private void saveFrequencyDivisor(int value) {
        // A divisor of 0 is stored as 1, so the division below never divides by zero.
        value = value == 0 ? 1 : value;
        ((BiosignalsDevice) viewModel.getSelectedDevice()).setFrequencyDivisor(value);
        frequencyDivisorTextView.setText(String.valueOf(value));
        // Example: a sampling rate of 500 with divisor 20 gives a visualization rate of 25, which
        // is shown in the visualization-rate text.
        int newFrequency = Math.round(viewModel.getSelectedDevice().getSamplingRate() / ((BiosignalsDevice)viewModel.getSelectedDevice()).getFrequencyDivisor());
        newFrequency = newFrequency > 100 ? 100 : newFrequency;
        viewModel.getSelectedDevice().setVisualizationRate(newFrequency);
        visualizationRateTextView.setText(getString(R.string.set_device_preferences_frequency, viewModel.getSelectedDevice().getVisualizationRate()));
    }

    private void setProgressBar(boolean show, String msg) {
        // Does nothing while the fragment is detached from an activity.
        if (getActivity() == null) return;

        if (show) {
            // Any host other than MainActivity is cast to ConfigDeviceActivity.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showProgressBar(msg);
            } else  {
                ((ConfigDeviceActivity) getActivity()).showProgressBar(msg);
            }
            isProgressBarShowing = true;
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).hideProgressBar();
            } else {
                ((ConfigDeviceActivity) getActivity()).hideProgressBar();
            }
            isProgressBarShowing = false;
        }
    }

    @Override
    public void connectBiosignalsDevice() {
        if (deviceManager == null) return;

        deviceManager.connectDevice();
    }

    @Override
    public void disconnectBiosignalsDevice() {
        if (deviceManager == null) return;

        deviceManager.disconnectDevice();
        // Disconnecting also finishes the manager, so the same call serves both the end of a probe
        // and onDestroy.
        deviceManager.finish();
    }

    @Override
    public void onDeviceStateChanged(AcquisitionDevice device, States state) {
        // This compares the state argument, not the field, and hides the bar only if this fragment
        // marked it as showing.
        if (state.equals(States.NO_CONNECTION) && isProgressBarShowing) {
            setProgressBar(false, null);
        }
    }

    @Override
    public void onBiosignalsDevicePropertiesAvailable(info.telvavo.api.DeviceProperties deviceProperties) {
        if (deviceManager == null) return;

        // Firmware at or above the minimum version enables sensor reading on the selected device.
        if (deviceProperties.getFwVersion() >= BIOSIGNALS_GET_SENSORS_MIN_FW_VERSION) {
            viewModel.getSelectedDevice().setGetSensorsEnabled(true);
        }

        // Marking the device as checked stops onResume from connecting again for this device.
        viewModel.getSelectedDevice().setDeviceWasChecked(true);

        // The probe ends here: the progress bar is hidden and the device disconnected without
        // acquiring.
        setProgressBar(false, null);
        disconnectBiosignalsDevice();
    }

    @Override
    public void onBiosignalsSensorsAvailable(DeviceSensorsProperties sensorsProperties) {

    }

    @Override
    protected void createChannelsContainerView(LinearLayout channelsContainer, ConfigChannelsActivity.ChannelsOption option) {
        // For the pro model, the visible-channels view uses only the two-button rows; for
        // BIOSIGNALSPLUX it uses the base view plus the extra column.
        if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO) && option.equals(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS)) {
            createHybrid8VisibleChannelsContainer(channelsContainer);
        } else if (viewModel.getSelectedDevice().getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX)  && option.equals(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS)) {
            super.createChannelsContainerView(channelsContainer, option);
            createBiosignalspluxVisibleChannelsContainer(channelsContainer);
        } else {
            super.createChannelsContainerView(channelsContainer, option);
        }
    }

    private void createBiosignalspluxVisibleChannelsContainer(LinearLayout channelsContainer) {
        int numChannels = viewModel.getSelectedDevice().getVisibleChannels().length;
        // Runs only when the ports count is set and there are more visible channels than ports,
        // meaning some port carries several channels.
        if (viewModel.getSelectedDevice().getPorts() != 0 && numChannels > viewModel.getSelectedDevice().getPorts()) {
            for (int port : viewModel.getSelectedDevice().getChannelIndexByPort().keySet()) {
                // Stops at the first key that is not port 8 or that maps to a single channel. The
                // arrow is added only if a multi-channel port 8 is visited before such a key.
                if (port != 8 || viewModel.getSelectedDevice().getChannelIndexByPort().get(port).length == 1) {
                    break;
                }

                showExtraChannelContainer(channelsContainer, port);
            }
        }
    }

    private void createHybrid8VisibleChannelsContainer(LinearLayout channelsContainer) {
        int numChannels = viewModel.getSelectedDevice().getChannels().length;
        HashMap<Integer, int[]> channelByPort = viewModel.getSelectedDevice().getChannelIndexByPort();
        for (int i = 0; i < numChannels; i++) {
            // Expects a channel-index entry for every channel index; each entry holds one or two
            // channel numbers.
            int radioButtons = channelByPort.get(i).length;
            LinearLayout firstLayout = (LinearLayout) inflater.inflate(R.layout.channel_radio_button_duo, null, false);
            // Rows and buttons are disabled and not clickable, so they only show state and cannot
            // change it.
            firstLayout.setEnabled(false);
            firstLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            RadioButton button1 = firstLayout.findViewById(R.id.first_radio_button);
            button1.setClickable(false);
            button1.setEnabled(false);
            button1.setTag(Integer.valueOf(channelByPort.get(i)[0]));
            if (radioButtons == 1) {
                View secondLayout = firstLayout.findViewById(R.id.second_button_layout);
                // INVISIBLE keeps the second slot's space, so single-channel rows stay aligned
                // with two-channel rows.
                secondLayout.setVisibility(View.INVISIBLE);
            } else  {
                RadioButton button2 = firstLayout.findViewById(R.id.second_radio_button);
                button2.setClickable(false);
                button2.setEnabled(false);
                button2.setTag(Integer.valueOf(channelByPort.get(i)[1]));
            }

            channelsContainer.addView(firstLayout);
        }
    }

    @Override
    protected void updateChannelsContainerView(LinearLayout channelsContainer, int[] channels){
        PLUXDevices pluxDevice = viewModel.getSelectedDevice().getPluxDevice();
        if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUX)) {
            super.updateChannelsContainerView(channelsContainer, channels);

            setupExtraChannelsContainer(channelsContainer, channels);
        } else if(pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
            LinearLayout rowContainer = (LinearLayout) channelsContainer.getChildAt(0);
            // A first row with a single child means the base layout was built, not the hybrid
            // rows, so the base update is used.
            if (rowContainer.getChildCount() == 1) {
                super.updateChannelsContainerView(channelsContainer, channels);
            } else {
                updateHybrid8VisibleChannelsContainer(channelsContainer, channels);
            }
        } else {
            super.updateChannelsContainerView(channelsContainer, channels);
        }
    }

    private void updateHybrid8VisibleChannelsContainer(LinearLayout channelsContainer, int[] channels) {
        int rowPosition = 0;
        // rowPosition walks the channel flags separately from the row index, because a row with a
        // visible second button uses two flags. With rows of 2 and 1 buttons, row 0 reads flags 0
        // and 1, and row 1 reads flag 2.
        for (int i = 0; i < channels.length; i++) {
            if (channelsContainer.getChildAt(i) == null)
                continue;

            LinearLayout row = (LinearLayout) channelsContainer.getChildAt(i);
            LinearLayout layout1 = (LinearLayout) row.getChildAt(0);
            RadioButton radioButton1 = (RadioButton) layout1.getChildAt(0);
            radioButton1.setChecked(channels[rowPosition] == 1);
            if (row.getChildAt(1).getVisibility() == View.VISIBLE) {
                rowPosition++;
                LinearLayout layout2 = (LinearLayout) row.getChildAt(1);
                RadioButton radioButton2 = (RadioButton) layout2.getChildAt(0);
                radioButton2.setChecked(channels[rowPosition] == 1);
            }
            rowPosition++;
        }
    }

    private void setupExtraChannelsContainer(LinearLayout channelsContainer, int[] channels) {
        LinearLayout extraContainer = getExtraContainer(channelsContainer);
        // Hidden unless port 8 is known to carry more than one channel
        boolean hideExtraColumn = true;
        // With no mapping for port 8, hideExtraColumn stays true and the extra column is hidden.
        if (viewModel.getSelectedDevice().getChannelIndexByPort() != null && viewModel.getSelectedDevice().getChannelIndexByPort().get(8) != null) {
           hideExtraColumn = viewModel.getSelectedDevice().getChannelIndexByPort().get(8).length == 1;
        }

        if (hideExtraColumn) {
            extraContainer.setVisibility(View.GONE);
            return;
        }

        // On the default config, a hidden extra column stays hidden, and a shown one is cleared.
        if (defaultConfig) {
            if (extraContainer.getVisibility() == View.GONE) return;

            deselectExtraButtons(extraContainer);
        }

        // Runs only when the ports count is set and there are more channels than ports.
        if (!(viewModel.getSelectedDevice().getPorts() != 0      && channels.length > viewModel.getSelectedDevice().getPorts()))
            return;

        extraContainer.setVisibility(View.VISIBLE);
        deselectExtraButtons(extraContainer);

        // Each mapped port makes sure the arrow exists and sets one extra button for each of its
        // channel indices.
        for (int port : viewModel.getSelectedDevice().getChannelIndexByPort().keySet()) {
            showExtraChannelContainer(channelsContainer, port);
            setExtraButtons(extraContainer, port, channels);
        }
    }

    private void setExtraButtons(LinearLayout extraContainer, int port, int[] channels) {
        int length = viewModel.getSelectedDevice().getChannelIndexByPort().get(port).length;
        for (int i = 0; i < length; i++) {
            RadioButton radioButton = addExtraButton(extraContainer, i);
            // Button i reads flag port + i when it exists, otherwise flag port. For port 8 with
            // two channels and 10 flags, it reads flags 8 and 9; with 9 flags, both buttons read
            // flag 8.
            boolean selected = channels.length > port + i ? (channels[port + i]) == 1 : (channels[port] == 1);
            radioButton.setChecked(selected);
        }
    }

    private LinearLayout getExtraContainer(LinearLayout container) {
        // The same code serves both channel screens: it tries the acquisition container's id, then
        // the visualization one's.
        LinearLayout extraLayout = (LinearLayout) ((LinearLayout)(container.getParent())).findViewById(R.id.channels_container_extra);
        extraLayout = extraLayout == null ? (LinearLayout) ((LinearLayout)(container.getParent())).findViewById(R.id.visualization_channels_container_extra) : extraLayout;
        return extraLayout;
    }

    private void showExtraChannelContainer(LinearLayout channelsContainer, int channelPort) {
        LinearLayout extraContainer = getExtraContainer(channelsContainer);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Column width is 37.5% of the screen width after 80 dp are removed. For example, 1080 px
        // at density 3 gives (1080 − 240) × 0.375 = 315 px.
        double width = ((double)(displayMetrics.widthPixels - (80 * displayMetrics.density))) * 0.375;
        extraContainer.setLayoutParams(new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The arrow is added only once, as child 0 and tagged with its port; later calls only
        // resize the column.
        if (extraContainer.getChildAt(0) == null) {
            extraContainer.setVisibility(View.VISIBLE);
            ImageView arrow = new ImageView(getContext());
            arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_downward));
            arrow.setTag(channelPort);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            extraContainer.addView(arrow);
        }
    }

    private RadioButton addExtraButton(LinearLayout extraContainer, int channel) {
        // Child 0 is the arrow, so button rows sit at index channel + 1 and are created only when
        // first needed.
        LinearLayout childContainer = (LinearLayout) extraContainer.getChildAt(channel + 1);
        if (childContainer == null) {
            childContainer = (LinearLayout) inflater.inflate(R.layout.channel_radio_button_element, null, false);
            childContainer.setEnabled(false);
            childContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            LinearLayout secondLayout = (LinearLayout) childContainer.getChildAt(0);
            RadioButton button = (RadioButton) secondLayout.getChildAt(0);
            button.setClickable(false);
            button.setEnabled(false);
            button.setTag(Integer.valueOf(channel));
            extraContainer.addView(childContainer);
        }
        LinearLayout secondLayout = (LinearLayout) childContainer.getChildAt(0);
        return (RadioButton) secondLayout.getChildAt(0);
    }

    private void deselectExtraButtons(LinearLayout extraContainer) {
        // Starts at 1 to skip the arrow; every other child is expected to be a button row.
        for (int i = 1; i < extraContainer.getChildCount(); i++) {
            LinearLayout extraChild = (LinearLayout) extraContainer.getChildAt(i);
            LinearLayout secondLayout = (LinearLayout) extraChild.getChildAt(0);
            RadioButton button = (RadioButton) secondLayout.getChildAt(0);
            button.setChecked(false);
        }
    }
}
