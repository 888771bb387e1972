/*
 * Declares the operations for a biosignalsplux device: requests to connect and disconnect, and
 * callbacks for when the device properties and sensor properties become available and when an
 * acquisition device's state changes.
 */
package info.telvavo.opensignalsmobile.interfaces;

import info.telvavo.api.DeviceProperties;
import info.telvavo.api.bioplux.utils.DeviceSensorsProperties;
import info.telvavo.api.enums.States;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;

/**
 * Interface offering functions for connecting a biosignalsplux device and for its state changes.
 */
public interface BiosignalspluxConfiguration {
    void connectBiosignalsDevice();

    void disconnectBiosignalsDevice();

    void onBiosignalsDevicePropertiesAvailable(DeviceProperties deviceProperties);

    void onBiosignalsSensorsAvailable(DeviceSensorsProperties deviceSensorsProperties);

    void onDeviceStateChanged(AcquisitionDevice acquisitionDevice, States state);
}
