/*
 * Links device managers to their client. Commands go toward the device (connect, disconnect, start
 * acquisition, pwm, trigger), and events come back tagged with the AcquisitionDevice that produced
 * them. BITalinoManager calls onDeviceConfigChanged after a firmware reply and forwards matching
 * broadcast frames through the Parcelable onDataAvailable.
 */
package info.telvavo.opensignalsmobile.interfaces;

import android.os.Parcelable;

import info.telvavo.api.enums.States;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;

public interface IClientEvaluator {
    void connectDevice(AcquisitionDevice acquisitionDevice);
    void disconnectDevice(AcquisitionDevice acquisitionDevice);

    void onDeviceStateChanged(AcquisitionDevice acquisitionDevice, States state);
    void onBadSourcesDefined(AcquisitionDevice acquisitionDevice);
    void onDigitalChannelsChanged(AcquisitionDevice acquisitionDevice, int[] channels);
    void onDigitalInputChanged(AcquisitionDevice acquisitionDevice, int digitalInput);
    void onDeviceConfigChanged(AcquisitionDevice acquisitionDevice, Device device);
    /**
     * Raw samples with the digital input, as opposed to the whole-frame overload below.
     */
    void onDataAvailable(AcquisitionDevice acquisitionDevice, int[] data, int digitalInput);
    /**
     * BITalinoManager passes whole BITalinoFrame objects here. When mean calculation is on, it
     * passes only every envelopeLength-th frame.
     */
    void onDataAvailable(AcquisitionDevice acquisitionDevice, Parcelable frame);

    void startAcquisition(AcquisitionDevice acquisitionDeviceClient);
    void pwm(AcquisitionDevice acquisitionDevice);
    void trigger(AcquisitionDevice acquisitionDevice);
}
