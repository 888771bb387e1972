/*
 * Stores the app's device cache and data logger selection as Gson JSON strings in a private
 * preferences file, along with two boolean flags. Folder name, file prefix and the save toggle are
 * read from the default preferences instead. Device lists are decoded again on every read, changed
 * in memory and written back whole, so each save replaces the full stored list. Decoding registers
 * AbstractDeviceAdapter for Device, while encoding uses a plain Gson.
 */
package info.telvavo.opensignalsmobile.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.OpenSignalsMobileApp;
import info.telvavo.opensignalsmobile.R;
import info.telvavo.opensignalsmobile.enums.DeviceProperties;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.gson.AbstractDeviceAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPreferencesManager {

    private final String TAG = this.getClass().getSimpleName();

    private final static String CACHED_DEVICES = "CACHED_DEVICES";
    private final static String DATA_LOGGER_DEVICES = "data_logger_devices";
    private final static String SAVE_DATA = "save_data";
    private final static String FOLDER_NAME = "folder_name";
    private final static String FILE_PREFIX = "file_prefix";

    private final static String SHOW_SAVE_LOCATION = "show_save_location";
    private final static String START_ON_BOARDING = "start_on_boarding";

    /**
     * A BIOSIGNALSPLUX cache entry with exactly this many sensor entries is treated as unsupported
     * and removed by deviceAlreadyInPreferences.
     */
    private final int UNSUPPORTED_BIOSIGNALS_LENGTH = 10;

    /**
     * Static, and assigned by the private constructor when the singleton below is created.
     */
    private static SharedPreferences sharedPreferences;

    private static String PREFERENCES_DEFAULT_NAME = "OpenSignalsPreferences";
    /**
     * Must stay below the preferences name: static fields initialise in textual order, and that
     * name is not a compile-time constant. The app context must also exist the first time this
     * class is used.
     */
    private static SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager();

    private SharedPreferencesManager(){
        sharedPreferences = OpenSignalsMobileApp.getContext().getSharedPreferences(PREFERENCES_DEFAULT_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesManager getInstance(){ return sharedPreferencesManager; }

    public void saveDevicesToPreferences(List<Device> devices){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String devicesGson = gson.toJson(devices);
        // apply writes to disk in the background, but later reads in this process already see the
        // new value.
        editor.putString(CACHED_DEVICES, devicesGson);
        editor.apply();
    }

    /**
     * A missing key yields an empty list. Each call decodes new objects, so changes to the
     * returned devices persist only through a save call.
     */
    public List<Device> getDevicesFromPreferences(){
        List<Device> cachedDevices;
        String devicesGson = sharedPreferences.getString(CACHED_DEVICES, "");
        if(devicesGson.isEmpty()){
            cachedDevices = new ArrayList<>();
        } else {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Device.class, new AbstractDeviceAdapter());
            Gson gson = builder.create();
            Type listType = new TypeToken<ArrayList<Device>>(){}.getType();
            cachedDevices = gson.fromJson(devicesGson, listType);
        }
        return cachedDevices;
    }

    /**
     * Matches on address: an existing entry is replaced in place, keeping its position, and an
     * unknown address is appended to the end.
     */
    public void saveDeviceToPreferences(Device device){
        List<Device> cachedDevices = getDevicesFromPreferences();
        if(!cachedDevices.isEmpty()){
            int index = 0, position = -1;
            for (Device cachedDevice : cachedDevices){
                if(device.getAddress().equals(cachedDevice.getAddress())){
                    position = index;
                    break;
                }
                index++;
            }
            if(position == -1){
                cachedDevices.add(device);
            } else {
                cachedDevices.set(position, device);
            }
        } else {
            cachedDevices = new ArrayList<>();
            cachedDevices.add(device);
        }

        getInstance().saveDevicesToPreferences(cachedDevices);
    }

    public boolean deviceAlreadyInPreferences(String address){
        List<Device> cachedDevices = getDevicesFromPreferences();
        for(Device device : cachedDevices){
            if(device.getAddress().equals(address)){
                // For an unsupported entry, the method removes it from a fresh copy with remove,
                // saves that copy and returns false, so callers treat the address as unknown.
                if(device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) && device.getSensors() != null && device.getSensors().length == UNSUPPORTED_BIOSIGNALS_LENGTH){
                    List<Device> devices = new ArrayList<>(getDevicesFromPreferences());
                    devices.remove(device);
                    saveDevicesToPreferences(devices);
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public Device getDeviceFromPreferences(String address){
        List<Device> cachedDevices = getDevicesFromPreferences();
        for(Device device : cachedDevices) {
            if (device.getAddress().equals(address)) {
                // Missing sensors are filled from the board type's defaults for any type except
                // ANDROID; the filled value is returned but not saved.
                if (device.getSensors() == null && device.getPluxDevice() != PLUXDevices.ANDROID) {
                    device.setSensors(DeviceProperties.getByPLUXDevice(device.getPluxDevice()).getSensorChannels());
                }
                return device;
            }
        }
        return null;
    }

    public void saveDataLoggerDeviceToPreferences(List<String> devices){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String devicesGson = gson.toJson(devices);
        editor.putString(DATA_LOGGER_DEVICES, devicesGson);
        editor.apply();
    }

    public List<String> getSelectedDevicesFromPreferences(){
        List<String> selectedDevices;
        // Holds only device addresses, not whole devices.
        String devicesGson = sharedPreferences.getString(DATA_LOGGER_DEVICES, "");
        if(devicesGson.isEmpty()){
            selectedDevices = new ArrayList<>();
        } else {
            final GsonBuilder builder = new GsonBuilder();
            final Gson gson = builder.create();
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            selectedDevices = gson.fromJson(devicesGson, listType);
        }
        return selectedDevices;
    }

    public List<Device> getDataLoggerDevicesFromPreferences(){
        List<Device> savedDevices;
        String selectedDevicesGson = sharedPreferences.getString(DATA_LOGGER_DEVICES, "");
        if(selectedDevicesGson.isEmpty()){
            savedDevices = new ArrayList<>();
        } else {
            final GsonBuilder builder = new GsonBuilder();
            final Gson gson = builder.create();
            Type listType = new TypeToken<ArrayList<String>>(){}.getType();
            List<String> selectedDevices = gson.fromJson(selectedDevicesGson, listType);
            savedDevices = new ArrayList<>();
            // Each address is resolved against the device cache, so addresses no longer cached or
            // purged as unsupported are skipped. The result can therefore be shorter than the
            // selection.
            for(String deviceAddress : selectedDevices){
                if(deviceAlreadyInPreferences(deviceAddress)) {
                    savedDevices.add(getDeviceFromPreferences(deviceAddress));
                }
            }
        }
        return savedDevices;
    }

    public boolean isSaveFileEnabled(){
        // Saving defaults to on when the user never set it.
        return PreferenceManager.getDefaultSharedPreferences(OpenSignalsMobileApp.getContext()).getBoolean(SAVE_DATA, true);
    }

    public String getFolderName(){
        return PreferenceManager.getDefaultSharedPreferences(OpenSignalsMobileApp.getContext()).getString(FOLDER_NAME,
                OpenSignalsMobileApp.getContext().getString(R.string.preferences_data_folder_name_default));
    }

    public String getFilePrefix(){
        return PreferenceManager.getDefaultSharedPreferences(OpenSignalsMobileApp.getContext()).getString(FILE_PREFIX,
                OpenSignalsMobileApp.getContext().getString(R.string.preferences_data_file_prefix_default));
    }

    public void updateCommunicationType(Device newDevice){
        // Only for MUSCLEBAN: a cached communication other than BTH or BLE is switched to BTH and
        // saved. The device must already be cached, because a missing one comes back as null.
        if(newDevice.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)){
            Device cachedDevice = getDeviceFromPreferences(newDevice.getAddress());
            if(!cachedDevice.getCommunication().equals(TypeOfCommunication.BTH) && !cachedDevice.getCommunication().equals(TypeOfCommunication.BLE)){
                cachedDevice.setCommunication(TypeOfCommunication.BTH);
                saveDeviceToPreferences(cachedDevice);
            }
        }
    }

    public void setShowSaveLocation(boolean showSaveLocation){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_SAVE_LOCATION, showSaveLocation);
        editor.apply();
    }

    public boolean isShowSaveLocationEnabled(){
        // Defaults to true until explicitly turned off.
        return sharedPreferences.getBoolean(SHOW_SAVE_LOCATION, true);
    }

    public void setStartOnBoarding(boolean startOnBoarding){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(START_ON_BOARDING, startOnBoarding);
        editor.apply();
    }

    public boolean getStartOnBoarding(){
        // Defaults to true, so onboarding is on until it is stored as false.
        return sharedPreferences.getBoolean(START_ON_BOARDING, true);
    }
}
