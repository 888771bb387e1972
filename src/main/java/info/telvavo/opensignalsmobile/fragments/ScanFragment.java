/*
 * Runs a Bluetooth device scan screen. On each resume it starts discovery, unless the user earlier
 * declined to turn Bluetooth on. It receives scanned devices through a broadcast, maps each name
 * to a PLUX device model and lists them with duplicates merged by address. A Handler-posted
 * timeout ends each scan and shows a "not found" banner when the list did not grow since the last
 * recorded count. Tapping a row cancels any running scan, stores the device in the shared view
 * model and opens the set-device fragment.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.telvavo.api.DeviceScan;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.MainActivity;
import info.telvavo.opensignalsmobile.dialogs.LocationServicesDialog;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.fragments.base.FragmentBase;
import info.telvavo.opensignalsmobile.fragments.base.FragmentFactory;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.BitalinoDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.DeviceImageFactory;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScanFragment extends FragmentBase implements AdapterView.OnItemClickListener {

    private DeviceListAdapter deviceListAdapter;
    private ListView deviceListView;
    private BluetoothAdapter bluetoothAdapter;
    private DeviceScan bthDeviceScan;

    /**
     * Delay in milliseconds for the scan timeout posted in scanDevices(), so each scan lasts ten
     * seconds unless stopped earlier.
     */
    private final int SCAN_PERIOD = 10000;
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult ignores results carrying any
     * other code.
     */
    private final int REQUEST_ENABLE_BT = 1;

    /**
     * Holds the one pending scan timeout; every stop path clears all its callbacks so a stale
     * timeout cannot fire later.
     */
    private Handler scanHandler;
    private boolean isScanning = false;
    /**
     * Set once the user cancels the enable-Bluetooth prompt; while true, onResume does not start a
     * scan.
     */
    private boolean btRequestCanceled = false;

    private boolean isScanDevicesUpdateReceiverRegistered = false;

    LinearLayout deviceNotFoundRemark;
    /**
     * Device count recorded when a scan last ended; a later scan ending with the same count means
     * nothing new was found. onPause resets it to 0 together with the list.
     */
    int listCounter = 0;

    /**
     * Mirrors the banner's visibility so show and remove only touch the view when the state
     * actually changes.
     */
    boolean isShowingWarningBanner = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_scan, container, false);
        initFragment(view);
        return view;
    }

    @Override
    public void initFragment(View view) {
        super.initFragment(view);

        scanHandler = new Handler();

        bthDeviceScan = new DeviceScan(getContext());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        deviceListView = view.findViewById(R.id.list_view);

        deviceListAdapter = new DeviceListAdapter();
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemClickListener(this);

        deviceNotFoundRemark = view.findViewById(R.id.warning_banner_scan);
        // Hidden until a scan times out without finding new devices.
        deviceNotFoundRemark.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume; the action string must match the one checked in onReceive or
        // no results reach the list.
        getActivity().registerReceiver(scanDevicesUpdateReceiver, new IntentFilter("info.telvavo.api.ACTION_MESSAGE_SCAN"));
        isScanDevicesUpdateReceiverRegistered = true;

        if (!btRequestCanceled) {
            scanDevices(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The stopped scan's timeout goes with it; onResume starts a new scan with its own.
        scanHandler.removeCallbacksAndMessages(null);
        scanDevices(false);
        // The list is emptied so the next resume rebuilds it from fresh broadcasts. With
        // listCounter reset to 0, the next scan shows the banner if it finds nothing.
        deviceListAdapter.clear();
        deviceListAdapter.notifyDataSetChanged();
        listCounter = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
        if (bthDeviceScan != null) {
            // Releases the receiver held by DeviceScan.
            bthDeviceScan.closeScanReceiver();
        }
        if (isScanDevicesUpdateReceiverRegistered) {
            getActivity().unregisterReceiver(scanDevicesUpdateReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Cancel marks the request declined and explains why in a dialog; any other result
            // starts the scan.
            if (resultCode == Activity.RESULT_CANCELED) {
                btRequestCanceled = true;
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.alert_title)
                        .setMessage(R.string.alert_text)
                        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                scanDevices(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts or stops a scan. If Bluetooth is off and a start is asked for, it only prompts to
     * enable it, and the outcome comes back through onActivityResult. Otherwise it hides the
     * banner and then either checks location before scanning or stops discovery. Stopping here
     * does not cancel the pending timeout; onPause clears the handler before calling this.
     */
    public void scanDevices(boolean start) {
        if (!bluetoothAdapter.isEnabled() && start) {
            Logger.d(TAG, "checking for bluetooth");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            removeWarningBanner();
            if (start) {
                // Location services are only checked on Android 10 and above.
                boolean gpsEnabled = true;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // If no LocationManager is available, gpsEnabled stays true and the scan
                    // proceeds.
                    LocationManager locationManager = (LocationManager) getContext().getSystemService( Context.LOCATION_SERVICE );
                    if (locationManager != null) {
                        gpsEnabled = locationManager.isLocationEnabled();
                    }
                }
                // With location off, only the dialog is shown; no scan starts and isScanning is
                // unchanged.
                if (!gpsEnabled) {
                    LocationServicesDialog.showTurnOnLocationDialog(requireActivity());
                } else {
                    ((MainActivity) getActivity()).enableScan(true);
                    scanDevices();
                }
            } else {
                ((MainActivity) getActivity()).enableScan(false);
                isScanning = false;
                bthDeviceScan.stopScan();
            }
        }

    }

    /**
     * Posts the timeout before starting discovery. When it fires ten seconds later, it clears the
     * scan state, stops discovery and may show the banner. It calls showWarningBanner before
     * updating listCounter, so the comparison uses the count from the previous scan.
     */
    private void scanDevices() {
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isScanning = false;
                ((MainActivity) getActivity()).enableScan(isScanning);
                bthDeviceScan.stopScan();
                showWarningBanner();
                listCounter = deviceListAdapter.getCount();
            }
        }, SCAN_PERIOD);

        isScanning = true;
        bthDeviceScan.doDiscovery();
    }

    private void showWarningBanner() {
        // Example: listCounter is 3 and the scan ends with 3 devices listed, so the banner
        // appears; with 4 listed it stays hidden.
        if (deviceListAdapter.getCount() == listCounter && !isShowingWarningBanner) {
            deviceNotFoundRemark.setVisibility(View.VISIBLE);
            isShowingWarningBanner = true;
        }
    }

    private void removeWarningBanner() {
        if (isShowingWarningBanner) {
            deviceNotFoundRemark.setVisibility(View.GONE);
            isShowingWarningBanner = false;
        }
    }

    /**
     * Ends a scan early without the timeout's banner check. The current count becomes the
     * baseline, so a later scan shows the banner only if it adds nothing.
     */
    public void stopBthScan() {
        listCounter = deviceListAdapter.getCount();
        scanHandler.removeCallbacksAndMessages(null);
        isScanning = false;
        ((MainActivity) getActivity()).enableScan(isScanning);
        bthDeviceScan.stopScan();
    }

    /**
     * If the Bluetooth Device is an Hybrid sensor and it has the right structure - biosignalsplux_XY_AB:CD
     *
     * @return boolean isBiosignalsplux
     */
    private boolean isBiosignalspluxHybrid8(String name) {
        boolean isBiosignalsplux;
        // The match is case-sensitive; names containing the text still need the hex suffix that
        // validateName checks.
        if (name.contains("biosignalsplux")) {
            isBiosignalsplux = validateName(name);
        } else {
            return false;
        }
        return isBiosignalsplux;
    }

    /**
     * Validates the bluetooth name of the device.
     *
     * @param bluetoothName Bluetooth Name of the device.
     * @return boolean isNameValid
     */
    private boolean validateName(String bluetoothName) {
        // Requires the name to end in two hex digits, a colon and two more hex digits. For example
        // "biosignalsplux_01_0A:1F" matches, while "..._0G:1F" and "..._0A1F" do not.
        String pattern = ".*[a-fA-F0-9][a-fA-F0-9]:[a-fA-F0-9][a-fA-F0-9]$";

        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(bluetoothName);
        return m.find();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked position is used directly as an index into the adapter's list.
        final Device device = deviceListAdapter.getDevice(position);
        if (device == null)
            return;

        // Stops an active scan without the banner check and without updating listCounter.
        if (isScanning) {
            scanHandler.removeCallbacksAndMessages(null);
            bthDeviceScan.stopScan();
            ((MainActivity) getActivity()).enableScan(false);
            isScanning = false;
        }

        // The selection is stored in the view model before the fragment switch so the next screen
        // can read it.
        viewModel.setSelectedDevice(device);
        ((MainActivity) getActivity()).resumeFragment(FragmentFactory.SET_DEVICE_FRAGMENT, device);
    }

    /**
     * Backs the list view with devices unique by address, in the order first received.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<Device> devices;
        private LayoutInflater inflater;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = ScanFragment.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are simply positions.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is given; otherwise it reuses the
            // ViewHolder stored in the view's tag.
            if (view == null) {
                view = inflater.inflate(R.layout.device_list_view_element, null);
                holder = new ViewHolder();
                holder.deviceImageView = view.findViewById(R.id.device_image_view);
                holder.addressTextView = view.findViewById(R.id.address_text_view);
                holder.nameTextView = view.findViewById(R.id.name_text_view);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();


            Device device = devices.get(i);
            // The icon is chosen from the device's PLUX type.
            holder.deviceImageView.setImageDrawable(getResources().getDrawable(DeviceImageFactory.getDeviceImageResId(device.getPluxDevice())));
            holder.addressTextView.setText(device.getAddress());
            holder.nameTextView.setText(device.getName());
            return view;
        }

        /**
         * Searches linearly for a device with the same address, leaving index at the match. A new
         * device is appended, with MUSCLEBAN forced to BTH, and the list refreshes. A repeat only
         * lets updateCommunication adjust the stored entry. Both paths re-enable the list view
         * that the receiver disabled.
         */
        public void addDevice(Device device) {
            boolean upToDate = false;
            int index = -1;
            for (Device auxDevice : devices) {
                index++;
                if (auxDevice.getAddress().equals(device.getAddress())) {
                    upToDate = true;
                    deviceListView.setEnabled(true);
                    break;
                }
            }
            if (!upToDate) {
                if (device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
                    device.setCommunication(TypeOfCommunication.BTH);
                }
                devices.add(device);
                deviceListAdapter.notifyDataSetChanged();
            } else {
                updateCommunication(index, device);
            }
        }

        private void updateCommunication(int index, Device device) {
            // Only MUSCLEBAN repeats change the stored entry. No refresh follows, since getView
            // does not display the communication type.
            if (!device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) return;
            Device toUpdate = devices.get(index);
            toUpdate.setCommunication(TypeOfCommunication.BTH);
        }

        public Device getDevice(int position) {
            return devices.get(position);
        }

        public void clear() {
            devices.clear();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            deviceListView.setEnabled(true);
        }
    }

    static class ViewHolder {
        TextView addressTextView;
        TextView nameTextView;
        ImageView deviceImageView;
    }


    private final BroadcastReceiver scanDevicesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bDevice;
            if (intent.getAction().equals("info.telvavo.api.ACTION_MESSAGE_SCAN")) {

                bDevice = intent.getParcelableExtra("info.telvavo.api.EXTRA_DEVICE_SCAN");
                if (bDevice != null) {
                    // Devices without a name are skipped, since the name drives type detection.
                    if (bDevice.getName() != null) {
                        Logger.d(TAG, bDevice.getName() + " - " + bDevice.getAddress() + " - Bluetooth device type: " + bDevice.getType());

                        // DUAL-mode devices are handled as classic Bluetooth.
                        TypeOfCommunication communication = TypeOfCommunication.getById(bDevice.getType());

                        if (communication.equals(TypeOfCommunication.DUAL)) {
                            communication = TypeOfCommunication.BTH;
                        }

                        Device device = null;
                        PLUXDevices pluxDevice;

                        try {
                            // Tries to find which device is based on the standard of the device name, if isn't found through PLUX device name parsing.
                            if (bDevice.getName().startsWith("BIT")) {
                                // startsWith is case-sensitive, so "BIT…" and "bit…" names map to
                                // different models.
                                pluxDevice = PLUXDevices.BITALINO2;
                            } else if (bDevice.getName().startsWith("bit")) {
                                pluxDevice = PLUXDevices.BITALINO;
                            } else if (bDevice.getName().startsWith("fNIRS")) {
                                pluxDevice = PLUXDevices.BIOSIGNALSPLUXFNIRS;
                            } else if (isBiosignalspluxHybrid8(bDevice.getName())) {
                                pluxDevice = PLUXDevices.BIOSIGNALSPLUXPRO;
                            } else {
                                // Names that none of the rules above match fall back to
                                // PLUXDevices.getByName.
                                pluxDevice = PLUXDevices.getByName(bDevice.getName());
                            }

                            if (pluxDevice.equals(PLUXDevices.BITALINO) || pluxDevice.equals(PLUXDevices.BITALINO2)) {
                                // The address is passed for both of the first two string
                                // arguments; a saved name may replace it below.
                                device = new BitalinoDevice(pluxDevice, bDevice.getAddress(), bDevice.getAddress(), communication);
                            } else {
                                device = new BiosignalsDevice(pluxDevice, bDevice.getAddress(), bDevice.getAddress(), communication);
                            }
                            // If none of the available sensors are matched.
                        } catch (IllegalArgumentException ex) {
                            // It isn't possible to create a Device associated to the bluetooth device.
                        }

                        // Its a hub and needs to be skipped
                        if (device != null && !bDevice.getName().toUpperCase().equals(PLUXDevices.BIOPLUX.name())) {
                            // if the device is in the preferences we override with the user defined values
                            if (SharedPreferencesManager.getInstance().deviceAlreadyInPreferences(bDevice.getAddress())) {
                                // A device saved in preferences keeps its user-given name, and the
                                // stored communication type is updated from the freshly built
                                // device.
                                Device d = SharedPreferencesManager.getInstance().getDeviceFromPreferences(bDevice.getAddress());
                                device.setName(d.getName());
                                SharedPreferencesManager.getInstance().updateCommunicationType(device);
                            }
                            // The list is disabled during the add; addDevice re-enables it on both
                            // the new and the repeat path.
                            deviceListView.setEnabled(false);
                            deviceListAdapter.addDevice(device);
                        }
                    }

                }
            }
        }
    };
}
