package info.telvavo.opensignalsmobile.managers.base;

import android.app.Activity;

import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.managers.AndroidManager;
import info.telvavo.opensignalsmobile.managers.BITalinoManager;
import info.telvavo.opensignalsmobile.managers.BiosignalsManager;
import info.telvavo.opensignalsmobile.managers.config.Device;

public class DeviceManagerFactory {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Creates a device manager of a pluxDevice type
     *
     * @param pluxDevice          device type
     * @param activityContext     calling activity
     * @param acquisitionDevice   acquisition device
     * @param deviceConfiguration configuration for this device
     * @param withVisualisation   if this acquisition should be visualised
     * @param timeStart           start time of this acquisition
     * @param numberOfFrames      number of frames
     * @return desired device manager
     */
    public DeviceManager getDeviceManager(PLUXDevices pluxDevice, Activity activityContext, AcquisitionDevice acquisitionDevice, Device deviceConfiguration,
                                          boolean withVisualisation, long timeStart, int numberOfFrames) {
        // BITALINO and BITALINO2 share BITalinoManager and ANDROID gets AndroidManager. Every
        // other type, including values added to PLUXDevices later, falls through to
        // BiosignalsManager.
        switch (pluxDevice) {
            case BITALINO:
            case BITALINO2:
                // All managers receive the same arguments, so file naming and folder layout follow
                // the shared DeviceManager rules.
                return new BITalinoManager(activityContext, acquisitionDevice, deviceConfiguration, withVisualisation, timeStart, numberOfFrames);
            case ANDROID:
                return new AndroidManager(activityContext, acquisitionDevice, deviceConfiguration, withVisualisation, timeStart, numberOfFrames);
            case BIOSIGNALSPLUX:
            case BIOSIGNALSPLUXPRO:
            case BIOSIGNALSPLUXSOLO:
            case BIOSIGNALSPLUXFNIRS:
            case MUSCLEBAN:
            default:
                return new BiosignalsManager(activityContext, acquisitionDevice, deviceConfiguration, withVisualisation, timeStart, numberOfFrames);
        }
    }
}
