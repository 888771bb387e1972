package info.telvavo.api.bioplux.bth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;

import info.telvavo.api.CommandArguments;
import info.telvavo.api.PLUXDevice;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.BiopluxCRC;
import info.telvavo.api.bioplux.BiopluxCommunication;
import info.telvavo.api.bioplux.BiopluxFrameDecoder;
import info.telvavo.api.bioplux.CommandDecoder;
import info.telvavo.api.bioplux.OnBiopluxError;
import info.telvavo.api.bioplux.enums.Bioplux;
import info.telvavo.api.bioplux.enums.CommandError;
import info.telvavo.api.bioplux.enums.Event;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.CommandReplyString;
import info.telvavo.api.bioplux.utils.DeviceUniqueIdentifier;
import info.telvavo.api.bioplux.utils.DigitalInputChange;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.bioplux.utils.sdCard.SensorConfiguration;
import info.telvavo.api.bioplux.utils.sdCard.Session;
import info.telvavo.api.bioplux.utils.sdCard.Sessions;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.PluxDevicesPID;
import info.telvavo.api.enums.States;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed;
import info.telvavo.api.utils.BitwiseOperations;
import info.telvavo.api.utils.DeviceSourceInfo;
import info.telvavo.api.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BTHCommunication extends BiopluxCommunication implements OnSDCardBlockDataParsed {

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    // UUIDs
    private final UUID secureUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Indicates whether BTHCommunication has registered a
     * incomingPairRequestReceiver.
     */
    private boolean isIncomingPairRequestReceiverRegister = false;

    /**
     * The BroadcastReceiver that listens for incoming Bluetooth pairing
     * requests for bond pairing without auth passkey dialog (by setting the pin
     * in the event).
     */
    private final BroadcastReceiver incomingPairRequestReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {

                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The receiver is registered for every pairing request on the system. It acts only
                // on requests for the device this instance is connecting to.
                if (btDevice == null || !btDevice.getAddress().equals(bluetoothDeviceAddress)) {
                    // No device attached or not the device being connected to
                    return;
                }

                Logger.d(TAG, "incomingPairRequestReceiver");
                // BluetoothDevice.setPin and createBond are public only from API 19 (KITKAT). On
                // older versions the request is left untouched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        Logger.d(TAG, "PAIRING_KEY received");
                        // Devices whose name contains "muscleban" use the pairing key carried in
                        // the intent, with 123 if it is absent. All other devices get the fixed
                        // PIN 123. Any exception in this block is only printed.
                        if (btDevice.getName().toLowerCase().contains("muscleban")) {
                            int pin = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 123);
                            btDevice.setPin(String.valueOf(pin).getBytes("UTF-8"));
                        } else {
                            btDevice.setPin(String.valueOf(123).getBytes("UTF-8"));
                        }

                        boolean bondStarted = btDevice.createBond();
                        Logger.d(TAG, btDevice.getName() + " -> " + bondStarted);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // ###################################################
    // #   M E T H O D   S E C T I O N
    // ###################################################

    public BTHCommunication(Context context, OnDataAvailable onDataAvailableCallback, OnBiopluxError onErrorCallback) {
        super(context, onDataAvailableCallback, onErrorCallback);

        // Exceptions from init() are printed and swallowed, so the object is constructed even if
        // receiver registration fails.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init() throws Exception {
        super.init();

        // The flag keeps init() from registering the receiver twice. unregisterReceivers() clears
        // it so a later init() registers it again.
        if (!isIncomingPairRequestReceiverRegister) {
            IntentFilter pairingRequestFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            pairingRequestFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            context.registerReceiver(incomingPairRequestReceiver, pairingRequestFilter);
            isIncomingPairRequestReceiverRegister = true;
        }
    }

    @Override
    public void unregisterReceivers() {
        if (isIncomingPairRequestReceiverRegister) {
            context.unregisterReceiver(incomingPairRequestReceiver);
            isIncomingPairRequestReceiverRegister = false;
        }
    }

    /**
     * Starts the connection to the PLUX acquisition device with desired MAC address.
     *
     * @param bluetoothDeviceAddress The PLUX device MAC address to connect to.
     * @throws PLUXException
     */
    @Override
    public synchronized void connect(String bluetoothDeviceAddress) throws PLUXException {

        Logger.d(TAG, "connect");

        // The address format is checked before the connection state. An invalid address is
        // rejected even while already connected.
        if (!BluetoothAdapter.checkBluetoothAddress(bluetoothDeviceAddress)) {
            throw new PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS);
        }

        if (isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED);
        }

        if (connectThread != null) {
            connectThread.cancel();
            if (!connectThread.isInterrupted()) connectThread.interrupt();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            if (!connectedThread.isInterrupted()) connectedThread.interrupt();
            connectedThread = null;
        }
        setState(States.LISTEN);
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        // The address is stored before connecting so the pairing receiver can match requests to
        // this device.
        connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(bluetoothDeviceAddress));
    }

    /**
     * Terminates the connection. Also stops the internal timer that checks the data stream.
     *
     * @throws PLUXException
     */
    @Override
    public void disconnect() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (commandDecoder != null) commandDecoder.reset();

        setState(States.DISCONNECTED);
        stopDataStreamTimerTask();
        stopThreads();
    }

    /**
     * A PLUX device needs to be configured before it starts its data collection. The user needs to define a sampling rate (base frequency) and which data channels they wish to enable.
     *
     * @param baseFreq A sampling rate.
     * @param sources  The sources to be start.
     * @throws PLUXException
     * @see Source
     */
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

        setState(States.ACQUISITION_TRYING);

        previousSeq = 0;
        startDataStreamTimer();
        // While acquiring, the time-out watchdog reports a link that stopped bringing frames.
        startConnectionTimeOutTimer();
        CommandArguments arguments = new CommandArguments();
        arguments.setBaseFreq(baseFreq);
        arguments.setSources(sources);

        // The frequency divisor comes from the first source only, so sources must not be empty.
        // The state and the data stream timer have already changed by this point.
        frequencyDivisor = sources.get(0).getFreqDivisor();
        setNumberOfChannels(sources);
        try {
            connectedThread.write(Bioplux.START.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        // command marks a request that is awaiting its reply. It is set only after the write, and
        // the guarded methods refuse to send while it is set.
        command = Bioplux.START;
    }

    /**
     * Stops the current acquisition/streaming.
     *
     * @throws PLUXException
     */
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

        setState(States.ACQUISITION_STOPPING);

        CommandArguments arguments = new CommandArguments();
        // streamingStop is false here and true in stopRunningSchedule. That flag is the only
        // difference between ending an acquisition and stopping a running schedule.
        arguments.setStreamingStop(false);
        try {
            connectedThread.write(Bioplux.END.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        // The data stream timer is stopped only after the END command has been written. If the
        // write fails, the timer keeps running.
        stopDataStreamTimerTask();
        stopConnectionTimeOutTimerTask();
        command = Bioplux.END;
    }

    /**
     * Adds a schedule to be executed by the PLUX device.
     *
     * @param startTime    Start time.
     * @param duration     Session duration.
     * @param nRepetitions Number of repetitions.
     * @param repeatPeriod The period between repetitions.
     * @param baseFreq     The base frequency to be used in the session.
     * @param sources      The sources to be start.
     * @throws PLUXException
     * @see Source
     */
    @Override
    public void addSchedule(long startTime, long duration, int nRepetitions, long repeatPeriod, float baseFreq,
                            List<Source> sources) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStartTime(startTime);
        arguments.setDuration(duration);
        arguments.setNRepeats(nRepetitions);
        arguments.setRepeatPeriod(repeatPeriod);
        arguments.setBaseFreq(baseFreq);
        arguments.setSources(sources);

        try {
            connectedThread.write(Bioplux.ADD_SCHEDULE.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.ADD_SCHEDULE;
    }

    /**
     * It asks the PLUX device to give a list of the scheduled sessions.
     *
     * @throws PLUXException
     */
    @Override
    public void getSchedules() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        try {
            connectedThread.write(Bioplux.GET_SCHEDULES.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.GET_SCHEDULES;
    }

    /**
     * Deletes a single session from the list of schedules. It receives a start time that corresponds to the UNIX representation of when the session was first planned to start.
     *
     * @param startTime Start time.
     * @throws PLUXException
     */
    @Override
    public void deleteSchedule(long startTime) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStartTime(startTime);
        try {
            connectedThread.write(Bioplux.DEL_SCHEDULE.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.DEL_SCHEDULE;
    }

    /**
     * Erases all programmed sessions.
     *
     * @throws PLUXException
     */
    @Override
    public void deleteAllSchedules() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        try {
            connectedThread.write(Bioplux.DEL_ALL_SCHEDULES.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.DEL_ALL_SCHEDULES;
    }

    /**
     * Stops the running scheduled session by sending the END command with the streaming stop flag set.
     *
     * @throws PLUXException
     */
    @Override
    public void stopRunningSchedule() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStreamingStop(true);
        try {
            connectedThread.write(Bioplux.END.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.END;
    }

    /**
     * Asks the PLUX device for the size of its SD card.
     *
     * @throws PLUXException
     */
    @Override
    public void getSDCardSize() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        try {
            connectedThread.write(Bioplux.GET_SD_SIZE.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.GET_SD_SIZE;
    }

    /**
     * Reads the session header blocks stored in the device SD card, one at a time. Once all headers are read, the session list is broadcast.
     * Only supported on biosignalsplux 4CH, 8CH, PRO and fNIRS devices; otherwise a
     * {@link info.telvavo.api.PLUXException} is generated.
     *
     * @throws PLUXException
     */
    @Override
    public void getSessions() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition() || isSessionOngoing()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        // The product ID comes from an earlier VERSION reply. Until one has been decoded,
        // getByProductID finds nothing and the call fails with ERROR_UNDEFINED.
        PluxDevicesPID pid = PluxDevicesPID.getByProductID(deviceProperties.getProductID());
        if (pid == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }

        if (!(pid.equals(PluxDevicesPID.BIOSIGNALSPLUX4CH)
                || pid.equals(PluxDevicesPID.BIOSIGNALSPLUX8CH)
                || pid.equals(PluxDevicesPID.FNIRS)
                || pid.equals(PluxDevicesPID.BIOSIGNALSPLUXPRO))) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }

        int sessionAddress = 0;
        if (!sessionList.isEmpty()) {
            // Headers are read one by one. The next header sits just past the previous session's
            // data blocks. For example, a session with first block 0 and 5 data blocks places the
            // next header at 0 + 5 + 1 = 6. The first call, with an empty list, starts at address
            // 0.
            Session lastSession = sessionList.get(currentSession - 1);
            sessionAddress = lastSession.getFirstBlockAddress() + lastSession.getSessionInfo().getnDataBlocks() + 1;
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStartBlockAddress(sessionAddress);
        try {
            connectedThread.write(Bioplux.READ_HEADER_BLOCK.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        // While this flag is set, header replies are collected rather than broadcast one by one.
        checkingSessionList = true;
        command = Bioplux.READ_HEADER_BLOCK;
    }

    /**
     * Requests reading of the blocks where a SD Card session is stored, in groups of at most 10 blocks.
     * The channel configuration of the replayed session is taken from the last retrieved session list.
     *
     * @param sessionFirstBlockAddress The value of the first block of session where this parameter is stored.
     * @param sessionTotalBlocks       The value of the total number of blocks of session where this parameter is stored.
     * @param nFrames                  The number of frames of the session, passed to the command decoder.
     */
    @Override
    public void replaySDCardSession(int sessionFirstBlockAddress, int sessionTotalBlocks, int nFrames) throws PLUXException {
        // The read request is sent first. If it throws because the device is not connected, not
        // idle, or still awaiting a reply, none of the replay fields below are changed.
        getSDCardBlockGroup(sessionFirstBlockAddress, Math.min(sessionTotalBlocks, 10));

        replayingSession = true;
        this.sessionFirstBlockAddress = sessionFirstBlockAddress;
        currentBlockAddress = sessionFirstBlockAddress;
        this.sessionTotalBlocks = sessionTotalBlocks;
        previousSeq = 0;
        commandDecoder.setSDCardSessionInfo(nFrames);

        deviceSourceInfo.clear();
        int channelCounter = 0;
        for (Session session : lastSessionList) {

            // The layout is taken only from the session whose first block address is one less than
            // the replay start. Callers must therefore pass the block after a session's first
            // block address. lastSessionList is filled only by broadcastSessions, so getSessions
            // must complete before a replay, or no channels are set up.
            if (session.getFirstBlockAddress() == sessionFirstBlockAddress - 1) {

                for (SensorConfiguration sensorConfiguration : session.getSensorsInfo().getSensorsConfiguration()) {
                    int chMask = sensorConfiguration.getChMask();
                    int numberOfChannels = 0;
                    // Counts the set bits in the low 8 bits of the channel mask. For example, mask
                    // 0x05 gives 2 channels for this port. channelCounter sums the counts across
                    // all ports into nChannels.
                    for (int i = 0; i < 8; i++) {

                        if ((chMask & 0x01) == 1) {
                            channelCounter++;
                            numberOfChannels++;
                        }
                        // The byte cast keeps the shifted mask to 8 bits. Even when bit 7 is set
                        // and the value is negative, the 8 checks only ever test the original bits
                        // 0 to 7.
                        chMask = (byte) (chMask >>> 1);
                    }

                    deviceSourceInfo.add(new DeviceSourceInfo(sensorConfiguration.getPort(), sensorConfiguration.getResolution(), numberOfChannels));
                }
                nChannels = channelCounter;
            }
        }
    }

    private void getSDCardBlockGroup(int address, int nBlocks) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStartBlockAddress(address);
        arguments.setnBlocksToRead(nBlocks);
        nRequestedBlocks = nBlocks;
        try {
            connectedThread.write(Bioplux.READ_BLOCKS.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
        command = Bioplux.READ_BLOCKS;
    }

    /**
     * Requests the erasure of the SD Card blocks located between the start and end addresses.
     *
     * @param address    The first address of the blocks to erase.
     * @param endAddress The last address of the block to erase.
     * @throws PLUXException
     */
    private void eraseSDCardSession(int address, int endAddress) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStartBlockAddress(address);
        arguments.setEndBlockAddress(endAddress);
        try {
            connectedThread.write(Bioplux.ERASE_BLOCKS.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
        command = Bioplux.ERASE_BLOCKS;
    }

    /**
     * Requests the erasure of all SD Card blocks.
     */
    @Override
    public void eraseSDCardSessions() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition() || isSessionOngoing()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setStartBlockAddress(0);
        arguments.setEndBlockAddress(-1);
        try {
            connectedThread.write(Bioplux.ERASE_BLOCKS.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
        command = Bioplux.ERASE_BLOCKS;
    }

    /**
     * It asks the PLUX device for its description.
     *
     * @throws PLUXException
     */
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

        try {
            connectedThread.write(Bioplux.DESCRIPTION.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.DESCRIPTION;
    }

    /**
     * It asks the PLUX device for its current firmware and hardware versions.
     *
     * @throws PLUXException
     */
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

        try {
            connectedThread.write(Bioplux.VERSION.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.VERSION;
    }

    /**
     * It asks the PLUX device for its unique identifier.
     *
     * @throws PLUXException
     */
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

        try {
            connectedThread.write(Bioplux.GET_UID.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.GET_UID;
    }

    /**
     * It asks the PLUX device for the current battery level.
     *
     * @throws PLUXException
     */
    @Override
    public void getBattery() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        // Battery requests are allowed during acquisition. Unlike most commands, there is no idle
        // check.
        try {
            connectedThread.write(Bioplux.BATTERY.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.BATTERY;
    }

    /**
     * Not supported; always throws an exception of type
     * GenericErrorTypes.ERROR_UNDEFINED.
     *
     * @throws PLUXException
     */
    @Override
    public void reset() throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
    }

    /**
     * Asks the device for its current time. If the execution of this method follows a failure an exception is generated using {@link PLUXException} .
     *
     * @throws PLUXException
     */
    @Override
    public void getTime() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        try {
            connectedThread.write(Bioplux.GET_TIME.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
        command = Bioplux.GET_TIME;
    }

    /**
     * Sets the current time in the device according to the time
     * stored in the parameter <code>time</code>. If there is a failure during the execution of this command a {@link PLUXException} is generated.
     *
     * @param time The time to be written in the device.
     * @throws PLUXException
     */
    @Override
    public void setTime(long time) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        CommandArguments arguments = new CommandArguments();
        arguments.setTime(time);
        try {
            connectedThread.write(Bioplux.SET_TIME.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
        command = Bioplux.SET_TIME;
    }

    /**
     * Ask the biobrux device his state. Only supported on OPENBANPLUX2 devices.
     *
     * @throws PLUXException Exception is thrown if the device is not connected, a command reply is pending,
     *                       the device is unknown or not supported, or the communication is lost.
     */
    @Override
    public void getBioBruxState() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }
        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        PluxDevicesPID pid = PluxDevicesPID.getByProductID(deviceProperties.getProductID());
        if (pid == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }

        // Only the pending-reply check applies here; the request is allowed during acquisition.
        if (!pid.equals(PluxDevicesPID.OPENBANPLUX2)) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }

        try {
            connectedThread.write(Bioplux.GET_BIOBRUX_STATE.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.GET_BIOBRUX_STATE;
    }

    /**
     * Turns on the device's firmware update.
     *
     * @throws PLUXException
     */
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

        try {
            connectedThread.write(Bioplux.UPDATE.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        isUpdateFirmwareOn = true;
        command = Bioplux.UPDATE;
    }

    /**
     * It sends the given parameter to the PLUX device.
     *
     * @param port       The input that is to be set with the parameters previously defined.
     * @param paramAdd   Variable holding the parameter that determines the type of mode into which each PLUX sensor is configured.
     * @param paramArray The parameter string.
     * @throws PLUXException
     */
    @Override
    public void setParameter(int port, int paramAdd, byte[] paramArray) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        // Parameters can be set during acquisition. Only a pending reply blocks this call.
        CommandArguments arguments = new CommandArguments();
        arguments.setPort(port);
        arguments.setParamAdd(paramAdd);
        arguments.setParamArray(paramArray);
        try {
            connectedThread.write(Bioplux.SET_PARAMETER.getCommand(arguments).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.SET_PARAMETER;
    }

    /**
     * When the firmware is updated to a PLUX device, this method needs to be called to clear
     * the firmware update mode.
     *
     * @throws PLUXException
     */
    @Override
    public void firmwareUpdated() throws PLUXException {
        // Only clears the local flag; nothing is sent to the device.
        isUpdateFirmwareOn = false;
    }

    /**
     * It sends a raw byte array to the device, without employing any of the known commands of PLUX
     * devices.
     *
     * @param array The array that is to be sent.
     * @throws PLUXException
     */
    @Override
    public void sendByteArray(byte[] array) throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (isInAcquisition()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        try {
            // Raw bytes do not set command, and are sent even while a reply is pending. Any reply
            // is decoded against whatever command is pending.
            connectedThread.write(array);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }
    }

    /**
     * Asks the device for the sensors connected to its input ports. Only supported on biosignalsplux 4CH, 8CH and PRO
     * devices with firmware version 775 or later; otherwise an exception of type {@link GenericErrorTypes#ERROR_NOT_SUPPORTED} is thrown.
     *
     * @throws PLUXException
     */
    @Override
    public void getSensors() throws PLUXException {
        if (!isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED);
        }

        if (command != null) {
            throw new PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING);
        }

        if (isInAcquisition() || isSessionOngoing()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE);
        }

        PluxDevicesPID pid = PluxDevicesPID.getByProductID(deviceProperties.getProductID());
        if (pid == null) {
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        }

        if (!(pid.equals(PluxDevicesPID.BIOSIGNALSPLUX4CH) || pid.equals(PluxDevicesPID.BIOSIGNALSPLUX8CH) || pid.equals(PluxDevicesPID.BIOSIGNALSPLUXPRO))) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }

        // A firmware version of -1 is reported as ERROR_UNDEFINED. Any other version below 775 is
        // reported as not supported.
        if (deviceProperties.getFwVersion() == -1) {
            throw new PLUXException(GenericErrorTypes.ERROR_UNDEFINED);
        } else if (deviceProperties.getFwVersion() < 775) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }

        try {
            connectedThread.write(Bioplux.GET_SENSORS.getCommand(null).command);
        } catch (Exception e) {
            throw new PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION);
        }

        command = Bioplux.GET_SENSORS;
    }

    /**
     * Marks the communication as finished, which prevents automatic reconnection, and stops the connection threads.
     */
    @Override
    public void finish() {
        finishCommand = true;

        setState(States.DISCONNECTED);
        stopDataStreamTimerTask();
        stopThreads();
    }

    /**
     * Handle connection lost. Reconnects after a 2000 milliseconds delay when the data stream controller is enabled.
     */
    @Override
    public void connectionLost() {
        Logger.e(TAG, "connectionLost");
        command = null;
        setState(States.DISCONNECTED);

        // After finish(), finishCommand is true and no reconnect is scheduled. Otherwise a lost
        // link is reconnected only when the data stream controller is enabled.
        if (!finishCommand) {
            if (dataStreamControllerEnabled) {
                new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reconnects to the device remembered by the last ConnectThread. It
                            // throws, and only logs, if a connection already exists by then.
                            connect(bluetoothDevice);
                        } catch (PLUXException e) {
                            Logger.e(TAG, e.getMessage());
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Restart connection after a 2000 milliseconds delay.
     */
    @Override
    public void restartConnection() {
        Logger.e(TAG, "restartConnection");
        command = null;
        setState(States.DISCONNECTED);

        if (!finishCommand) {
            // Unlike connectionLost, this reconnects regardless of dataStreamControllerEnabled. It
            // runs on the main looper after 2000 ms.
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        connect(bluetoothDevice);
                    } catch (PLUXException e) {
                        Logger.e(TAG, e.getMessage());
                    }
                }
            }, 2000);
        }
    }

    // ###################################################
    // #   C O M M U N I C A T I O N   S E C T I O N
    // ###################################################

    /**
     * Connects to a device represented by the given Bluetooth device. A dedicated thread is
     * created to handle the connection procedure.
     *
     * @see #connectThread
     */
    private synchronized void connect(BluetoothDevice device) throws PLUXException {
        Logger.d(TAG, "connect to: " + device);

        if (isConnected()) {
            throw new PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED);
        }

        // start the connection time out timer
        startConnectionTimeOutTimer();

        // Cancel any thread attempting to make a connection
        if (connectThread != null) {
            connectThread.cancel();
            if (!connectThread.isInterrupted()) connectThread.interrupt();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            if (!connectedThread.isInterrupted()) connectedThread.interrupt();
            connectedThread = null;
        }

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(States.CONNECTING);
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket     The BluetoothSocket on which the connection was made
     * @param socketType The type of socket
     * @see #connectThread
     */
    private synchronized void connected(BluetoothSocket socket, String socketType) {
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            if (!connectThread.isInterrupted()) connectThread.interrupt();
            connectThread = null;
        }

        // Cancel any thread currently running a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            if (!connectedThread.isInterrupted()) connectedThread.interrupt();
            connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, socketType);
        connectedThread.start();
        // The connection is made: an idle connection is not timed out (start watches again).
        stopConnectionTimeOutTimerTask();
        setState(States.CONNECTED);
    }

    /**
     * Stop all threads
     *
     * @see #connectThread
     */
    private synchronized void stopThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            if (!connectThread.isInterrupted()) connectThread.interrupt();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            if (!connectedThread.isInterrupted()) connectedThread.interrupt();
            connectedThread = null;
        }

        stopConnectionTimeOutTimerTask();
        // stopThreads always ends in NO_CONNECTION. After disconnect() or finish(), the brief
        // DISCONNECTED state is replaced by this one.
        setState(States.NO_CONNECTION);
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a device. It runs
     * straight through; the connection either succeeds or fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final String socketType;

        public ConnectThread(BluetoothDevice device) {
            // Stores the target device on the outer class, so later reconnects reuse it without a
            // new address lookup.
            bluetoothDevice = device;
            BluetoothSocket tmp = null;
            socketType = "Secure";

            Logger.d(TAG, "Device state: " + device.getBondState());

            try {
                tmp = device.createRfcommSocketToServiceRecord(secureUUID);
            } catch (IOException e) {
                Logger.e(TAG, "Socket Type: " + socketType + "create() failed", e);
            }

            socket = tmp;
        }

        public void run() {
            setName("ConnectThread" + socketType + bluetoothDeviceAddress);

            try {
                // If socket creation failed in the constructor, the thread ends at once without
                // changing the state.
                if (socket == null) return;
                socket.connect();
            } catch (IOException e) {
                Logger.e(TAG, "unable to connect() " + socketType + " socket during connection", e);
                // On a failed connect the state goes to NO_CONNECTION, and connectThread is left
                // for the next connect() or stopThreads() to cancel.
                interrupt();
                setState(States.NO_CONNECTION);
                return;
            }

            // Clear connectThread under the lock before calling connected(). connected() cancels
            // any non-null connectThread, and cancel() closes that thread's socket, which here is
            // the socket just opened and about to be handed over. Without this step the new
            // connection would be closed the moment it is made.
            synchronized (BTHCommunication.this) {
                if (connectThread != null) {
                    if (!connectThread.isInterrupted()) connectThread.interrupt();
                }
                connectThread = null;
            }

            connected(socket, socketType);
        }

        public void cancel() {
            if (socket == null) return;

            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(TAG, "close() of connect " + socketType + " socket failed", e);
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all incoming and
     * outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private long aliveTime = System.currentTimeMillis();

        public ConnectedThread(BluetoothSocket socket, String socketType) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // MAX_PRIORITY keeps the read loop ahead of other app threads while data is streaming.
            setPriority(Thread.MAX_PRIORITY);

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Logger.e(TAG, "temp sockets not created", e);
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        public void run() {
            setName("ConnectedThread" + bluetoothDeviceAddress);
            // Each read returns at most 1024 bytes. The decoders receive the count actually read,
            // not the buffer length.
            byte[] buffer = new byte[1024];
            int bytes;

            // The device properties are requested on every new connection, except while a firmware
            // update is in progress.
            if (!isUpdateFirmwareOn) {
                try {
                    getProperties();
                } catch (PLUXException e) {
                    e.printStackTrace();
                }
            }

            // Keep listening to the InputStream while connected
            while (socket != null && socket.isConnected()) {
                try {
                    // Read from the InputStream
                    bytes = inputStream.read(buffer);

                    // In firmware update mode, a one-byte read is an upload acknowledgement: 17 is
                    // broadcast as OK and 34 as ERROR. Any other single byte is not broadcast. The
                    // byte still goes on to the decoding below.
                    if (isUpdateFirmwareOn && bytes == 1) {
                        Intent returnIntent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                        returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                        // single-byte firmware upload acknowledgements
                        switch (buffer[0]) {
                            case 17:
                                returnIntent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", new CommandReplyString("OK"));
                                context.sendBroadcast(returnIntent);
                                break;
                            case 34:
                                returnIntent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", new CommandReplyString("ERROR"));
                                context.sendBroadcast(returnIntent);
                                break;
                        }

                    }

                    // The single keep-alive byte is sent at most once every 3000 ms. The check
                    // runs only after read() returns, so it never fires while no data is arriving.
                    if (System.currentTimeMillis() - aliveTime > 3000) {
                        write(new byte[]{1});
                        aliveTime = System.currentTimeMillis();
                    }

                    if (bytes > 0) {
                        // Replies to READ_BLOCKS go to the SD card decoder along with the number
                        // of blocks requested. All other traffic goes through parseReceivedData,
                        // using the pending command.
                        if (command != null && command.equals(Bioplux.READ_BLOCKS)) {
                            commandDecoder.decodeSDCardData(buffer, bytes, nRequestedBlocks);
                        } else {
                            dealWithReceivedData(commandDecoder.parseReceivedData(buffer, bytes, command));
                        }
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "disconnected", e);

                    if (commandDecoder != null) commandDecoder.reset();

                    stopDataStreamTimerTask();

                    try {
                        inputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        outputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // when the connection is lost report it and stop this thread
                    if (isConnected()){
                        connectionLost();
                    }

                    break;
                }
            }
        }

        /**
         * IOException is logged and not rethrown. The catch blocks around
         * connectedThread.write(...) in the command methods therefore see only other failures,
         * such as connectedThread being null.
         */
        public void write(byte[] buffer) {
            try {
                outputStream.write(buffer);
            } catch (IOException e) {
                Logger.e(TAG, "Exception during write", e);
            }
        }

        /**
         * Closing the socket makes a blocked read in run() throw IOException. That is how cancel()
         * ends the read loop.
         */
        public void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    // ###################################################
    // # S D   C a r d   S e c t i o n
    // ###################################################

    @Override
    public void OnSDCardBlockDataReceived(byte[][] blocks) {
        // A null block array is treated as a failed CRC. The pending command and all replay
        // addresses are reset, which stops the replay loop.
        if (blocks == null) {
            if (onErrorCallback != null)
                onErrorCallback.onBiopluxError(CommandError.CRC_INVALID);
            commandDecoder.resetBlockCounter();
            command = null;
            currentBlockAddress = 0;
            sessionFirstBlockAddress = 0;
            sessionTotalBlocks = 0;
            return;
        }

        // Arrays of length 3 do not count as received blocks. Only other lengths advance
        // currentBlockAddress and the per-request counter that drives the replay loop below.
        if (blocks[0].length != 3) {
            currentBlockAddress++;
            nReceivedBlocksFromRequest++;
        }

        dealWithReceivedData(blocks);
    }

    // ###################################################
    // #   P R I V A T E   P R O C E S S   S E C T I O N
    // ###################################################

    private void dealWithReceivedData(byte[][] replyBytes) {
        for (byte[] reply : replyBytes) {
            if (reply == null) continue;

            switch (CommandDecoder.getTypeOfCommand(reply[0])) {
                case COMMAND_REPLY:
                    Parcelable replyResult = commandDecoder.decodeCommandReply(bluetoothDeviceAddress, command, reply);
                    Bioplux previousCommand = command;

                    // A null reply normally means the reply failed its check, and it is reported
                    // as CRC_INVALID. READ_HEADER_BLOCK is the exception: a null result there
                    // marks the end of the header list, and checkPreviousCommand turns it into the
                    // sessions broadcast.
                    if (replyResult == null && previousCommand != Bioplux.READ_HEADER_BLOCK) {
                        Logger.d(TAG, "CRC PROBLEM");

                        command = null;

                        if (onErrorCallback != null)
                            onErrorCallback.onBiopluxError(CommandError.CRC_INVALID);
                        break;
                    }

                    testCommandReply();

                    // While commandProperties is set, or a session list is being collected,
                    // replies are not broadcast one by one. Instead they feed the chain in
                    // checkPreviousCommand: VERSION, then DESCRIPTION, then GET_UID, then one
                    // broadcast of deviceProperties.
                    if (commandProperties == null && !checkingSessionList) {
                        Intent returnIntent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                        returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                        returnIntent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", replyResult);
                        context.sendBroadcast(returnIntent);

                        if (onBytesReceivedCallback != null)
                            onBytesReceivedCallback.onCommandReplyReceived(reply);
                    } else {
                        checkPreviousCommand(previousCommand, replyResult);
                    }

                    break;

                case EVENTS:
                    Event event = Event.fromFirstByte(reply[0]);

                    if (event == null) break;

                    // While a session is being replayed, events are accepted even if their CRC
                    // does not match.
                    if (testEventCRC(reply) || replayingSession) {
                        Intent returnIntent = new Intent("info.telvavo.api.ACTION_EVENT_AVAILABLE");
                        returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                        returnIntent.putExtra("info.telvavo.api.EXTRA_EVENT", event);
                        checkTypeOfEvent(event, reply, returnIntent);
                    } else {
                        Logger.d(TAG, "CRC PROBLEM");
                        if (onErrorCallback != null)
                            onErrorCallback.onBiopluxError(CommandError.CRC_INVALID);
                    }

                    if (onBytesReceivedCallback != null)
                        onBytesReceivedCallback.onEventReceived(reply);

                    break;

                case DATA_FRAMES:
                    lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();

                    if (isBiopluxFrameEnabled) {
                        BiopluxFrame frame = null;

                        try {
                            frame = BiopluxFrameDecoder.decode(bluetoothDeviceAddress, nChannels, deviceSourceInfo, reply, digitalInput, command);
                        } catch (PLUXException e) {
                            e.printStackTrace();
                        }

                        if (frame == null || frame.getSequence() == -1) break;

                        testSequenceNumber(frame.getSequence());
                        previousSeq = frame.getSequence();

                        if (callback == null) return;

                        callback.onDataAvailable(frame);
                    } else {
                        int[][] decodedFrame;
                        int[] channelsData = null;
                        int seq = -1;

                        try {
                            decodedFrame = BiopluxFrameDecoder.decode(nChannels, reply);
                            seq = decodedFrame[0][0];

                            if (decodedFrame.length > 1) {
                                channelsData = decodedFrame[1];
                            }
                        } catch (PLUXException e) {
                            e.printStackTrace();
                        }

                        if (channelsData == null || seq == -1) break;

                        testSequenceNumber(seq);
                        previousSeq = seq;

                        if (callback == null) return;

                        callback.onDataAvailable(bluetoothDeviceAddress, seq, channelsData, digitalInput);
                    }

                    break;

                case COMMAND_ERROR:
                    // An error reply to GET_UID still ends the properties chain. deviceProperties
                    // is broadcast without a unique identifier, rather than being reported as an
                    // error.
                    if (command != null && command.equals(Bioplux.GET_UID)) {
                        commandProperties = null;
                        Intent returnIntent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                        returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                        returnIntent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", deviceProperties);
                        context.sendBroadcast(returnIntent);
                    } else {
                        if (command != null) {
                            if (command.equals(Bioplux.START)) {
                                // A rejected START moves the state back from ACQUISITION_TRYING to
                                // CONNECTED, so a new start() is accepted.
                                setState(States.CONNECTED);
                                stopConnectionTimeOutTimerTask();
                            }
                        }

                        if (onErrorCallback == null) return;

                        // The error code is read from the third byte of the error reply.
                        onErrorCallback.onBiopluxError(CommandError.getByCommandAnswer(reply[2]));
                    }

                    command = null;

                    break;

            }
        }

        // Replay advances in groups of at most 10 blocks. When every block of the current request
        // has arrived, the remaining count is worked out from how far currentBlockAddress has
        // moved. For example, with 25 blocks starting at address 101: after the first group
        // currentBlockAddress is 111 and 15 remain, so 10 are requested. After the second group 5
        // remain, so 5 are requested. At 0 remaining, replay ends and SESSION_REPLAY_ENDED is
        // broadcast.
        if (replayingSession && nReceivedBlocksFromRequest == nRequestedBlocks) {
            command = null;
            nReceivedBlocksFromRequest = 0;
            int remainingBlocks = sessionTotalBlocks - (currentBlockAddress - sessionFirstBlockAddress);

            replayingSession = remainingBlocks != 0;

            if (replayingSession) {
                int nBlocksToBeSent = Math.min(remainingBlocks, 10);
                try {
                    getSDCardBlockGroup(currentBlockAddress, nBlocksToBeSent);
                } catch (PLUXException e) {
                    Logger.e(TAG, e.getMessage());
                }
            } else {
                Intent returnIntent = new Intent("info.telvavo.api.ACTION_EVENT_AVAILABLE");
                returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                returnIntent.putExtra("info.telvavo.api.EXTRA_EVENT", Event.SESSION_REPLAY_ENDED);
                context.sendBroadcast(returnIntent);
            }
        }
    }

    /**
     * Check the previous command to verify if the device properties were already updated or it is
     * still necessary to update them.
     *
     * @param previousCommand The previous command.
     * @param replyResult     The reply result.
     */
    private void checkPreviousCommand(Bioplux previousCommand, Parcelable replyResult) {
        if (previousCommand == null) return;
        try {
            switch (previousCommand) {
                case VERSION:
                    if (replyResult instanceof PLUXDevice) {
                        deviceProperties.setPath(bluetoothDeviceAddress);
                        deviceProperties.setProductID(((PLUXDevice) replyResult).getProductIdentifier());
                        deviceProperties.setHwVersion(((PLUXDevice) replyResult).getHardwareVersion());
                        deviceProperties.setFwVersion(((PLUXDevice) replyResult).getFirmwareVersion());
                        getDescription();
                    } else {
                        // Any VERSION reply that is not a PLUXDevice sends the version request
                        // again. The properties chain does not move on until a device description
                        // is decoded.
                        getVersion();
                    }

                    break;

                case DESCRIPTION:
                    deviceProperties.setDescription(((CommandReplyString) replyResult).getCommandReply());
                    getUniqueIdentifier();

                    break;

                case GET_UID:
                    deviceProperties.setUid(((DeviceUniqueIdentifier) replyResult).getIdentifier());
                    // Clearing commandProperties ends the properties chain. Later replies are
                    // broadcast directly again.
                    commandProperties = null;

                    Intent returnIntent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                    returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                    returnIntent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", deviceProperties);
                    context.sendBroadcast(returnIntent);

                    break;

                case READ_HEADER_BLOCK:
                    if (replyResult == null) {
                        broadcastSessions();
                        break;
                    }

                    if (replyResult instanceof CommandReplyString) {
                        Intent intent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
                        intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
                        intent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", replyResult);
                        context.sendBroadcast(intent);

                        if (commandDecoder != null) commandDecoder.resetBlockCounter();

                        lastSessionList.clear();
                        sessionList.clear();
                        currentSession = 0;
                        checkingSessionList = false;

                    } else {
                        sessionList.add(currentSession, (Session) replyResult);
                        currentSession++;
                        // Each Session reply triggers the read of the next header. This chain
                        // continues until a null reply ends it through broadcastSessions, or a
                        // CommandReplyString reply ends it early.
                        getSessions();
                    }

                    break;

                default:
                    break;
            }
        } catch (PLUXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check and broadcast the type of event.
     *
     * @param eventType   The type of event.
     * @param eventBytes  The bytes of event.
     * @param returnIntent The intent to be broadcast.
     */
    private void checkTypeOfEvent(Event eventType, byte[] eventBytes, Intent returnIntent) {
        switch (eventType) {
            case CLOCK_SYNCHRONIZATION:
                // Masked with 0xFF so clock ids above 127 are not shown as negative.
                int clockId = eventBytes[2] & 0xFF;
                Logger.d(TAG, "clockId: " + clockId);
                break;

            case BATTERY_LEVEL_EVENT:
            case GESTURE_FEATURES_EVENT:
            case I_2_C_EVENT:
            case SENSOR_ID_CHANGE:
            case ON_BODY_EVENT:
            case TEST:
                break;

            case DISCONNECT:
                stopDataStreamTimerTask();

                try {
                    returnIntent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", CommandDecoder.DisconnectEventType.fromFirstByte(eventBytes[2]));
                } catch (Exception e) {
                    Logger.e(TAG, e.getMessage());
                }

                break;

            case DIGITAL_INPUT_CHANGE:
                // A digital input event shorter than 8 bytes is dropped without any broadcast.
                // This is the only event path that skips the sendBroadcast at the end.
                if (eventBytes.length < 8) return;

                DigitalInputChange digitalInputChange = commandDecoder.decodeDigitalInputChange(eventBytes, false);
                digitalInput = digitalInputChange.getState();
                returnIntent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", digitalInputChange);
                break;

            case SCHEDULE_CHANGE:
                // The third byte is read unsigned. 0 moves the state to SESSION_ONGOING and 1
                // moves it back to CONNECTED. 2 is only logged, and other values change nothing.
                switch (eventBytes[2] & 0xFF) {
                    case 0:
                        setState(States.SESSION_ONGOING);
                        Logger.d(TAG, "started Scheduled session");
                        break;
                    case 1:
                        setState(States.CONNECTED);
                        Logger.d(TAG, "Ended Scheduled session");
                        break;
                    case 2:
                        Logger.e(TAG, "Scheduled session could not start");
                        break;
                }
                break;

            case BIOBRUX_STATE_CHANGED:
                returnIntent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", commandDecoder.decodeBioBruxState(eventBytes, false));
                break;

            case BIOBRUX_CALIBRATION:
                returnIntent.putExtra("info.telvavo.api.EXTRA_EVENT_DATA", BitwiseOperations.mergeBytes(eventBytes[2], eventBytes[3]));
                break;

            default:
                Logger.e(TAG, "unknown event");
                break;
        }

        // All other event types are broadcast, including unknown ones, with whatever extra data
        // the switch attached.
        context.sendBroadcast(returnIntent);
    }

    /**
     * Broadcast sessions .
     */
    private void broadcastSessions() {
        // An empty list is reported as the string "NO SESSIONS" instead of an empty Sessions
        // object. Either way the collected list becomes lastSessionList, which replaySDCardSession
        // reads, before the reply goes out, so a caller may replay as soon as it has the list.
        Parcelable replyParcelable = new Sessions(new ArrayList<>(sessionList)); // a copy: sessionList is cleared below
        if (sessionList.isEmpty()) {
            replyParcelable = new CommandReplyString("NO SESSIONS");
        }

        if (commandDecoder != null) commandDecoder.resetBlockCounter();


        lastSessionList.clear();
        lastSessionList.addAll(sessionList);
        sessionList.clear();
        currentSession = 0;
        checkingSessionList = false;

        Intent returnIntent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
        returnIntent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
        returnIntent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", replyParcelable);
        context.sendBroadcast(returnIntent);
    }


    /**
     * Tests if an event CRC is valid.
     *
     * @param eventBytes The event's bytes.
     * @return True if the CRC is valid, False otherwise.
     */
    private boolean testEventCRC(byte[] eventBytes) {
        // The last byte is a CRC-8 over every byte before it. For example, in a 4-byte event, byte
        // 3 is checked against the CRC of bytes 0 to 2. An empty array throws, so callers pass at
        // least one byte.
        byte crc = eventBytes[eventBytes.length - 1];
        return (crc == BiopluxCRC.getCrc8(Arrays.copyOfRange(eventBytes, 0, eventBytes.length - 1)));
    }

}
