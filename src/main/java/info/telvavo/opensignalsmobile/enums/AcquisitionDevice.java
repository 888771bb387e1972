/*
 * Declares seven numbered acquisition device values plus a NONE value.
 */
package info.telvavo.opensignalsmobile.enums;

/**
 *
 *  Devices
 */
public enum AcquisitionDevice {
    DEVICE1,
    DEVICE2,
    DEVICE3,
    DEVICE4,
    DEVICE5,
    DEVICE6,
    DEVICE7,
    NONE
}
