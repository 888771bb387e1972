/*
 * Maps device types to display-name string resources and resolves a type either from a free-form
 * device name or from an exact constant name.
 */
package info.telvavo.opensignalsmobile.enums;

import info.telvavo.opensignalsmobile.R;

/**
 * Enumerate which includes the PLUX supported devices.
 */
public enum PLUXDevices {
    BIOPLUX(R.string.device_bioplux),
    BIOSIGNALSPLUX(R.string.device_biosignalsplux),
    BITALINO(R.string.device_bitalino),
    /**
     * Shares the BITALINO name resource, so both variants display the same label.
     */
    BITALINO2(R.string.device_bitalino),
    MUSCLEBAN(R.string.device_muscleban),
    GESTUREPLUX(R.string.device_gestureplux),
    BIOSIGNALSPLUXSOLO(R.string.device_biosignalspluxsolo),
    BIOSIGNALSPLUXFNIRS(R.string.device_biosignalspluxfnirs),
    BIOSIGNALSPLUXPRO(R.string.device_biosignalspluxpro),
    ANDROID(R.string.unknown),
    UNKNOWN(R.string.unknown);

    final int deviceTypeStringResource;

    PLUXDevices(int deviceTypeStringResource) {
        this.deviceTypeStringResource = deviceTypeStringResource;
    }

    public static PLUXDevices getByName(String deviceName) {
        for (PLUXDevices dev : PLUXDevices.values()) {
            // Case-insensitive substring test in declaration order, so the first contained name
            // wins: "biosignalsplux solo" matches BIOSIGNALSPLUX before BIOSIGNALSPLUXSOLO.
            if (deviceName.toLowerCase().contains(dev.name().toLowerCase()))
                return dev;
            if (deviceName.toLowerCase().contains("OpenBANPlux".toLowerCase()))
                return BIOSIGNALSPLUXSOLO;
        }
        // Reached only when no constant name and no OpenBANPlux marker occurs in the device name.
        throw new IllegalArgumentException("Unable to find the device: " + deviceName);
    }

    /**
     * Needs the exact constant name and falls back to the unknown string instead of throwing.
     */
    public static int getDeviceType(String deviceName) {
        for (PLUXDevices dev : PLUXDevices.values()) {
            if (dev.name().equals(deviceName)) return dev.deviceTypeStringResource;
        }
        return R.string.unknown;
    }
}
