package info.telvavo.api.bioplux;

import android.content.Context;

import info.telvavo.api.CommandProperties;
import info.telvavo.api.DeviceCommunication;
import info.telvavo.api.DeviceProperties;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.enums.Bioplux;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.bioplux.utils.sdCard.Session;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.States;
import info.telvavo.api.interfaces.OnBytesReceived;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed;
import info.telvavo.api.utils.DeviceSourceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the bioplux transports: the command state shared by classic Bluetooth and BLE, the
 * properties query run on every connection, and the checks applied to replies and frames.
 */
public abstract class BiopluxCommunication extends DeviceCommunication implements OnSDCardBlockDataParsed {

    /**
     * Command awaiting its reply; null when none is pending.
     */
    protected Bioplux command;
    protected final CommandDecoder commandDecoder = new CommandDecoder(this);
    /**
     * Non-null while the properties query (VERSION, DESCRIPTION, GET_UID) runs.
     */
    protected CommandProperties commandProperties;
    protected DeviceProperties deviceProperties = new DeviceProperties();

    protected int frequencyDivisor = 1;
    protected int nChannels;
    protected int digitalInput;
    protected final List<DeviceSourceInfo> deviceSourceInfo = new ArrayList<>();

    //region SD card sessions
    protected final List<Session> sessionList = new ArrayList<>();
    protected final List<Session> lastSessionList = new ArrayList<>();
    protected int currentSession;
    protected boolean checkingSessionList;
    protected boolean replayingSession;
    protected int sessionFirstBlockAddress, currentBlockAddress, sessionTotalBlocks, nRequestedBlocks, nReceivedBlocksFromRequest;
    //endregion

    protected boolean isUpdateFirmwareOn;
    protected boolean isBiopluxFrameEnabled = true;

    protected final OnDataAvailable callback;
    protected final OnBiopluxError onErrorCallback;
    protected OnBytesReceived onBytesReceivedCallback;

    public BiopluxCommunication(Context context, OnDataAvailable callback, OnBiopluxError onErrorCallback) {
        super(context);
        this.callback = callback;
        this.onErrorCallback = onErrorCallback;
    }

    public BiopluxCommunication(Context context, OnBiopluxError onErrorCallback) {
        this(context, null, onErrorCallback);
    }

    /**
     * Frames reach OnDataAvailable as BiopluxFrame objects when enabled, else as arrays.
     */
    public void setBiopluxFrameEnabled(boolean biopluxFrameEnabled) {
        isBiopluxFrameEnabled = biopluxFrameEnabled;
    }

    /**
     * Starts the properties query; its last reply broadcasts the filled DeviceProperties.
     */
    @Override
    public void getProperties() throws PLUXException {
        deviceProperties = new DeviceProperties();
        commandProperties = Bioplux.PROPERTIES.getCommand(null);
        getVersion();
    }

    /**
     * Bioplux devices start with a base frequency and sources; see start(float, List).
     */
    @Override
    public void start(int frequency, int[] sources) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
    }

    /**
     * Called on every decoded reply: the pending command is answered, so it is cleared, and the
     * replies to START and END move the state on. READ_BLOCKS stays pending: its blocks follow the
     * reply, and the replay clears it once they are in.
     */
    protected void testCommandReply() {
        if (Bioplux.START.equals(command)) {
            setState(States.ACQUISITION_OK);
        } else if (Bioplux.END.equals(command)) {
            setState(States.CONNECTED);
        }
        if (!Bioplux.READ_BLOCKS.equals(command))
            command = null;
    }

    /**
     * Reports the frames lost before this one: consecutive frames step by the frequency divisor
     * and the counter wraps at 15 bits; a repeated sequence number is not a gap.
     */
    protected void testSequenceNumber(int sequence) {
        int step = (sequence - previousSeq) & 0x7FFF;
        if (step != 0 && step != frequencyDivisor && callback != null) {
            callback.onDataLost(bluetoothDeviceAddress, step / frequencyDivisor - 1);
        }
    }

    protected void setNumberOfChannels(List<Source> sources) {
        deviceSourceInfo.clear();
        nChannels = 0;
        for (Source source : sources) {
            int channels = checkNumberOfEnabledChannels(source.getChannelMask());
            deviceSourceInfo.add(new DeviceSourceInfo(source.getPort(), source.getnBits(), channels));
            nChannels += channels;
        }
    }

    public abstract void addSchedule(long startTime, long duration, int nRepetitions, long repeatPeriod, float baseFreq, List<Source> sources) throws PLUXException;

    public abstract void getSchedules() throws PLUXException;

    public abstract void deleteSchedule(long startTime) throws PLUXException;

    public abstract void deleteAllSchedules() throws PLUXException;

    public abstract void stopRunningSchedule() throws PLUXException;

    public abstract void getSDCardSize() throws PLUXException;

    public abstract void getSessions() throws PLUXException;

    public abstract void replaySDCardSession(int sessionFirstBlockAddress, int sessionTotalBlocks, int nFrames) throws PLUXException;

    public abstract void eraseSDCardSessions() throws PLUXException;

    public abstract void getDescription() throws PLUXException;

    public abstract void getVersion() throws PLUXException;

    public abstract void getUniqueIdentifier() throws PLUXException;

    public abstract void getBattery() throws PLUXException;

    public abstract void reset() throws PLUXException;

    public abstract void getTime() throws PLUXException;

    public abstract void setTime(long time) throws PLUXException;

    public abstract void getBioBruxState() throws PLUXException;

    public abstract void update() throws PLUXException;

    public abstract void setParameter(int port, int paramAdd, byte[] paramArray) throws PLUXException;

    public abstract void firmwareUpdated() throws PLUXException;

    public abstract void sendByteArray(byte[] array) throws PLUXException;

    public abstract void getSensors() throws PLUXException;
}
