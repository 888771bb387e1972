/*
 * Connects to a BITalino over BLE through a chain of GATT callbacks, where each step starts only
 * when the step before has reported. connect validates the address, starts the connection time-out
 * watchdog and opens the GATT client. The connected callback stops the watchdog and starts service
 * discovery. Discovery enables notifications on the characteristic, and a successful descriptor
 * write triggers getProperties. From then on, notifications feed onBytesReceived. The
 * bluetoothGatt and characteristic fields are shared by these callbacks and by write, which works
 * only once both are set.
 */
package info.telvavo.api.bitalino.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import info.telvavo.api.PLUXException;
import info.telvavo.api.PLUXGattAttributes;
import info.telvavo.api.bitalino.BITalinoCommunication;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.States;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.api.utils.Logger;

import java.util.UUID;

/**
 * BLE transport for BITalino devices. Commands are written to the characteristic of the BITalino
 * service, and the device's bytes (the version text, the frames) come back as notifications of
 * that characteristic, in the byte format of BITalinoCommunication.
 */
public class BLECommunication extends BITalinoCommunication {

    /**
     * The BITalino service and its one characteristic (this app's own UUIDs).
     */
    public static final UUID SERVICE = UUID.fromString("5e1a0000-b17a-4c1e-9a70-2b0e6f3d7a10");
    /**
     * The same characteristic takes the written commands and sends the notifications back.
     */
    public static final UUID CHARACTERISTIC = UUID.fromString("5e1a0001-b17a-4c1e-9a70-2b0e6f3d7a10");

    /**
     * GATT client
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only in onServicesDiscovered. Until then, write throws ERROR_DEVICE_NOT_CONNECTED.
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Any exception from init is printed and swallowed, so the object is still returned to the
     * factory.
     */
    public BLECommunication(Context context, OnDataAvailable callback) {
        super(context, callback);
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterReceivers() {
    }

    /**
     * Drives the connection sequence: connected, then discoverServices, then the descriptor write,
     * then getProperties. A disconnect at any point ends in connectionLost.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.i(TAG, bluetoothDeviceAddress + " - Connected to GATT server.");
                // The connection is made, so its time-out watchdog is no longer needed.
                stopConnectionTimeOutTimerTask();
                setState(States.CONNECTED);
                // Discovery is asynchronous. Its result arrives in onServicesDiscovered, and
                // nothing can be written before then.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.i(TAG, bluetoothDeviceAddress + " - Disconnected from GATT server.");
                // A disconnect from either side arrives here. connectionLost then closes and drops
                // the GATT client through finish.
                connectionLost();
            }
        }

        /**
         * The device's bytes come as notifications once the client configuration descriptor
         * asks for them.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE);
            // On failure, notifications are never enabled and the characteristic field is not set
            // by this call, so getProperties is not reached.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Logger.w(TAG, bluetoothDeviceAddress + " - BITalino service not found: " + status);
                return;
            }

            characteristic = service.getCharacteristic(CHARACTERISTIC);
            // This only turns on local delivery to onCharacteristicChanged. The device itself
            // starts sending once the descriptor below is written.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(PLUXGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The outcome of this write arrives in onDescriptorWrite.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // On a failed write the sequence stops here, and getProperties never runs for this
            // connection.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.e(TAG, "descriptor write error " + status);
                return;
            }

            try {
                // Called only after notifications are on, so the device's reply to it can reach
                // onCharacteristicChanged.
                getProperties();
            } catch (PLUXException e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic changed) {
            byte[] bytes = changed.getValue();
            if (bytes != null) {
                // Each notification is passed whole, with its own length, to the shared byte
                // parser.
                onBytesReceived(bytes, bytes.length);
            }
        }
    };

    @Override
    public void connect(String macAddress) throws PLUXException {
        // Checks only the address format: six pairs of upper-case hex digits separated by colons,
        // such as 00:11:22:AA:BB:CC. A lower-case address is rejected.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS);
        }

        if (isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED);
        }

        bluetoothDeviceAddress = macAddress;
        // The watchdog starts before connectGatt, so a connection that never reports is still
        // covered. It is stopped on connection and in disconnect.
        startConnectionTimeOutTimer();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(macAddress).connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        setState(States.CONNECTING);
    }

    /**
     * The device confirms in onConnectionStateChange, which closes the GATT client.
     */
    @Override
    public void disconnect() throws PLUXException {
        // Both checks are needed, because after finish bluetoothGatt is null even if the state was
        // never updated.
        if (!isConnected() || bluetoothGatt == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        bluetoothGatt.disconnect();
        stopConnectionTimeOutTimerTask();
        stopDataStreamTimerTask();
        // The state is set at once, without waiting for the device to confirm the disconnect.
        setState(States.DISCONNECTED);
    }

    @Override
    protected void connectionLost() {
        Logger.e(TAG, "connectionLost");
        stopDataStreamTimerTask();
        setState(States.DISCONNECTED);
        // finish runs last, after the stream timer and the state are settled, so it releases the
        // client only once nothing else uses the connection.
        finish();
    }

    @Override
    public void finish() {
        // Does nothing when the client is already closed, so finish can run again after disconnect
        // or connectionLost.
        if (bluetoothGatt == null) {
            return;
        }

        bluetoothGatt.close();
        // With the field null, write throws not-connected, and the next connect builds a new
        // client.
        bluetoothGatt = null;
    }

    @Override
    protected void write(byte[] command) throws PLUXException {
        // Covers both cases: before service discovery has set the characteristic, and after finish
        // has dropped the client.
        if (bluetoothGatt == null || characteristic == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        characteristic.setValue(command);
        // writeCharacteristic returns false when Android cannot start the write, for example while
        // another GATT operation is still pending. That is reported as lost communication.
        if (!bluetoothGatt.writeCharacteristic(characteristic)) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
    }
}
