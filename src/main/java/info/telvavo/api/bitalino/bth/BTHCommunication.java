package info.telvavo.api.bitalino.bth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import info.telvavo.api.PLUXException;
import info.telvavo.api.bitalino.BITalinoCommunication;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.States;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.api.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth (RFCOMM) transport for BITalino devices: one thread makes the connection,
 * another reads the device's bytes and hands them to BITalinoCommunication.
 */
public class BTHCommunication extends BITalinoCommunication {

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    // UUIDs
    private final UUID secureUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BTHCommunication(Context context, OnDataAvailable onDataAvailableCallback) {
        super(context, onDataAvailableCallback);

        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is registered: the device is paired through the system's dialog.
     */
    @Override
    public void unregisterReceivers() {
    }

    /**
     * Starts the connection to the BITalino with the given MAC address.
     *
     * @param bluetoothDeviceAddress The BITalino MAC address to connect to.
     * @throws PLUXException
     */
    @Override
    public synchronized void connect(String bluetoothDeviceAddress) throws PLUXException {
        Logger.d(TAG, "connect");

        if (!BluetoothAdapter.checkBluetoothAddress(bluetoothDeviceAddress)) {
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS);
        }

        if (isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED);
        }

        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        setState(States.LISTEN);
        cancelThreads();

        // start the connection time out timer
        startConnectionTimeOutTimer();

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothDeviceAddress));
        connectThread.start();
        setState(States.CONNECTING);
    }

    /**
     * Terminates the connection; the state ends in NO_CONNECTION.
     *
     * @throws PLUXException
     */
    @Override
    public void disconnect() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        connectionLost();
    }

    @Override
    public void finish() {
        connectionLost();
    }

    /**
     * Ends the connection, whichever side ended it.
     */
    @Override
    protected void connectionLost() {
        setState(States.DISCONNECTED);
        stopDataStreamTimerTask();
        stopThreads();
    }

    @Override
    protected void write(byte[] command) throws PLUXException {
        ConnectedThread thread = connectedThread;
        if (thread == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        try {
            thread.outputStream.write(command);
        } catch (IOException e) {
            Logger.e(TAG, "Exception during write", e);
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
    }

    // ###################################################
    // #   C O M M U N I C A T I O N   S E C T I O N
    // ###################################################

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     */
    private synchronized void connected(BluetoothSocket socket) {
        // The socket now belongs to the connected thread, so the connect thread is dropped
        // without closing it.
        connectThread = null;

        // The connection is made, so its time-out watchdog is no longer needed. CONNECTED comes
        // before the thread asks for the version, so the reply never finds an older state.
        stopConnectionTimeOutTimerTask();
        setState(States.CONNECTED);

        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
    }

    private synchronized void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread.interrupt();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread.interrupt();
            connectedThread = null;
        }
    }

    /**
     * Stop all threads
     */
    private synchronized void stopThreads() {
        cancelThreads();
        stopConnectionTimeOutTimerTask();
        setState(States.NO_CONNECTION);
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a device. It runs
     * straight through; the connection either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        public void run() {
            setName("ConnectThread" + bluetoothDeviceAddress);

            try {
                socket = device.createRfcommSocketToServiceRecord(secureUUID);
                socket.connect();
            } catch (IOException e) {
                Logger.e(TAG, "unable to connect() socket during connection", e);
                stopConnectionTimeOutTimerTask();
                setState(States.NO_CONNECTION);
                return;
            }

            connected(socket);
        }

        void cancel() {
            if (socket == null) return;

            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It asks for the version, then
     * reads everything the device sends.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            setPriority(Thread.MAX_PRIORITY);

            // Get the BluetoothSocket input and output streams
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                Logger.e(TAG, "temp sockets not created", e);
            }
        }

        public void run() {
            setName("ConnectedThread" + bluetoothDeviceAddress);
            byte[] buffer = new byte[1024];

            try {
                getProperties();
            } catch (PLUXException e) {
                Logger.e(TAG, e.getMessage());
            }

            // Keep listening to the InputStream while connected
            while (socket.isConnected()) {
                try {
                    int bytes = inputStream.read(buffer);
                    if (bytes > 0) {
                        onBytesReceived(buffer, bytes);
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "disconnected", e);

                    // when the connection is lost report it and stop this thread
                    if (isConnected()) {
                        connectionLost();
                    }

                    break;
                }
            }
        }

        /**
         * Closing the socket makes a blocked read in run() throw IOException. That is how cancel()
         * ends the read loop.
         */
        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
