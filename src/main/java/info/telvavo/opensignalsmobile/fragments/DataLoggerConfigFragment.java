/*
 * Data logger configuration screen. It scans Bluetooth for PLUX devices, lets the user add scanned
 * devices or the phone's internal sensors to a displayed list, and, before acquisition starts,
 * turns each device's channel array into the configuration the acquisition uses. During a
 * discovery, scanDevicesUpdateReceiver fills foundDevices. A delayed Handler task ends the scan
 * after SCAN_PERIOD and offers the new devices in a dialog. Each pick goes into two places:
 * selectedDevices, which holds addresses, and the adapter's Device list. Both are persisted
 * through SharedPreferencesManager. updateMenuOptions derives the host activity's menu from
 * isScanning and selectedDevices, so it is called after either of them changes.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import info.telvavo.api.DeviceScan;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.ConfigDeviceActivity;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.dialogs.LocationServicesDialog;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;
import info.telvavo.opensignalsmobile.fragments.base.FragmentFactory;
import info.telvavo.opensignalsmobile.managers.AndroidManager;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.AuxiliaryMethods;
import info.telvavo.opensignalsmobile.utils.DeviceImageFactory;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that represents the Data Logger device configuration.
 */
public class DataLoggerConfigFragment extends FragmentBase {

    //Activity result codes
    private final int UPDATE_DEVICE_REQUEST_CODE = 0, REQUEST_ENABLE_BT = 1;

    /**
     * Container for the "device not found" footer. deviceNotFoundRemark is inflated once in
     * initFragment, then added and removed by showWarningBanner and removeWarningBanner;
     * isShowingWarningBanner prevents adding it twice.
     */
    private LinearLayout footerLinearLayout;
    private LinearLayout deviceNotFoundRemark;

    private AlertDialog scanProgressDialog;

    /**
     * Addresses of the devices chosen by the user. Loaded in initFragment, grown by the scan
     * dialog and addInternalSensors, shrunk by row removal. Scanned devices whose address is here
     * are not offered again, and its size drives the limit of 7 in updateMenuOptions.
     */
    private List<String> selectedDevices;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Created in initFragment and used only to post the scan timeout;
     * removeCallbacksAndMessages(null) cancels that timeout.
     */
    private Handler scanHandler;

    /**
     * Created in initFragment. doDiscovery starts a discovery, stopScan ends it, and
     * closeScanReceiver is called in onDestroy.
     */
    private DeviceScan bthDeviceScan;
    /**
     * Keyed by Bluetooth address, so a device reported several times in one scan is stored once.
     * The LinkedHashMap keeps insertion order, which is what lets the dialog labels and the index
     * later resolved through keySet().toArray() point at the same entry. Cleared at the start of
     * each scan.
     */
    private final HashMap<String, Device> foundDevices = new LinkedHashMap<>();
    private DeviceListAdapter deviceListAdapter;
    /**
     * Scan duration in milliseconds: 10000 ms is 10 s.
     */
    private final int SCAN_PERIOD = 10000;

    /**
     * Size of foundDevices at the end of the previous scan, read by showWarningBanner before being
     * overwritten in the timeout task.
     */
    private int foundDevicesCounter = 0;

    /**
     * True from the start of a scan until the timeout or scanDevices(false). It blocks
     * startAddDeviceWorkflow from re-entering and makes updateMenuOptions show only the stop
     * option.
     */
    private boolean isScanning = false;
    /**
     * Set in onResume after registering the receiver; onDestroy unregisters only when this is
     * true.
     */
    private boolean isScanDevicesUpdateReceiverRegistered = false;
    private boolean isShowingWarningBanner = false;

    /**
     * Cached view references for one list row, stored as the row's tag. The same holder is also
     * the tag of the config and remove buttons, so onClick can read the row's current position
     * from the clicked view.
     */
    static class ViewHolder {

        ImageView deviceImageView;

        TextView addressTextView;

        TextView samplingRateTextView;

        TextView frequencyDivisorTextView;

        LinearLayout channelsLinearLayout;

        LinearLayout removeDeviceButton;

        LinearLayout frequencyDivisorLinearLayout;

        ImageView configImageView;

        /**
         * Rewritten on every getView call because a recycled row can represent a different
         * position; both click handlers index the device list with it.
         */
        int position;
    }

    /**
     * Adapter to display the visual list of selected devices
     */
    private class DeviceListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Backing list for the rows. getDevices returns this same list object, and
         * startAcquisition hands it to viewModel, so the edits made here are what gets acquired.
         */
        private List<Device> devices;

        public DeviceListAdapter(List<Device> devices) {
            this.devices = devices;
            // getLayoutInflater() here is the enclosing fragment's, since this is an inner class.
            this.inflater = getLayoutInflater();
        }

        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        public List<Device> getDevices() {
            return devices;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id refers to a different device after a
            // removal shifts the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and wired once. A recycled row reuses the holder found in its
            // tag, and only its position and content are refreshed.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_data_logger_config_list_view_element, null);

                holder = new ViewHolder();
                holder.deviceImageView = convertView.findViewById(R.id.device_image_view);
                holder.addressTextView = convertView.findViewById(R.id.address_text_view);
                holder.samplingRateTextView = convertView.findViewById(R.id.sampling_rate_text_view);
                holder.frequencyDivisorLinearLayout = convertView.findViewById(R.id.frequency_divisor_linear_layout);
                holder.frequencyDivisorTextView = convertView.findViewById(R.id.frequency_divisor_text_view);
                holder.channelsLinearLayout = convertView.findViewById(R.id.channels_linear_layout);
                holder.position = position;
                holder.configImageView = convertView.findViewById(R.id.set_config_image_view);
                // The adapter itself handles clicks for both buttons; the holder tag tells it
                // which row was clicked.
                holder.configImageView.setOnClickListener(this);
                holder.configImageView.setTag(holder);
                holder.removeDeviceButton = convertView.findViewById(R.id.remove_device_button);
                holder.removeDeviceButton.setOnClickListener(this);
                holder.removeDeviceButton.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.position = position;
            }

            convertView.setTag(holder);

            // If the entry is null, the row is returned without its content being refreshed.
            Device currentDevice = devices.get(holder.position);
            if (currentDevice == null)
                return convertView;

            updateOrSetViewHolder(holder, currentDevice);
            // Runs after updateOrSetViewHolder has made sure there is one channel view per
            // channel, then checks the radio buttons from the channel values.
            updateChannelsContainerView(holder.channelsLinearLayout, currentDevice.getChannels());
            return convertView;
        }

        private void updateOrSetViewHolder(ViewHolder holder, Device currentDevice) {
            // Fills one row. The frequency divisor is shown only for MUSCLEBAN. The channel area
            // is made INVISIBLE for ANDROID, which keeps its space in the layout instead of
            // removing it.
            holder.deviceImageView.setImageDrawable(getResources().getDrawable(DeviceImageFactory.getDeviceImageResId(currentDevice.getPluxDevice())));
            holder.addressTextView.setText(currentDevice.getAddress());
            holder.samplingRateTextView.setText(getString(R.string.set_device_preferences_frequency, currentDevice.getSamplingRate()));
            holder.frequencyDivisorLinearLayout.setVisibility(currentDevice.getPluxDevice().equals(PLUXDevices.MUSCLEBAN) ? View.VISIBLE : View.GONE);

            ((LinearLayout) holder.channelsLinearLayout.getParent()).setVisibility(currentDevice.getPluxDevice().equals(PLUXDevices.ANDROID) ? View.INVISIBLE : View.VISIBLE);

            if (currentDevice.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
                // The cast relies on MUSCLEBAN entries being BiosignalsDevice instances, as the
                // scan receiver creates every non-BITalino device.
                holder.frequencyDivisorTextView.setText(String.valueOf(((BiosignalsDevice) currentDevice).getFrequencyDivisor()));
            }
            if (!currentDevice.getPluxDevice().equals(PLUXDevices.ANDROID)) {
                // Channel views are rebuilt only when their count differs from the channel array
                // length. For example, a recycled row that showed 4 channels and now shows a
                // 6-channel device gives 4 != 6, so it is cleared and 6 views are built. When the
                // counts match, the existing views are kept.
                int channelsContainerChildCount = holder.channelsLinearLayout.getChildCount();
                if (channelsContainerChildCount == 0)
                    createChannelsContainerView(currentDevice, holder.channelsLinearLayout, ConfigChannelsActivity.ChannelsOption.CHANNELS);
                else if (channelsContainerChildCount != currentDevice.getChannels().length) {
                    holder.channelsLinearLayout.removeAllViews();
                    createChannelsContainerView(currentDevice, holder.channelsLinearLayout, ConfigChannelsActivity.ChannelsOption.CHANNELS);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Views without a holder tag are ignored.
            if (view.getTag() == null)
                return;

            if (view.getId() == R.id.set_config_image_view) {

                ViewHolder holder = (ViewHolder) view.getTag();

                Intent configDeviceActivityIntent = new Intent(getActivity(), ConfigDeviceActivity.class);
                // The device travels as a parcelable extra. The edited copy comes back in
                // onActivityResult under UPDATE_DEVICE_REQUEST_CODE and replaces the entry with
                // the same address.
                configDeviceActivityIntent.putExtra(ConfigDeviceActivity.ARGUMENT_DEVICE, devices.get(holder.position));
                startActivityForResult(configDeviceActivityIntent, UPDATE_DEVICE_REQUEST_CODE);

            } else if (view.getId() == R.id.remove_device_button) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Ignores a stale position past the end. For example, position 3 with 3 devices
                // gives 3 - 1 = 2 < 3, so the method returns.
                if (devices.size() - 1 < holder.position)
                    return; // device does not exist => do nothing

                String deviceAddress = devices.get(holder.position).getAddress();
                // The address is dropped from selectedDevices (which also refreshes the menu)
                // before the Device is dropped from the list, so both collections lose the same
                // entry.
                removeDeviceFromSelectedDevices(deviceAddress);
                devices.remove(holder.position);
                notifyDataSetChanged();
            } else {
                Logger.e(TAG, "unknown view");
            }
        }

        public void addDevice(Device device) {
            // A device whose address is already listed is not added again; only its communication
            // type may be adjusted. Callers refresh the view with notifyDataSetChanged after this
            // returns.
            if (getElementIndex(device) != -1) {
                updateCommunication(device);
                return;
            }
            Device deviceToAdd = device;
            // For an address already stored in preferences, the stored configuration is added
            // instead of the scanned object, so none of the defaults below apply.
            if (SharedPreferencesManager.getInstance().deviceAlreadyInPreferences(device.getAddress()))
                deviceToAdd = SharedPreferencesManager.getInstance().getDeviceFromPreferences(device.getAddress());
            else {
                if (device instanceof AndroidDevice) {

                    DeviceManagerFactory deviceManagerFactory = new DeviceManagerFactory();
                    DeviceManager deviceManager = deviceManagerFactory.getDeviceManager(PLUXDevices.ANDROID, getActivity(), AcquisitionDevice.DEVICE1, device, false, -1L, -1);

                    // connectDevice runs before getAvailableSensors, which lists the phone sensors
                    // used to size all the arrays below.
                    deviceManager.connectDevice();
                    List<info.telvavo.internal.sensors.api.enums.SensorType> androidSensorTypes = ((AndroidManager) deviceManager).getAvailableSensors();
                    ((AndroidDevice) device).setAvailableSensors(androidSensorTypes);
                    // Every array gets one slot per sensor. New int arrays are zero-filled, so no
                    // sensor starts active; with 5 sensors, channels is {0,0,0,0,0}, the rate is
                    // 100 and every sensor type is ANDROID.
                    device.setChannels(new int[androidSensorTypes.size()]);
                    device.setSamplingRate(100);
                    device.setVisibleChannels(new int[androidSensorTypes.size()]);
                    SensorType[] sensorTypes = new SensorType[androidSensorTypes.size()];
                    Arrays.fill(sensorTypes, SensorType.ANDROID);
                    device.setSensors(sensorTypes);

                } else {
                    DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(device.getPluxDevice());
                    if (device instanceof BitalinoDevice) {
                        // A BITalino reached over BLE defaults to 100, any other BITalino to the
                        // sample rate in its DeviceProperties; channels 0 to 5 are passed as the
                        // analog channel list.
                        int samplingRate = device.getCommunication().equals(TypeOfCommunication.BLE) ? 100 : deviceProperties.getSampleRate();
                        ((BitalinoDevice) device).setBITalinoDevice(samplingRate, new int[]{0, 1, 2, 3, 4, 5}, deviceProperties.getDigitalChannels(), 0, 0,
                                deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(), deviceProperties.getSensorChannels());
                    } else {
                        ((BiosignalsDevice) device).setBiosignalsDevice(deviceProperties.getSampleRate(), deviceProperties.getActiveChannels(), deviceProperties.getActiveChannels(), deviceProperties.getFrequencyDivisor(), deviceProperties.getSensorChannels());
                    }
                }
            }
            // Adds either the stored copy from preferences or the default-filled scanned device.
            devices.add(deviceToAdd);
        }

        public void updateDevice(Device device) {
            // The address must already be in the list, because an index of -1 would make List.set
            // throw.
            devices.set(getElementIndex(device), device);
            notifyDataSetChanged();
        }

        private void updateCommunication(Device device) {
            // A MUSCLEBAN that is already listed has its communication set to BTH, whatever type
            // the new scan reported.
            if (device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)
                    && getElementIndex(device) != -1) {
                devices.get(getElementIndex(device)).setCommunication(TypeOfCommunication.BTH);
            }
        }

        private void createChannelsContainerView(Device currentDevice, LinearLayout container, ConfigChannelsActivity.ChannelsOption channelsOption) {
            // The number of views depends on the option: CHANNELS uses the channel array length,
            // VISIBLE_CHANNELS the visible channel array length, and any other option the digital
            // channels of a BITalino. For any other device with that option the count stays 0 and
            // no views are added.
            int channelsLength = 0;
            if (channelsOption.equals(ConfigChannelsActivity.ChannelsOption.CHANNELS))
                channelsLength = currentDevice.getChannels().length;
            else if (channelsOption.equals(ConfigChannelsActivity.ChannelsOption.VISIBLE_CHANNELS))
                channelsLength = currentDevice.getVisibleChannels().length;
            else if (currentDevice instanceof BitalinoDevice)
                channelsLength = ((BitalinoDevice) currentDevice).getDigitalChannels().length;

            DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(currentDevice.getPluxDevice());
            for (int index = 0; index < channelsLength; index++) {
                LinearLayout channelsContainer = (LinearLayout) inflater.inflate(R.layout.data_logger_channel_radio_button_element, null, false);
                channelsContainer.setEnabled(false);
                // A weight of 1 on every child makes the channel views share the row width
                // equally.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                channelsContainer.setLayoutParams(layoutParams);

                // Assumes the inflated layout's first child is a LinearLayout whose first child is
                // the RadioButton; updateChannelsContainerView walks the same path.
                RadioButton radioButton = ((RadioButton) ((LinearLayout) channelsContainer.getChildAt(0)).getChildAt(0));
                // The buttons only display channel state: they are neither clickable nor enabled,
                // and the tag records the channel index.
                radioButton.setClickable(false);
                radioButton.setEnabled(false);
                radioButton.setTag(index);
                if (currentDevice instanceof BiosignalsDevice)
                    radioButton.setButtonDrawable(R.drawable.open_signals_data_logger_radio_button);

                container.addView(channelsContainer);
            }
        }

        protected void updateChannelsContainerView(LinearLayout channelsContainerView, int[] channels) {
            // Checks button i when channels[i] is 1. The null checks skip indexes with no matching
            // view, so with 6 channels but 4 views, indexes 4 and 5 are skipped.
            for (int index = 0; index < channels.length; index++) {
                if (channelsContainerView != null && channelsContainerView.getChildAt(index) != null &&
                        ((LinearLayout) channelsContainerView.getChildAt(index)).getChildAt(0) != null &&
                        ((LinearLayout) ((LinearLayout) channelsContainerView.getChildAt(index)).getChildAt(0)).getChildAt(0) != null) {
                    RadioButton radioButton = ((RadioButton) ((LinearLayout) ((LinearLayout) channelsContainerView.getChildAt(index)).getChildAt(0)).getChildAt(0));
                    radioButton.setChecked(channels[index] == 1);
                }
            }
        }

        private int getElementIndex(Device device) {
            // Linear search by address that returns the index of the first match, or -1 when none
            // matches.
            int index = 0;
            for (Device el : devices) {
                if (device.getAddress().equals(el.getAddress()))
                    return index;
                index += 1;
            }
            return -1;
        }
    }

    /**
     * Turns scan broadcasts into Device objects. Devices with no name are ignored. The name
     * decides the PLUXDevices type, the type decides between BitalinoDevice and BiosignalsDevice,
     * and the address is passed for both of the first two constructor strings.
     */
    private final BroadcastReceiver scanDevicesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("info.telvavo.api.ACTION_MESSAGE_SCAN")) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra("info.telvavo.api.EXTRA_DEVICE_SCAN");
                if (bluetoothDevice != null && bluetoothDevice.getName() != null) {

                    Logger.d(TAG, bluetoothDevice.getName() + " - " + bluetoothDevice.getAddress() + " - Bluetooth device type: " + bluetoothDevice.getType());
                    // The Bluetooth device type is mapped to a TypeOfCommunication, and DUAL is
                    // then replaced by BTH.
                    TypeOfCommunication typeOfCommunication = TypeOfCommunication.getById(bluetoothDevice.getType());

                    // dual-type devices configs uses BTH type by default
                    if (typeOfCommunication.equals(TypeOfCommunication.DUAL))
                        typeOfCommunication = TypeOfCommunication.BTH;

                    Device scannedDevice = null;
                    try {
                        PLUXDevices pluxDevice;
                        // Order matters because startsWith is case-sensitive: "BITalino" gives
                        // BITALINO2 and "bitalino" gives BITALINO. fNIRS is tested before the
                        // hybrid name check, and only names matching none of these go to
                        // getByName.
                        if (bluetoothDevice.getName().startsWith("BIT"))
                            pluxDevice = PLUXDevices.BITALINO2;
                        else if (bluetoothDevice.getName().startsWith("bit"))
                            pluxDevice = PLUXDevices.BITALINO;
                        // only for fnirs
                        else if (bluetoothDevice.getName().startsWith("fNIRS"))
                            pluxDevice = PLUXDevices.BIOSIGNALSPLUXFNIRS;
                        else if (isBiosignalspluxHybrid8(bluetoothDevice.getName()))
                            pluxDevice = PLUXDevices.BIOSIGNALSPLUXPRO;
                        else
                            pluxDevice = PLUXDevices.getByName(bluetoothDevice.getName());

                        // If an IllegalArgumentException is raised while classifying, the catch
                        // leaves scannedDevice null and the device is ignored.
                        if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2))
                            scannedDevice = new BitalinoDevice(pluxDevice, bluetoothDevice.getAddress(), bluetoothDevice.getAddress(), typeOfCommunication);
                        else
                            scannedDevice = new BiosignalsDevice(pluxDevice, bluetoothDevice.getAddress(), bluetoothDevice.getAddress(), typeOfCommunication);

                    } catch (IllegalArgumentException e) {
                        //hide intentionally exception message
                    }

                    // Devices named BIOPLUX in any letter case are excluded even when they were
                    // classified.
                    if (scannedDevice != null && !bluetoothDevice.getName().toUpperCase().equals(PLUXDevices.BIOPLUX.name())) {

                        // For an address stored in preferences, the stored name is copied over and
                        // the stored communication type is updated. This happens before the
                        // duplicate check, so it also runs for devices already found or selected.
                        if (SharedPreferencesManager.getInstance().deviceAlreadyInPreferences(bluetoothDevice.getAddress())) {
                            scannedDevice.setName(SharedPreferencesManager.getInstance().getDeviceFromPreferences(bluetoothDevice.getAddress()).getName());
                            SharedPreferencesManager.getInstance().updateCommunicationType(scannedDevice);
                        }

                        // Devices already found in this scan or already selected are not stored,
                        // so the dialog offers only new devices.
                        if (foundDevices.containsKey(bluetoothDevice.getAddress()) || selectedDevices.contains(bluetoothDevice.getAddress()))
                            return;

                        foundDevices.put(bluetoothDevice.getAddress(), scannedDevice);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_data_logger, container, false);

        // initFragment needs the inflated root to look up the list view and footer.
        initFragment(rootView);

        return rootView;
    }

    @Override
    protected void initFragment(View rootView) {
        super.initFragment(rootView);

        // selectedDevices must be loaded before ensureAndroidSensorsRetroCompat reads it. The
        // adapter's Device list comes from a separate preferences call just below.
        selectedDevices = SharedPreferencesManager.getInstance().getSelectedDevicesFromPreferences();

        Logger.d(TAG, "Selected devices: " + new Gson().toJson(selectedDevices));

        ensureAndroidSensorsRetroCompat();

        // Init handler
        scanHandler = new Handler();

        // Init device scan
        bthDeviceScan = new DeviceScan(getContext());

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Rows start from the data logger devices stored in preferences.
        deviceListAdapter = new DeviceListAdapter(SharedPreferencesManager.getInstance().getDataLoggerDevicesFromPreferences());

        ListView listView = rootView.findViewById(R.id.devices_list_view);
        listView.setAdapter(deviceListAdapter);

        footerLinearLayout = rootView.findViewById(R.id.footer_container_linear_layout);
        // Inflated without a parent so showWarningBanner can attach it to the footer later.
        deviceNotFoundRemark = (LinearLayout) getLayoutInflater().inflate(R.layout.device_not_found_warning_footer, null, false);
    }

    /**
     * Handles changes in the android sensors name
     */
    private void ensureAndroidSensorsRetroCompat() {
        // Runs only when one of the two internal-sensors labels is present. List.remove(Object)
        // drops the first occurrence of each label, and a copy of the remaining addresses is then
        // saved.
        if (selectedDevices.contains(getString(R.string.internal_sensors_retro_compatibility))
                || selectedDevices.contains(getString(R.string.internal_sensors_other_language))) {
            selectedDevices.remove(getString(R.string.internal_sensors_retro_compatibility));
            selectedDevices.remove(getString(R.string.internal_sensors_other_language));
            List<String> copyOfSelectedDevices = new ArrayList<>(selectedDevices);
            SharedPreferencesManager.getInstance().saveDataLoggerDeviceToPreferences(copyOfSelectedDevices);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case UPDATE_DEVICE_REQUEST_CODE:
                // Only RESULT_OK with the device extra is applied: the edited device is saved to
                // preferences and replaces its row. Any other result leaves the list unchanged.
                if (resultCode == Activity.RESULT_OK && data.hasExtra(ConfigDeviceActivity.ARGUMENT_DEVICE)) {
                    Device result = data.getParcelableExtra(ConfigDeviceActivity.ARGUMENT_DEVICE);
                    SharedPreferencesManager.getInstance().saveDeviceToPreferences(result);
                    deviceListAdapter.updateDevice(result);
                }
                break;

            case REQUEST_ENABLE_BT:
                // A canceled Bluetooth enable request shows an alert. Any other result goes on to
                // start the scan.
                if (resultCode == Activity.RESULT_CANCELED) {
                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                            .setTitle(R.string.alert_title)
                            .setMessage(R.string.alert_text)
                            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    alertDialog.show();
                } else {
                    scanDevices(true);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateMenuOptions();
        // The receiver is registered on each resume, and the flag records it for onDestroy.
        getActivity().registerReceiver(scanDevicesUpdateReceiver, new IntentFilter("info.telvavo.api.ACTION_MESSAGE_SCAN"));
        isScanDevicesUpdateReceiverRegistered = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stopped scan's timeout goes with it, so it cannot later show the dialog or banner.
        scanHandler.removeCallbacksAndMessages(null);
        // scanDevices(false) hides the progress bar, clears isScanning and stops the discovery.
        scanDevices(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleanup: the pending timeout is dropped, the scan receiver is closed, and the broadcast
        // receiver is unregistered if it was registered. On non-tablets, portrait orientation is
        // then requested.
        if (scanHandler != null)
            scanHandler.removeCallbacksAndMessages(null);

        if (bthDeviceScan != null)
            bthDeviceScan.closeScanReceiver();

        if (isScanDevicesUpdateReceiverRegistered)
            getActivity().unregisterReceiver(scanDevicesUpdateReceiver);

        if (!getResources().getBoolean(R.bool.isTablet))
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Stops any ongoing scan and updates the menu options.
     */
    public void stopBthScan() {
        // The timeout is removed before stopping, so it cannot run afterwards and show the dialog
        // or banner.
        scanHandler.removeCallbacksAndMessages(null);
        scanDevices(false);
        updateMenuOptions();
    }


    /**
     * Handle device scanning for the devices addition
     */
    public void startAddDeviceWorkflow() {
        // A second request during a running scan is ignored.
        if (isScanning)
            return;

        // When Bluetooth is off, the system is asked to enable it, and the scan then continues
        // from onActivityResult under REQUEST_ENABLE_BT.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // The old banner is removed so showWarningBanner can add it again at the end of this
            // scan.
            removeWarningBanner();
            scanDevices(true);
        }
    }

    /**
     * Starts or stops scanning for the available devices
     */
    private void scanDevices(final boolean scanState) {
        // Starting asks for location services first when needsLocationServices is true, and in
        // that case no scan starts. Otherwise the progress bar is shown and scanDevices() begins
        // the scan.
        if (scanState) {
            if (needsLocationServices()) {
                LocationServicesDialog.showTurnOnLocationDialog(requireActivity());
            } else {
                ((MainActivity) getActivity()).showProgressBar(getString(R.string.scan_message));
                scanDevices();
            }
        } else {
            ((MainActivity) getActivity()).hideProgressBar();
            isScanning = false;
            bthDeviceScan.stopScan();
        }
    }

    private boolean needsLocationServices() {
        boolean isGpsEnabled = true;
        // At or below Android P the check is skipped, isGpsEnabled stays true, and the result is
        // false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // This is the key method to check if the user has turned on or off
            // location services.
            if (locationManager != null) {
                isGpsEnabled = locationManager.isLocationEnabled();
            }
        }
        return !isGpsEnabled;
    }

    private void scanDevices() {
        // Stops scanning after specifying scan period.
        foundDevices.clear();
        // The delayed task is the only thing that ends a normal scan after SCAN_PERIOD (10000 ms =
        // 10 s). stopBthScan, onPause and onDestroy remove it so that it cannot later show the
        // dialog or call getActivity() after the scan was stopped.
        scanHandler.postDelayed(new Runnable() {
            // Timeout task that ends a scan; the other steps in scanDevices() arm it, mark the
            // scan running and start discovery.
            @Override
            public void run() {
                // Order matters here. showWarningBanner compares the new count with the previous
                // scan's, so foundDevicesCounter is updated only after it. The selection dialog
                // appears only when something new was found.
                isScanning = false;
                bthDeviceScan.stopScan();
                Logger.d(TAG, "Available devices: " + new Gson().toJson(foundDevices));

                if (!foundDevices.isEmpty())
                    showAvailableDevicesList(foundDevices);

                ((MainActivity) getActivity()).hideProgressBar();
                updateMenuOptions();
                showWarningBanner();
                foundDevicesCounter = foundDevices.size();
            }
        }, SCAN_PERIOD);

        // isScanning is set before updateMenuOptions so the menu switches to the stop-only state
        // before discovery starts.
        isScanning = true;
        updateMenuOptions();
        bthDeviceScan.doDiscovery();
    }

    private boolean isBiosignalspluxHybrid8(String deviceName) {
        // Hybrid names contain "biosignalsplux" and end with two hex pairs joined by a colon:
        // "biosignalsplux-0A:1B" matches, while "biosignalsplux" alone does not.
        if (deviceName.contains("biosignalsplux"))
            return validateName(deviceName);
        else
            return false;
    }

    private boolean validateName(String deviceName) {
        // The leading .* and the $ anchor make find() a test on the last five characters of the
        // name.
        Pattern p = Pattern.compile(".*[a-fA-F0-9][a-fA-F0-9]:[a-fA-F0-9][a-fA-F0-9]$");
        Matcher m = p.matcher(deviceName);
        return m.find();
    }

    /**
     * Starts OpenSignals acquisition
     */
    public void startAcquisition() {
        // The selected addresses are saved before validation, so they are stored even when the
        // start is refused below.
        List<String> copyOfSelectedDevices = new ArrayList<>(selectedDevices);
        SharedPreferencesManager.getInstance().saveDataLoggerDeviceToPreferences(copyOfSelectedDevices);

        // If any device has no active channel, a toast is shown and the screen stays open.
        if (!updateDevices()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.data_logger_fragment_at_leat_one_channel), Toast.LENGTH_LONG).show();
            return;
        }

        // The same list the adapter displays is handed to viewModel before switching to the
        // acquisition fragment.
        viewModel.setSelectedDevices(deviceListAdapter.getDevices());
        Logger.d(TAG, "Devices: " + new Gson().toJson(deviceListAdapter.getDevices()));
        ((MainActivity) getActivity()).resumeFragment(FragmentFactory.DATA_LOGGER_ACQUISITION_FRAGMENT);
    }

    /**
     * Updates devices configs prior to data visualization
     *
     * @return wether it contains active channels
     */
    private boolean updateDevices() {
        // Prepares each device for acquisition. BITalino gets its active channel indexes as analog
        // channels; other non-Android devices get sources. The loop stops at the first device
        // without an active channel and returns false. Devices earlier in the list have already
        // been saved to preferences by then. An empty list returns true.
        for (Device device : deviceListAdapter.getDevices()) {
            List<Source> sources;
            boolean hasActiveChannel = true;
            if (device.getPluxDevice().equals(PLUXDevices.BITALINO) || device.getPluxDevice().equals(PLUXDevices.BITALINO2)) {
                ((BitalinoDevice) device).setAnalogChannels(getAnalogChannels(device.getChannels()));

                // On the DataLogger option, the battery threshold and the PWM output are set to 0
                ((BitalinoDevice) device).setBatteryThreshold(0);

                ((BitalinoDevice) device).setPwmOutput(0);
                hasActiveChannel = getActiveChannelsTotal(device.getChannels()) != 0;

            } else if (!device.getPluxDevice().equals(PLUXDevices.ANDROID)) {
                DeviceProperties deviceProperties = DeviceProperties.getByPLUXDevice(device.getPluxDevice());

                // BIOSIGNALSPLUXPRO devices use the per-channel hybrid mapping; every other
                // biosignals device uses the normal mapping.
                if (deviceProperties.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO))
                    sources = setHybridDeviceSources(device);
                else sources = setNormalDeviceSources(deviceProperties, device);

                ((BiosignalsDevice) device).setSources(sources);
                hasActiveChannel = !sources.isEmpty();

            } else {
                hasActiveChannel = getActiveChannelsTotal(device.getChannels()) != 0;
            }

            if(!hasActiveChannel){
                return false;
            }

            SharedPreferencesManager.getInstance().saveDeviceToPreferences(device);
        }
        return true;
    }

    /**
     * Sets the hybrid device sources to stream data from
     *
     * @param device hybrid device
     * @return device sources
     */
    private List<Source> setHybridDeviceSources(Device device) {
        // Adds one source per active channel, with port i + 1, using mode byte 3 when the sensor
        // at i is digital and 1 otherwise, plus the device's frequency divisor. For example,
        // channels {1,0,1} give sources on ports 1 and 3. The sensors array must be at least as
        // long as channels.
        List<Source> sources = new ArrayList<>();
        SensorType[] sensorTypes = device.getSensors();
        for (int i = 0; i < device.getChannels().length; i++) {
            if(device.getChannels()[i] == 1){
                if(AuxiliaryMethods.isDigitalSensor(sensorTypes[i].getName()))
                    sources.add(new Source(i + 1, 16, (byte) 3, ((BiosignalsDevice) device).getFrequencyDivisor()));
                else
                    sources.add(new Source(i + 1, 16, (byte) 1, ((BiosignalsDevice) device).getFrequencyDivisor()));
            }
        }
        return sources;
    }

    /**
     * Sets the sources of a non-HYBRID device
     *
     * @param deviceProperties properties of the device
     * @param device           device
     * @return device sources
     */
    private List<Source> setNormalDeviceSources(DeviceProperties deviceProperties, Device device) {
        // Channel positions up to the analog limit (the analog count, plus 2 for BIOSIGNALSPLUX)
        // become individual sources. Positions past the limit are copied into
        // binaryVirtualChannels. For example, with 4 analog channels, i = 4 gives
        // virtualChannelsIndex 5 and slot 5 - 1 - 4 = 0.
        List<Source> sources = new ArrayList<>();
        int[] binaryVirtualChannels = new int[deviceProperties.getNumberVirtualChannels()];
        int virtualChannelsIndex = 0;

        for (int i = 0; i < device.getChannels().length; i++) {
            virtualChannelsIndex++;
            //Whether it is an analog channel (active or not).
            if (virtualChannelsIndex <= (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) ? deviceProperties.getNumberAnalogChannels() + 2 : deviceProperties.getNumberAnalogChannels())) {
                if (device.getChannels()[i] == 1) {
                    // Ports mapped to two channel indexes use source mode 3
                    if (device.getChannelIndexByPort() != null && device.getChannelIndexByPort().containsKey(i) && device.getChannelIndexByPort().get(i).length == 2)
                        sources.add(new Source(i + 1, 16, (byte) 3, ((BiosignalsDevice) device).getFrequencyDivisor()));

                    else
                        sources.add(new Source(i + 1, 16, (byte) 1, ((BiosignalsDevice) device).getFrequencyDivisor()));
                }
            } else {
                // Assemble binary virtual channels
                binaryVirtualChannels[virtualChannelsIndex - 1 - deviceProperties.getNumberAnalogChannels()] = device.getChannels()[i];
            }
        }

        // Virtual-channel sources are added only when the device has virtual channels and
        // binaryToInt of the collected bits is positive.
        if (deviceProperties.getNumberVirtualChannels() != 0 && AuxiliaryMethods.binaryToInt(binaryVirtualChannels) > 0) {

            // NIRS: the first four bits and the remaining bits are sent as two separate sources
            if (deviceProperties.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS)) {
                // For fNIRS, at most one source is added for bits 0 to 3 (on the properties port)
                // and one for bits 4 to 6 (on port 11), each carrying binaryToInt of its slice.
                // The flags stop repeats: with bits {0,1,0,1,1,0,0}, bit 1 adds the first source,
                // bit 3 is skipped, and bit 4 adds the second.
                int auxBinIndex = 0;
                boolean channel11Added = false, channel12Added = false;
                for (int bit : binaryVirtualChannels) {
                    ++auxBinIndex;
                    if (auxBinIndex < 5 && bit == 1 && !channel11Added) {
                        sources.add(new Source(deviceProperties.getVirtualChannelsPort(), 16, (byte) (AuxiliaryMethods.binaryToInt(Arrays.copyOfRange(binaryVirtualChannels, 0, 4))), ((BiosignalsDevice) device).getFrequencyDivisor()));
                        channel11Added = true;
                    } else if (auxBinIndex >= 5 && bit == 1 && !channel12Added) {
                        sources.add(new Source(11, 16, (byte) (AuxiliaryMethods.binaryToInt(Arrays.copyOfRange(binaryVirtualChannels, 4, 7))), ((BiosignalsDevice) device).getFrequencyDivisor()));
                        channel12Added = true;
                    }
                }

                // Digital channels
            } else {
                // Any other device sends all virtual-channel bits as a single source on the
                // virtual channels port.
                sources.add(new Source(deviceProperties.getVirtualChannelsPort(), 16, (byte) AuxiliaryMethods.binaryToInt(binaryVirtualChannels), ((BiosignalsDevice) device).getFrequencyDivisor()));
            }
        }
        return sources;
    }

    private int getActiveChannelsTotal(int[] channels) {
        int sum = 0;

        for (int channel : channels) {
            // Channel values are 0 or 1, so the sum is the number of active channels: {1,0,1}
            // gives 2.
            sum += channel;
        }

        return sum;
    }

    /**
     * Gets the indexes of the active analog channels
     *
     * @param channels channel states (1 when active)
     * @return indexes of the active channels
     */
    private int[] getAnalogChannels(int[] channels) {

        List<Integer> activeChannels = new ArrayList<>();

        // select all active analog channels
        for (int index = 0; index < channels.length; ++index) {
            // Collects the indexes of entries equal to 1: {1,0,1,1} gives {0,2,3}.
            if (channels[index] == 1) {
                activeChannels.add(index);
            }
        }
        return AuxiliaryMethods.toArray(activeChannels);
    }

    /**
     * Shows a dialog with the devices that were scanned, to add them to the list of devices
     *
     * @param devices scanned devices
     */
    private void showAvailableDevicesList(HashMap<String, Device> devices) {

        // Labels are built in keySet order, which for the LinkedHashMap is insertion order, so
        // label i matches the index which later resolved through keySet().toArray().
        String[] deviceLabels = new String[devices.size()];
        int i = 0;
        for (String address : devices.keySet()) {
            Device device = devices.get(address);
            // Each label is the device type string followed by the address.
            int deviceTypeId = PLUXDevices.getDeviceType(device.getPluxDevice().name());
            deviceLabels[i] = getString(deviceTypeId) + " - " + address;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog closes only through an item or the cancel button.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.data_logger_fragment_select_device_to_add));
        builder.setItems(deviceLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {

                // The chosen index is resolved back to its address. Picking an entry adds the
                // address to selectedDevices and the Device to the adapter, then refreshes the
                // rows and the menu.
                if (!foundDevices.containsKey(foundDevices.keySet().toArray()[which]))
                    return;

                selectedDevices.add((String) foundDevices.keySet().toArray()[which]);
                deviceListAdapter.addDevice(foundDevices.get(foundDevices.keySet().toArray()[which]));
                deviceListAdapter.notifyDataSetChanged();
                updateMenuOptions();
            }
        });

        builder.setNegativeButton(R.string.data_logger_fragment_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Remove a device from the shown list of "selected devices" and from the selected devices list
     *
     * @param address device address
     */
    private void removeDeviceFromSelectedDevices(String address) {
        // An address that is not selected is ignored, so the menu is refreshed only after a real
        // removal.
        if (!selectedDevices.contains(address))
            return;

        selectedDevices.remove(address);
        updateMenuOptions();
    }

    /**
     * Handle some menu visibility
     */
    private void updateMenuOptions() {
        // While scanning, only stop is shown. Otherwise, add-device is shown while fewer than 7
        // devices are selected, start while at least one is, and internal sensors are enabled
        // while fewer than 7 are selected and the internal-sensors label is not among them. For
        // example, 7 selected addresses hide add-device.
        if (isScanning) {
            ((MainActivity) getActivity()).setShowAddDeviceOption(false);
            ((MainActivity) getActivity()).setShowStartOption(false);
            ((MainActivity) getActivity()).setShowInternalSensorsOption(false);
            ((MainActivity) getActivity()).setShowStopOption(true);
        } else {
            ((MainActivity) getActivity()).setShowAddDeviceOption(selectedDevices.size() < 7);
            ((MainActivity) getActivity()).setShowStartOption(!selectedDevices.isEmpty());
            ((MainActivity) getActivity()).setShowInternalSensorsOption(true);
            ((MainActivity) getActivity()).setEnableInternalSensors(selectedDevices.size() < 7 && !selectedDevices.contains(getString(R.string.menu_internal_sensors)));
            ((MainActivity) getActivity()).setShowStopOption(false);
        }
    }


    /**
     * Add android sensors block to the shown list of "selected devices"
     *
     * @param androidDevice device composed by all the available android sensors.
     */
    public void addInternalSensors(Device androidDevice) {
        // The address is recorded first. addDevice then queries the phone sensors unless the
        // device is stored in preferences, and the rows and menu are refreshed afterwards.
        selectedDevices.add(androidDevice.getAddress());
        deviceListAdapter.addDevice(androidDevice);
        deviceListAdapter.notifyDataSetChanged();
        updateMenuOptions();
    }

    private void showWarningBanner() {
        // checks the number devices found while scanning
        if (foundDevices.size() == foundDevicesCounter || foundDevices.isEmpty()) {
            // if no new devices found, shows the warning footer
            if (!isShowingWarningBanner) {
                footerLinearLayout.addView(deviceNotFoundRemark);
                isShowingWarningBanner = true;
            }
        }
    }

    private void removeWarningBanner() {
        // The view is removed only when the flag says it is attached, and the flag is then cleared
        // so the banner can be added again.
        if (isShowingWarningBanner) {
            footerLinearLayout.removeView(deviceNotFoundRemark);
            isShowingWarningBanner = false;
        }
    }
}
