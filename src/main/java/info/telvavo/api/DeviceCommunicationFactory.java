/*
 * Chooses a DeviceCommunication implementation for a Bluetooth device: the device name decides
 * between the BITalino and bioplux factories, and the device's reported Bluetooth type, unless the
 * caller supplies one, decides the communication type passed on. All four overloads share
 * getDeviceType, so a null device or name, or an unrecognised name, ends in PLUXException before
 * any factory is created.
 */
package info.telvavo.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import info.telvavo.api.bioplux.BiopluxCommunicationFactory;
import info.telvavo.api.bioplux.OnBiopluxError;
import info.telvavo.api.bitalino.BITalinoCommunicationFactory;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.PLUXDevices;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.api.interfaces.OnDataAvailable;

public class DeviceCommunicationFactory {

    /**
     * In this overload the bioplux factory gets a null data callback; only BITalino devices
     * receive onDataAvailable.
     */
    public static DeviceCommunication getDeviceCommunication(BluetoothDevice bluetoothDevice, Context context, OnDataAvailable onDataAvailable) throws PLUXException {
        PLUXDevices deviceType = getDeviceType(bluetoothDevice);
        // The numeric type from BluetoothDevice.getType is mapped through
        // TypeOfCommunication.getById.
        TypeOfCommunication typeOfCommunication = TypeOfCommunication.getById(bluetoothDevice.getType());

        // Both BITalino variants go to the same factory, which receives no error callback.
        if (deviceType.equals(PLUXDevices.BITALINO) || deviceType.equals(PLUXDevices.BITALINO2))
            return new BITalinoCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable);
        else
            return new BiopluxCommunicationFactory().getCommunication(typeOfCommunication, context, null);
    }

    /**
     * Same routing as above, but the bioplux factory also receives the data callback and
     * onBiopluxError.
     */
    public static DeviceCommunication getDeviceCommunication(BluetoothDevice bluetoothDevice, Context context, OnDataAvailable onDataAvailable, OnBiopluxError onBiopluxError) throws PLUXException {
        PLUXDevices deviceType = getDeviceType(bluetoothDevice);
        TypeOfCommunication typeOfCommunication = TypeOfCommunication.getById(bluetoothDevice.getType());

        if (deviceType.equals(PLUXDevices.BITALINO) || deviceType.equals(PLUXDevices.BITALINO2))
            return new BITalinoCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable);
        else
            return new BiopluxCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable, onBiopluxError);
    }

    /**
     * Uses the given communication type instead of asking the device; routing is otherwise as in
     * the overload above.
     */
    public static DeviceCommunication getDeviceCommunication(BluetoothDevice bluetoothDevice, TypeOfCommunication typeOfCommunication, Context context, OnDataAvailable onDataAvailable, OnBiopluxError onBiopluxError) throws PLUXException {
        PLUXDevices deviceType = getDeviceType(bluetoothDevice);

        if (deviceType.equals(PLUXDevices.BITALINO) || deviceType.equals(PLUXDevices.BITALINO2))
            return new BITalinoCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable);
        else
            return new BiopluxCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable, onBiopluxError);
    }

    /**
     * Resolves a MAC address string to a device first; the address format is validated before the
     * default adapter is asked.
     */
    public static DeviceCommunication getDeviceCommunication(String bluetoothMac, Context context, OnDataAvailable onDataAvailable, OnBiopluxError onBiopluxError) throws PLUXException {
        // Check for valid Bluetooth Mac Address.
        if (!BluetoothAdapter.checkBluetoothAddress(bluetoothMac))
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS);

        // getRemoteDevice gives a device object for any valid address, but its name may still be
        // null, which getDeviceType rejects.
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothMac);
        PLUXDevices deviceType = getDeviceType(bluetoothDevice);
        TypeOfCommunication typeOfCommunication = TypeOfCommunication.getById(bluetoothDevice.getType());

        if (deviceType.equals(PLUXDevices.BITALINO) || deviceType.equals(PLUXDevices.BITALINO2))
            return new BITalinoCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable);
        else
            return new BiopluxCommunicationFactory().getCommunication(typeOfCommunication, context, onDataAvailable, onBiopluxError);
    }

    /**
     * Throws ERROR_INVALID_DEVICE_TYPE when the device or its name is absent.
     */
    private static PLUXDevices getDeviceType(BluetoothDevice bluetoothDevice) throws PLUXException {
        if (bluetoothDevice == null || bluetoothDevice.getName() == null)
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE);

        try {
            // Check if Device is a BITalino.
            if (bluetoothDevice.getName().startsWith("BIT"))
                return PLUXDevices.BITALINO2;
            else if (bluetoothDevice.getName().startsWith("bit"))
                return PLUXDevices.BITALINO;

            // Names starting with neither prefix are resolved by the PLUXDevices lookup.
            return PLUXDevices.getByName(bluetoothDevice.getName());
        } catch (IllegalArgumentException ex) {
            // Unknown device names are reported as an invalid device type.
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE);
        }
    }
}
