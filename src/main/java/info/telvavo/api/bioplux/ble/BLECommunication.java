/*
 * Drives one device over Bluetooth Low Energy through a single GATT command characteristic.
 * connect() opens a GATT client whose callback discovers services, enables indications on that
 * characteristic and, when that descriptor write succeeds, starts the property query or, in update
 * mode, marks the link connected. Command methods write their bytes to the characteristic and
 * record the request in the inherited command field until the reply arrives. Every read or changed
 * value goes through broadcastUpdate, which uses the first byte to sort it into a data frame, an
 * event or a command reply, and resends it as an Intent. Losing the link closes the client and may
 * schedule a reconnect two seconds later.
 */
package info.telvavo.api.bioplux.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;

import info.telvavo.api.CommandArguments;
import info.telvavo.api.PLUXDevice;
import info.telvavo.api.PLUXException;
import info.telvavo.api.PLUXGattAttributes;
import info.telvavo.api.bioplux.BiopluxCommunication;
import info.telvavo.api.bioplux.BiopluxFrameDecoder;
import info.telvavo.api.bioplux.CommandDecoder;
import info.telvavo.api.bioplux.OnBiopluxError;
import info.telvavo.api.bioplux.enums.Bioplux;
import info.telvavo.api.bioplux.enums.Event;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.CommandReplyString;
import info.telvavo.api.bioplux.utils.DeviceUniqueIdentifier;
import info.telvavo.api.bioplux.utils.DigitalInputChange;
import info.telvavo.api.bioplux.utils.EventData;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.PluxDevicesPID;
import info.telvavo.api.enums.States;
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed;
import info.telvavo.api.utils.BitwiseOperations;
import info.telvavo.api.utils.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Shares inherited state with its superclass: command (the request awaiting a reply),
 * deviceProperties and commandProperties (the property query), previousSeq and frequencyDivisor
 * (sequence checks), and isUpdateFirmwareOn. Scheduling, SD card, time and sensor operations throw
 * ERROR_UNDEFINED over this transport.
 */
public class BLECommunication extends BiopluxCommunication implements OnSDCardBlockDataParsed {

    /**
     * GATT client
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Holds every characteristic of the data service found during discovery. Only the command
     * characteristic is taken from it.
     */
    List<BluetoothGattCharacteristic> pluxCharacteristics;
    /**
     * Target of every command write. It is assigned only once setCharacteristicNotification finds
     * the command characteristic, so writes depend on discovery having finished.
     */
    private BluetoothGattCharacteristic characteristicCommands;

    /**
     * Parsed once and compared against each callback's characteristic to separate command traffic
     * from other characteristics.
     */
    private static final UUID UUID_COMMANDS = UUID.fromString(PLUXGattAttributes.COMMANDS);

    /**
     * Last successfully decoded data frame. Its sequence becomes previousSeq after the gap check.
     */
    private BiopluxFrame frame;

    // BLE update
    private boolean isSendingParsedFrame = false;
    /**
     * Buffer for a firmware transfer and the offset of the next 20-byte chunk to send.
     * sendByteArray(byte[]) resets the offset to 0, and sendByteArray() advances it by 20 after
     * each chunk.
     */
    private byte[] updatedFirmwareFrameByteArray;
    private int updatedFirmwarePosition = 0;

    public BLECommunication(Context context, OnBiopluxError onBiopluxErrorCallback) {
        super(context, onBiopluxErrorCallback);
        // Any failure in init is only printed, so the object is still constructed and returned.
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
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Outside update mode the state becomes CONNECTED as soon as the link is up. In update
            // mode it waits until the descriptor write succeeds. The discoverServices result is
            // only logged, and the follow-up happens in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Attempts to discover services after successful connection.
                if (!isUpdateFirmwareOn) {
                    setState(States.CONNECTED);
                }
                Logger.i(TAG, bluetoothDeviceAddress + " - Connected to GATT server.");
                boolean result = bluetoothGatt.discoverServices();
                Logger.i(TAG, bluetoothDeviceAddress + " - Attempting to start service discovery: " + result);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.i(TAG, bluetoothDeviceAddress + " - Disconnected from GATT server.");
                // Stops the data-stream timer before connectionLost closes the client, so no
                // stream check runs against a dead link.
                stopDataStreamTimerTask();
                connectionLost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing further happens: the command characteristic is never found, and
            // commands have no target.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setupCharacteristicNotifications(getSupportedGattServices());
            } else {
                Logger.w(TAG, bluetoothDeviceAddress + " - onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads go through the same parser as indications, so a read value is handled exactly
            // like a pushed one.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Continues a chunked transfer only while update mode and isSendingParsedFrame are
                // both set. The chain ends once the offset reaches or passes the array length.
                if (isUpdateFirmwareOn && isSendingParsedFrame) {
                    if (updatedFirmwarePosition >= updatedFirmwareFrameByteArray.length) {
                        isSendingParsedFrame = false;
                    } else {
                        try {
                            // Send parsed frame
                            sendByteArray();
                        } catch (PLUXException e) {
                            e.printStackTrace();
                        }
                    }
                }
                Logger.i(TAG, bluetoothDeviceAddress + " - characteristic write success");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            Logger.i(TAG, bluetoothDeviceAddress + " - onDescriptorWrite  - " + descriptor.getUuid() + " status: " + status);

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS: {
                    // Only the descriptor of the command characteristic matters. Success here is
                    // the point where the device will push replies, so commands sent earlier would
                    // have no reply path.
                    if (descriptor.getCharacteristic().getUuid().equals(UUID_COMMANDS)) {
                        if (!isUpdateFirmwareOn) {
                            try {
                                // Outside update mode, enabling indications immediately starts the
                                // property query. Its replies are handled in the commandProperties
                                // branch of broadcastUpdate.
                                getProperties();
                            } catch (PLUXException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // In update mode this is where CONNECTED is set, because
                            // onConnectionStateChange skipped it.
                            setState(States.CONNECTED);
                        }
                    }
                    break;
                }
                // Statuses 132 and 133 are logged under the names shown in their messages. No
                // status is retried, so a failed descriptor write leaves indications off.
                case 132: {
                    Logger.e(TAG, "descriptor write error " + status + " -> GATT_BUSY");
                    break;
                }
                case 133: {
                    Logger.e(TAG, "descriptor write error " + status + " -> GATT_ERROR");
                    break;
                }
                default: {
                    Logger.e(TAG, "descriptor write error " + status);
                    break;
                }
            }
        }
    };

    /**
     * Parse received frame.
     *
     * @param characteristic characteristic whose value was read or changed.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        // Only values of the command characteristic are parsed. Values from any other
        // characteristic are just logged as hex.
        if (UUID_COMMANDS.equals(characteristic.getUuid())) {

            byte[] bytesRead = characteristic.getValue();

            // A null or empty value is ignored completely, so every later index of bytesRead[0] is
            // safe.
            if (bytesRead != null && bytesRead.length > 0) {

                // In update mode a one-byte value 0x11 is broadcast as "OK" and 0x22 as "ERROR".
                // Other single bytes send nothing here. The value is not consumed: it still falls
                // through to the classification below, where 0x11 and 0x22 both have the top bit
                // clear and are at least 0x02, so they also go down the event path.
                if (isUpdateFirmwareOn && bytesRead.length == 1) {
                    Intent intent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                    intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                    switch (bytesRead[0]) {
                        case 0x11:
                            intent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", new CommandReplyString("OK"));
                            context.sendBroadcast(intent);
                            break;
                        case 0x22:
                            intent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", new CommandReplyString("ERROR"));
                            context.sendBroadcast(intent);
                            break;
                    }
                }

                // Frame received
                if (((bytesRead[0] >> 7) & 0x01) == 1) {
                    if (bytesRead.length > 0) {
                        try {
                            // Decoding uses nChannels, which start() sets from the sources. If
                            // decoding fails, the frame is dropped after printing, and previousSeq
                            // and the timestamp stay unchanged.
                            frame = BiopluxFrameDecoder.decodeBLE(bluetoothDeviceAddress, nChannels, bytesRead);
                        } catch (IOException | PLUXException e) {
                            e.printStackTrace();
                            return;
                        }
                        Intent intent = new Intent("info.telvavo.api.ACTION_DATA_AVAILABLE");
                        intent.putExtra("info.telvavo.api.EXTRA_DATA", frame);
                        context.sendBroadcast(intent);

                        // A gap is logged only if the step from the previous sequence is not the
                        // expected divisor, the sequence is not repeated, and the jump is not the
                        // wrap of the 15-bit counter (32768 less the divisor) either way. With
                        // divisor 1, previous 10 and new 12, this logs "Seq: 2".
                        if (frame.getSequence() - previousSeq != frequencyDivisor) {
                            if (previousSeq - frame.getSequence() != 0) {
                                if (Math.abs(previousSeq - frame.getSequence()) != 32768 - frequencyDivisor) {
                                    final int n = frame.getSequence() - previousSeq;
                                    Logger.e(TAG, "[" + bluetoothDeviceAddress + "] Seq: " + n);
                                }
                            }
                        }

                        // Wall-clock milliseconds of the latest decoded frame, recorded only after
                        // a successful decode.
                        lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
                        previousSeq = frame.getSequence();
                    }
                } else { // not a frame
                    // With the top bit clear, a first byte of 0x02 or more is an event and 0x00 or
                    // 0x01 is a command reply.
                    if (bytesRead[0] >= 0x02) { // event


                        if (bytesRead.length > 0) {
                            // get event
                            Event event = Event.fromFirstByte(bytesRead[0]);

                            // An unknown event code gives null, and nothing is broadcast or passed
                            // to the callback. For known events, checkTypeOfEvent sends the intent
                            // itself.
                            if (event != null) {
                                Logger.d(TAG, bluetoothDeviceAddress + " -> " + event.name());
                                Intent intent = new Intent("info.telvavo.api.ACTION_EVENT_AVAILABLE");
                                intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                                intent.putExtra("info.telvavo.api.EXTRA_EVENT", event);
                                checkTypeOfEvent(event, bytesRead, intent);

                                // The raw bytes reach the callback even when checkTypeOfEvent
                                // returned early and broadcast nothing.
                                if (onBytesReceivedCallback != null) {
                                    onBytesReceivedCallback.onEventReceived(bytesRead);
                                }
                            }

                            String[] byteHex = new String[bytesRead.length];

                            for (int i = 0; i < bytesRead.length; i++) {
                                byteHex[i] = String.format("%02X ", bytesRead[i]);
                            }
                        }
                    } else { // command reply

                        if (bytesRead.length > 0) {
                            // The reply is decoded using the command still pending at this moment,
                            // so its type depends on which request was last sent.
                            Parcelable reply = commandDecoder.decodeCommandReplyBLE(bluetoothDeviceAddress, command, bytesRead);

                            // Captured before testCommandReply runs, so the branch below still
                            // knows which request this reply answers, whatever that call does to
                            // the field.
                            Bioplux repliedCommand = command;

                            testCommandReply();

                            // During a property query, replies chain into one another. VERSION
                            // stores product, hardware and firmware versions and then requests the
                            // description. DESCRIPTION stores it and requests the unique
                            // identifier. Any other reply finishes the query. The casts assume
                            // each reply has the type its command produces.
                            if (commandProperties != null) {
                                try {
                                    if (repliedCommand.equals(Bioplux.VERSION)) {
                                        deviceProperties.setPath(bluetoothDeviceAddress);
                                        deviceProperties.setProductID(((PLUXDevice) reply).getProductIdentifier());
                                        deviceProperties.setHwVersion(((PLUXDevice) reply).getHardwareVersion());
                                        deviceProperties.setFwVersion(((PLUXDevice) reply).getFirmwareVersion());
                                        getDescription();
                                    } else if (repliedCommand.equals(Bioplux.DESCRIPTION)) {
                                        deviceProperties.setDescription(((CommandReplyString) reply).getCommandReply());
                                        getUniqueIdentifier();
                                    } else {
                                        // When the reply is not a DeviceUniqueIdentifier, the
                                        // device address stands as the uid. Clearing
                                        // commandProperties ends the chain, and deviceProperties
                                        // is broadcast once as a single reply.
                                        deviceProperties.setUid(reply instanceof DeviceUniqueIdentifier ?
                                                ((DeviceUniqueIdentifier) reply).getIdentifier() : bluetoothDeviceAddress);
                                        commandProperties = null;
                                        Intent intent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                                        intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                                        intent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", deviceProperties);
                                        context.sendBroadcast(intent);
                                    }
                                } catch (PLUXException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Outside a property query, each decoded reply is broadcast as is,
                                // and its raw bytes go to the callback.
                                Intent intent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                                intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                                intent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", reply);
                                context.sendBroadcast(intent);
                                if (onBytesReceivedCallback != null) {
                                    onBytesReceivedCallback.onCommandReplyReceived(bytesRead);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            byte[] bytesRead = characteristic.getValue();
            if (bytesRead != null && bytesRead.length > 0) {
                // Other characteristics are only logged. For example, {0x0A, 0xFF} becomes "0A FF
                // ".
                final StringBuilder stringBuilder = new StringBuilder(bytesRead.length);
                for (byte byteChar : bytesRead)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Logger.d(TAG, stringBuilder.toString());
            }
        }
    }

    /**
     * Attaches event-specific data under EXTRA_EVENT_DATA and then broadcasts. The cases that
     * return early on short input send no intent at all.
     */
    private void checkTypeOfEvent(Event event, byte[] bytesRead, Intent intent) {

        switch (event) {
            case DIGITAL_INPUT_CHANGE:
                // A digital input change needs at least 7 bytes. Its decoded state also replaces
                // the shared digitalInput field.
                if (bytesRead.length < 7) return;
                DigitalInputChange digitalInputChange = commandDecoder.decodeDigitalInputChange(bytesRead, true);
                digitalInput = digitalInputChange.getState();
                intent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", digitalInputChange);
                break;
            case CLOCK_SYNCHRONIZATION: {
                // The clock id is only logged. The intent goes out without event data.
                if (bytesRead.length > 2) {
                    int clockId = bytesRead[2] & 0xFF;
                    Logger.d(TAG, "clockId: " + clockId);
                }
                break;
            }
            // on disconnect, stop the data stream timer task and attach the disconnect type
            case DISCONNECT:
                // The stream timer stops before the disconnect type is read. A one-byte value
                // makes bytesRead[1] throw, which is caught and logged, and the intent is still
                // sent without data.
                stopDataStreamTimerTask();
                try {
                    intent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", CommandDecoder.DisconnectEventType.fromFirstByte(bytesRead[1]));
                } catch (Exception ex) {
                    Logger.e(TAG, ex.getMessage());
                }
                break;
            case ON_BODY_EVENT: {
                if (bytesRead.length < 2) return;
                EventData onBodyEvent = new EventData(bluetoothDeviceAddress, "info.telvavo.api.ON_BODY_EVENT");
                // Any nonzero second byte counts as on-body (1). Zero counts as off-body (0).
                int onBody = bytesRead[1] == 0 ? 0 : 1;
                Logger.d(TAG, "onBody: " + onBody);
                onBodyEvent.setOnBody(onBody);
                intent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", onBodyEvent);
                break;
            }
            case BATTERY_LEVEL_EVENT: {
                if (bytesRead.length < 3) return;
                EventData batteryEvent = new EventData(bluetoothDeviceAddress, "info.telvavo.api.BATTERY_EVENT");
                // Builds a 12-bit value from the low nibble of byte 2 as the high bits and byte 1
                // as the low bits. For bytes 0x34 and 0x12, (0x2 << 8) | 0x34 = 0x234 = 564.
                short battery = (short) ((bytesRead[2] & 0xF) << 8 | (bytesRead[1] & 0xFF));
                // For 564 this gives 564 × 1.25 / 2048 × 7.98 ≈ 2.75. The float is only logged;
                // the event carries the raw 564.
                float batteryLevelVoltage = (float) ((battery * 1.25D / Math.pow(2.0D, 11.0D)) * 7.9799999999999995D);
                Logger.d(TAG, "battery level: " + battery);
                Logger.d(TAG, "battery value: " + batteryLevelVoltage);
                batteryEvent.setBatteryLevel(battery);
                intent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", batteryEvent);
                break;
            }
            // These event types are broadcast without any event data.
            case SENSOR_ID_CHANGE:
                break;
            case I_2_C_EVENT:
                break;
            case GESTURE_FEATURES_EVENT:
                break;
            case TEST:
                break;
            case BIOBRUX_STATE_CHANGED:
                // This case has no length check. The decoder gets the whole value.
                intent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", commandDecoder.decodeBioBruxState(bytesRead, true));
                break;
            case BIOBRUX_CALIBRATION:
                // Needs at least 4 bytes. Bytes 2 and 3 are combined by mergeBytes into the
                // calibration value.
                if (bytesRead.length < 4) return;
                intent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", BitwiseOperations.mergeBytes(bytesRead[2], bytesRead[3]));
                break;
            default:
                Logger.e(TAG, "unknown event");
                break;
        }

        // Reached by every case that does not return early, including unknown events, which are
        // still broadcast without data.
        context.sendBroadcast(intent);
    }

    @Override
    public void connect(String macAddress) throws PLUXException {

        // The address format is checked first, so a malformed or null address fails with
        // ERROR_INVALID_MAC_ADDRESS before any other check.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS);
        }

        if (isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED);
        }

        if (bluetoothAdapter == null || macAddress == null) {
            Logger.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }

        // The timeout timer starts before either connection path, so it also covers the reuse
        // attempt below.
        startConnectionTimeOutTimer();

        // Previously connected device.  Try to reconnect.
        if (macAddress.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
            Logger.d(TAG, bluetoothDeviceAddress + " - Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                Logger.d(TAG, bluetoothDeviceAddress + " - Connected.");
                setState(States.CONNECTING);
            } else {
                Logger.d(TAG, bluetoothDeviceAddress + " - Failed to connect.");
                throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
            }
            return;
        }

        // The address is stored before the device lookup, so it stays updated even if the lookup
        // fails.
        this.bluetoothDeviceAddress = macAddress;
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        if (device == null) {
            Logger.w(TAG, bluetoothDeviceAddress + " - Device not found.  Unable to connect.");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        }
        Logger.d(TAG, bluetoothDeviceAddress + " - Trying to create a new connection.");
        setState(States.CONNECTING);
    }

    @Override
    public void disconnect() throws PLUXException {
        // Requires both a connected state and a live client. Otherwise it throws
        // ERROR_DEVICE_NOT_CONNECTED.
        if (!isConnected() || bluetoothGatt == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }
        // The state becomes DISCONNECTED at once, without waiting for the callback. The client is
        // not closed here; the later disconnected callback runs connectionLost, which closes it.
        bluetoothGatt.disconnect();
        stopConnectionTimeOutTimerTask();
        stopDataStreamTimerTask();
        setState(States.DISCONNECTED);
    }

    @Override
    public void init() throws Exception {
        super.init();
    }

    @Override
    public void start(float baseFreq, List<Source> sources) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        // The state moves to ACQUISITION_TRYING and the stream timer starts before any write, so
        // each write failure below must undo both.
        setState(States.ACQUISITION_TRYING);

        startDataStreamTimer();

        // Only the first source's divisor is kept. broadcastUpdate uses it as the expected step
        // between frame sequences.
        frequencyDivisor = sources.get(0).getFreqDivisor();

        CommandArguments args = new CommandArguments();
        args.setBaseFreq(baseFreq);
        args.setSources(sources);
        setNumberOfChannels(sources);

        byte[][] pieces = new byte[2][];
        byte[] cmd = Bioplux.START.getCommand(args).command;

        // One write carries at most 20 bytes, the default BLE payload size. A 30-byte START
        // command goes out as a 20-byte piece and then a 10-byte piece.
        if (cmd.length > 20) {
            pieces = splitCommand(cmd);
        }

        boolean answer = writeCharacteristic(characteristicCommands, pieces[0]);

        if (!answer) {
            Logger.e(TAG, "Error trying to start acquisition");
            stopDataStreamTimerTask();
            setState(States.CONNECTED);
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }

        try {
            // Blocks the calling thread for 250 ms so the first write can complete before the
            // second is queued, since the GATT client accepts one write at a time.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        answer = writeCharacteristic(characteristicCommands, pieces[1]);

        if (!answer) {
            Logger.e(TAG, "Error trying to start acquisition");
            stopDataStreamTimerTask();
            setState(States.CONNECTED);
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            // previousSeq is reset so the first frame's sequence is measured against 0. command is
            // set only after both pieces are accepted.
            previousSeq = 0;
            command = Bioplux.START;
        }
    }

    @Override
    public void stop() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (!isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IN_ACQUISITION_MODE);
        }

        // Unlike start(), a failed write here leaves the state as set and the stream timer
        // running.
        setState(States.ACQUISITION_STOPPING);

        CommandArguments args = new CommandArguments();
        // Sends END with streamingStop false. Only a successful write stops the stream timer and
        // marks END as pending.
        args.setStreamingStop(false);

        byte[] cmd = Bioplux.END.getCommand(args).command;

        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to stop acquisition");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            stopDataStreamTimerTask();
            command = Bioplux.END;
        }
    }

    /**
     * Scheduling and SD card session operations are not available over this transport. Each one
     * throws ERROR_UNDEFINED.
     */
    @Override
    public void addSchedule(long startTime, long duration, int nRepetitions, long repeatPeriod, float baseFreq, List<Source> sources) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void getSchedules() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void deleteSchedule(long startTime) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void deleteAllSchedules() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void stopRunningSchedule() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void getSDCardSize() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void getSessions() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void replaySDCardSession(int sessionFirstBlockAddress, int sessionTotalBlocks, int nFrames) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void eraseSDCardSessions() throws PLUXException {

    }

    private void eraseSDCardSession(int address, int endAddress) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void OnSDCardBlockDataReceived(byte[][] receivedBytes) {

    }

    @Override
    public void getDescription() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        byte[] cmd = Bioplux.DESCRIPTION.getCommand(null).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to get description");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.DESCRIPTION;
        }
    }

    @Override
    public void getVersion() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        byte[] cmd = Bioplux.VERSION.getCommand(null).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to get version");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.VERSION;
        }
    }

    @Override
    public void getUniqueIdentifier() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        byte[] cmd = Bioplux.GET_UID.getCommand(null).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to get version");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.GET_UID;
        }
    }

    @Override
    public void getBattery() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        byte[] cmd = Bioplux.BATTERY.getCommand(null).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to get battery");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.BATTERY;
        }
    }

    @Override
    public void reset() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        byte[] cmd = Bioplux.RESET.getCommand(null).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to reset the device");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.RESET;
        }
    }

    @Override
    public void getTime() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void setTime(long time) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void getBioBruxState() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        // The product ID comes from deviceProperties, so the property query must have finished. An
        // unknown ID throws ERROR_UNDEFINED; any product other than the one checked below throws
        // ERROR_NOT_SUPPORTED.
        final PluxDevicesPID type = PluxDevicesPID.getByProductID(deviceProperties.getProductID());

        if (type == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }

        if (!type.equals(PluxDevicesPID.OPENBANPLUX2)) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }

        byte[] cmd = Bioplux.GET_BIOBRUX_STATE.getCommand(null).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to get biobrux state");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.GET_BIOBRUX_STATE;
        }
    }

    @Override
    public void update() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        byte[] cmd = Bioplux.UPDATE.getCommand(null).command;

        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to start update tool");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            // Update mode changes connection handling: CONNECTED is set only after the descriptor
            // write, and single-byte replies 0x11 and 0x22 are broadcast as OK or ERROR.
            isUpdateFirmwareOn = true;
            command = Bioplux.UPDATE;
        }
    }

    @Override
    public void setParameter(int port, int paramAdd, byte[] paramArray) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        CommandArguments args = new CommandArguments();
        args.setPort(port);
        args.setParamAdd(paramAdd);
        args.setParamArray(paramArray);

        byte[] cmd = Bioplux.SET_PARAMETER.getCommand(args).command;
        boolean answer = writeCharacteristic(characteristicCommands, cmd);

        if (!answer) {
            Logger.e(TAG, "Error trying to set parameter");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else {
            command = Bioplux.SET_PARAMETER;
        }
    }

    @Override
    public void firmwareUpdated() throws PLUXException {
        // Only clears update mode. Connection callbacks return to normal behaviour from the next
        // event.
        isUpdateFirmwareOn = false;
    }

    @Override
    public void sendByteArray(byte[] updatedFirmwareFrameByteArray) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        updatedFirmwarePosition = 0;
        this.updatedFirmwareFrameByteArray = updatedFirmwareFrameByteArray;

        boolean answer = writeCharacteristic(characteristicCommands, updatedFirmwareFrameByteArray);

        if (!answer) {
            Logger.e(TAG, "Error trying to send byte array");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }
    }

    /**
     * Requires updatedFirmwareFrameByteArray to be set by the other overload first. It copies 20
     * bytes from the current offset, so at offset 40 it sends bytes 40 to 59 and then moves the
     * offset to 60.
     */
    public void sendByteArray() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        byte[] currentFirmwareFrameToSend = new byte[20];
        System.arraycopy(updatedFirmwareFrameByteArray, updatedFirmwarePosition, currentFirmwareFrameToSend, 0, 20);
        updatedFirmwarePosition += 20;
        boolean answer = writeCharacteristic(characteristicCommands, currentFirmwareFrameToSend);

        if (!answer) {
            Logger.e(TAG, "Error trying to send byte array");
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }
    }

    @Override
    public void getSensors() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    @Override
    public void connectionLost() {
        Logger.e(TAG, "connectionLost");
        command = null;
        setState(States.DISCONNECTED);
        finish();
        // A reconnect is posted to the main looper 2000 ms later only when finishCommand is false
        // and dataStreamControllerEnabled is true. connect failures there are only logged.
        if (!finishCommand) {
            if (dataStreamControllerEnabled) {
                new Handler(context.getMainLooper()).postDelayed(
                        () -> {
                            try {
                                connect(bluetoothDeviceAddress);
                            } catch (PLUXException e) {
                                Logger.e(TAG, e.getMessage());
                            }
                        }, 2000);
            }
        }
    }

    @Override
    public void restartConnection() {
        Logger.e(TAG, "restartConnection");
        command = null;
        setState(States.DISCONNECTED);
        finish();
        if (!finishCommand) {
            new Handler(context.getMainLooper()).postDelayed(
                    () -> {
                        try {
                            connect(bluetoothDeviceAddress);
                        } catch (PLUXException e) {
                            Logger.e(TAG, e.getMessage());
                        }
                    }, 2000);
        }
    }

    @Override
    public void finish() {
        if (bluetoothGatt == null) {
            return;
        }

        // close releases the client. Nulling it makes the next connect() create a new client,
        // because the reuse path needs a non-null one.
        bluetoothGatt.close();
        bluetoothGatt = null;
        Logger.d(TAG, bluetoothDeviceAddress + " - Close mBluetoothGatt.");
    }

    private void setupCharacteristicNotifications(List<BluetoothGattService> gattServices) {
        Logger.d(TAG, "setupCharacteristicNotifications");
        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            Logger.d(TAG, "Gatt service: " + gattService.getUuid().toString());
            // Handles only the first service matching the data service UUID, and within it only
            // the command characteristic. Both loops stop after the first match.
            if (gattService.getUuid().equals(UUID.fromString(PLUXGattAttributes.DATA_SERVICE))) {
                pluxCharacteristics = gattService.getCharacteristics();
                Logger.d(TAG, "Data service found");

                // Loops through available Characteristics.
                for (BluetoothGattCharacteristic gattCharacteristic : pluxCharacteristics) {

                    if (gattCharacteristic.getUuid().equals(UUID_COMMANDS)) {
                        Logger.d(TAG, "Commands characteristic found");
                        setCharacteristicNotification(gattCharacteristic);
                        break;
                    }
                }
                // stop searching characteristics
                break;
            }
        }
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Logger.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Enabling notification locally only routes values to the callback. Writing
        // ENABLE_INDICATION_VALUE to the client configuration descriptor tells the device to send
        // them, and that write's completion triggers onDescriptorWrite.
        if (characteristic.getUuid().equals(UUID_COMMANDS)) {
            characteristicCommands = characteristic;
            bluetoothGatt.setCharacteristicNotification(characteristicCommands, true);

            BluetoothGattDescriptor descriptor = characteristicCommands.getDescriptor(UUID.fromString(PLUXGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    private List<BluetoothGattService> getSupportedGattServices() {
        Logger.d(TAG, "getSupportedGattServices()");

        // Returns null when there is no client, and setupCharacteristicNotifications then does
        // nothing.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * Returns false without a client. Otherwise the result only says whether the write was queued;
     * the outcome arrives later in onCharacteristicWrite.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] command) {
        if (bluetoothGatt == null) {
            Logger.e(TAG, "lost connection");
            return false;
        }

        characteristic.setValue(command);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Splits into the first 20 bytes and the rest in one piece, so a command over 40 bytes leaves
     * a second piece longer than 20.
     */
    private byte[][] splitCommand(byte[] cmd) {
        byte[][] pieces = new byte[2][];
        if (cmd.length > 20) {
            pieces[0] = Arrays.copyOfRange(cmd, 0, 20);
            pieces[1] = Arrays.copyOfRange(cmd, 20, cmd.length);
        }
        return pieces;
    }
}
