/*
 * Sets up the phone's own sensors as an acquisition device on the shared device-setup screen.
 * setDeviceProperties either restores a saved device and its sensor list from preferences, or
 * connects a device manager to discover the sensors and fill default channel arrays. In both cases
 * the arrays line up by index with availableSensors. createChannelsContainerView draws read-only
 * radio buttons in rows of eight, and updateChannelsContainerView checks them from a flag array.
 * startAcquisition turns the checked flags into selected sensors and asks for location permissions
 * when GPS is among them. It reaches the base class's acquisition only when nothing is missing or
 * every asked permission comes back granted.
 */
package info.telvavo.opensignalsmobile.fragments;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.activities.base.ConfigChannelsActivity;
import info.telvavo.opensignalsmobile.dialogs.SeekBarDialog;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.fragments.base.SetDeviceFragment;
import info.telvavo.opensignalsmobile.managers.AndroidManager;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.base.DeviceManagerFactory;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This {@link Fragment} subclass is used to create a Fragment that contains the
 * respective layout file that is associated with the Android Device.
 */

public class SetAndroidSensorsFragment extends SetDeviceFragment {

    /**
     * Upper limit on checked channels while visualization is enabled; above it,
     * setDeviceProperties clears the visible channel flags.
     */
    public static final int MAX_NUMBER_OF_INTERNAL_SENSORS_FOR_GRAPHS = 6;
    /**
     * Row width shared by createChannelsContainerView and updateChannelsContainerView; the index
     * arithmetic in the update only finds the right button while both use the same value.
     */
    private final int BUTTONS_PER_LINE = 8;
    private final int DEFAULT_SAMPLING_RATE = 100;
    /**
     * Entry i describes channels[i]; setDeviceProperties sets this list and startAcquisition reads
     * it by index.
     */
    private List<SensorType> availableSensors;

    private LinearLayout setDeviceViewPager;
    private LinearLayout internalSensorsRemark;
    /**
     * Keeps the remark from being inserted twice, since a view that already has a parent cannot be
     * added again.
     */
    private boolean isShowingWarningBanner = false;

    /**
     * Marks this fragment's own permission request so onRequestPermissionsResult can pass other
     * codes to the base class.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 123;
    /**
     * Permissions that were not granted when startAcquisition ran, filled by addPermission;
     * onRequestPermissionsResult reads the grant results in this list's order.
     */
    private final List<String> permissionsList = new ArrayList<>();

    private DeviceManager deviceManager;

    public SetAndroidSensorsFragment() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void initFragment(View view) {
        super.initFragment(view);
        nameLinearLayout.setVisibility(View.GONE);
        addressTextView.setText(getString(R.string.set_device_preferences_android));
        setDeviceViewPager = view.findViewById(R.id.set_device_layout);
        // Inflated without a parent so onClick can insert it into the layout later.
        internalSensorsRemark = (LinearLayout) inflater.inflate(R.layout.internal_sensors_freq_remark, null);
    }

    @Override
    protected boolean setDeviceProperties() {
        //set device properties according to saved on preferences if any
        if (SharedPreferencesManager.getInstance().deviceAlreadyInPreferences(viewModel.getSelectedDevice().getAddress())) {
            //recover android device and its available sensors from preferences
            viewModel.setSelectedDevice(SharedPreferencesManager.getInstance()
                    .getDeviceFromPreferences(viewModel.getSelectedDevice().getAddress()));
            // From here on, availableSensors matches the restored channel arrays index by index.
            availableSensors = ((AndroidDevice) viewModel.getSelectedDevice()).getAvailableSensors();

            if (viewModel.isVisualizationEnabled()) {
                //if there are more than 6 channels selected, deselect all (in order graphic displays can show all signals)
                if (getNumberOfChannels(viewModel.getSelectedDevice().getChannels()) > MAX_NUMBER_OF_INTERNAL_SENSORS_FOR_GRAPHS) {
                    // A new int[n] holds only zeros, so this clears every visible flag while
                    // keeping the array's length; the channel selection itself is left as it was.
                    int numberOfAvailableChannels = viewModel.getSelectedDevice().getVisibleChannels().length;
                    viewModel.getSelectedDevice().setVisibleChannels(new int[numberOfAvailableChannels]);
                }
            }
        }
        else {
            // discover available sensors
            if (deviceManager == null)
                deviceManager = new DeviceManagerFactory().getDeviceManager(viewModel.getSelectedDevice().getPluxDevice(),
                        getActivity(), AcquisitionDevice.DEVICE1,
                        viewModel.getSelectedDevice(), true, -1L,
                        viewModel.getSelectedDevice().getVisualizationRate());
            // The manager is created once and reused on later calls, and it is connected before
            // its sensor list is read.
            deviceManager.connectDevice();
            availableSensors = ((AndroidManager) deviceManager).getAvailableSensors();//discover available sensors

            ((AndroidDevice) viewModel.getSelectedDevice()).setAvailableSensors(availableSensors);
            //obtain gps availability
            boolean gpsIsAvailable = availableSensors.contains(SensorType.GPS);

            //set default sensor values
            viewModel.getSelectedDevice().setChannels(new int[availableSensors.size()]);
            // A newly discovered device starts at DEFAULT_SAMPLING_RATE (100).
            viewModel.getSelectedDevice().setSamplingRate(DEFAULT_SAMPLING_RATE);
            //there is one visible channel for each available sensor apart from GPS
            viewModel.getSelectedDevice().setVisibleChannels(new int[gpsIsAvailable ? availableSensors.size() - 1 : availableSensors.size()]);
            // The fully qualified name is needed because the imported SensorType is a different
            // type; every slot is marked ANDROID, one per available sensor.
            info.telvavo.opensignalsmobile.enums.SensorType[] sensorTypes =
                    new info.telvavo.opensignalsmobile.enums.SensorType[availableSensors.size()];
            Arrays.fill(sensorTypes, info.telvavo.opensignalsmobile.enums.SensorType.ANDROID);
            viewModel.getSelectedDevice().setSensors(sensorTypes);
        }
        return true;
    }

    /**
     * Counts only entries equal to 1 and ignores any other value; {1,0,1,1} gives 3, and an empty
     * array gives 0.
     */
    public static int getNumberOfChannels(int[] channels) {
        int count = 0;
        for (int i: channels) {
            if (i == 1)
                count++;
        }
        return count;
    }

    @Override
    protected void createChannelsContainerView(LinearLayout container, ConfigChannelsActivity.ChannelsOption option) {
        int numberOfButtons;
        // CHANNELS draws one button per channel flag; any other option draws one button per
        // visible-channel flag.
        if (option.equals(ConfigChannelsActivity.ChannelsOption.CHANNELS))
            numberOfButtons = viewModel.getSelectedDevice().getChannels().length;
        else
            numberOfButtons = viewModel.getSelectedDevice().getVisibleChannels().length;
        LinearLayout linesLayout;
        int buttonCounter = 0;

        container.setOrientation(LinearLayout.VERTICAL);
        linesLayout = (LinearLayout) inflater.inflate(R.layout.buttons_container,null,false);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width;
        // Portrait width and landscape height are taken as the base, so the same edge sizes the
        // buttons in either orientation.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            width = displayMetrics.widthPixels;
        else
            width = displayMetrics.heightPixels;
        // Each button gets 12% of that edge after 80 dp are removed; for example, 1080 px at
        // density 2.75 gives (1080 - 220) * 12 / 100 = 103 px.
        final int BUTTONS_WIDTH = (int) ((width - 80 * displayMetrics.density) * 12 / 100);
        for(int i = 0; i < numberOfButtons; i++){
            // A new row starts whenever the counter is back at 0; it gets weight 1 and a 15 px top
            // margin.
            if(buttonCounter == 0){
                linesLayout = (LinearLayout) inflater.inflate(R.layout.buttons_container, null, false);
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,1);
                linearParams.setMargins(0,15,0,0);
                linesLayout.setLayoutParams(linearParams);
                container.addView(linesLayout);
            }
            LinearLayout buttonContainer = (LinearLayout) inflater.inflate(R.layout.channel_radio_button_element,null, false);
            // The buttons only show state and cannot be clicked or toggled here.
            buttonContainer.setEnabled(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BUTTONS_WIDTH,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            buttonContainer.setLayoutParams(params);
            RadioButton button = (RadioButton) ((LinearLayout) buttonContainer.getChildAt(0)).getChildAt(0);
            button.setClickable(false);
            button.setEnabled(false);
            // The tag records the button's position in the flag array.
            button.setTag(i);
            button.setButtonDrawable(R.drawable.open_signals_radio_button);
            linesLayout.addView(buttonContainer);
            buttonCounter++;
            // Wrapping at BUTTONS_PER_LINE makes the ninth button open the second row.
            if(buttonCounter == BUTTONS_PER_LINE){
                buttonCounter = 0;
            }
        }
    }

    @Override
    protected void updateChannelsContainerView(LinearLayout container, int[] channels) {
        int lineIndex;
        int buttonIndex;
        RadioButton button;
        for(int i = 0; i < channels.length; i++){
            lineIndex = (int) Math.ceil(i/BUTTONS_PER_LINE);
            buttonIndex = i - lineIndex * BUTTONS_PER_LINE;
            // The null checks skip flags that have no button, for example when the array is longer
            // than the one used to draw the buttons.
            if(container.getChildAt(lineIndex) != null){
                if(((LinearLayout) container.getChildAt(lineIndex)).getChildAt(buttonIndex) != null){
                    // Walks row, button container, its first child layout, then the radio button,
                    // the same nesting createChannelsContainerView builds.
                    button = (RadioButton) ((LinearLayout)((LinearLayout) ((LinearLayout)
                            container.getChildAt(lineIndex)).getChildAt(buttonIndex)).getChildAt(0)).getChildAt(0);
                    button.setChecked(channels[i] == 1);
                }
            }
        }
    }

    @Override
    public void startAcquisition() {
        //set selected sensors
        List<SensorType> selectedSensors = new ArrayList<>();
        // A checked flag at index i selects availableSensors.get(i), so the two lists must stay
        // aligned.
        for (int i = 0; i < availableSensors.size(); i++) {
            if (viewModel.getSelectedDevice().getChannels()[i] == 1) {
                selectedSensors.add(availableSensors.get(i));
            }
        }
        ((AndroidDevice) viewModel.getSelectedDevice()).setSelectedSensors(selectedSensors);
        List<String> permissions = new ArrayList<>();
        // Only what this start still lacks is asked for, not what an earlier start was refused.
        permissionsList.clear();
        // Only a selected GPS sensor triggers location permission checks; FOREGROUND_SERVICE is
        // checked from Android P on.
        if (selectedSensors.contains(SensorType.GPS)) {
            if (addPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION))
                permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if (addPermission(android.Manifest.permission.ACCESS_FINE_LOCATION))
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                if (addPermission(android.Manifest.permission.FOREGROUND_SERVICE))
                    permissions.add(android.Manifest.permission.FOREGROUND_SERVICE);
        }

        // With nothing selected, no permission is requested and acquisition does not start.
        if (selectedSensors.isEmpty()) {
            // If there are no selected sensors, we display a Toast message informing this fact.
            Toast.makeText(getActivity(), getResources().getString(R.string.set_device_preferences_at_least_one_channel),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Missing permissions are requested first; when none are missing, acquisition starts at
        // once.
        checkPermissions();
    }

    private void checkPermissions() {
        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } else
            super.startAcquisition();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            int counter = 0;
            // Each permission gets the result at the same index in grantResults.
            for (String permission : permissionsList) {
                Logger.d(TAG, permission);
                // grantResults is read in the order of permissionsList, the array that was passed
                // to requestPermissions; a dismissed request brings no results, which counts as
                // denied.
                perms.put(permission, counter < grantResults.length ? grantResults[counter] : PackageManager.PERMISSION_DENIED);
                counter++;
            }

            // Check whether every requested permission was granted
            boolean allGranted = true;
            // Stops at the first permission that was not granted; because HashMap order is
            // unspecified, the denial logged is one of the refused permissions, not necessarily
            // the first one asked for.
            for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                if (entry.getValue() != PackageManager.PERMISSION_GRANTED) {
                    Logger.d(TAG, "permission " + entry.getKey() + " denied");
                    allGranted = false;
                    break;
                }
            }

            // A single refusal leaves acquisition unstarted until the user starts it again.
            if (allGranted) {
                Logger.d(TAG, "All Permissions Granted");
                super.startAcquisition();
            } else {
                // display a toast informing that a permission was denied
                Toast.makeText(requireActivity(), "Some permission was denied", Toast.LENGTH_SHORT).show();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Lists the permission when it is not yet granted and returns whether a rationale should be
     * shown; a granted permission is not listed and returns false.
     */
    private boolean addPermission(String permission) {
        if (requireActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            return shouldShowRequestPermissionRationale(permission);
        } else
            return false;
    }

    @Override
    public void onClick(View view) {
        // Only a click on the sampling-rate control inserts the remark, at child index 2, and only
        // the first time; the base class then handles the click as usual.
        if (view.getTag() == SeekBarDialog.SeekBarOption.SAMPLING_RATE && !isShowingWarningBanner) {
            setDeviceViewPager.addView(internalSensorsRemark, 2);
            isShowingWarningBanner = true;
        }
        super.onClick(view);
    }
}
