/*
 * Acts as the abstract base for one acquisition device: it tracks the device's state from
 * broadcasts and writes the acquired frames to a file. connectDevice sets up an OpenSignals file
 * and header, except for Android devices. It then starts a writer thread whose Handler appends
 * frames in the order it receives them. A second Handler, on the main looper, passes data and
 * digital-input events to the IClientEvaluator. Both Handlers expect messages built with the
 * what-codes and Bundle keys declared here. The writer reads numberOfChannels and
 * channelsPosition, which initSaveFile computes, and uses the instance lock so that it never
 * appends while the file is being closed or deleted.
 */
package info.telvavo.opensignalsmobile.managers.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;

import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.bitalino.BITalinoFrame;
import info.telvavo.api.enums.States;
import info.telvavo.file.SaveFile;
import info.telvavo.file.pluxDevices.Sensor;
import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorSleeveColorResource;
import info.telvavo.opensignalsmobile.interfaces.BiosignalspluxConfiguration;
import info.telvavo.opensignalsmobile.interfaces.IClientEvaluator;
import info.telvavo.opensignalsmobile.managers.SharedPreferencesManager;
import info.telvavo.opensignalsmobile.managers.config.BiosignalsDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;
import info.telvavo.opensignalsmobile.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public abstract class DeviceManager extends BroadcastReceiver {
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * These what-codes are for the main-thread handler. They reuse the values 0 to 2 of the
     * file-thread codes below, but each set goes to its own Handler, so they never meet.
     */
    protected final int ON_DATA_AVAILABLE = 0;
    protected final int ON_DIGITAL_INPUT_CHANGED = 1;
    protected final int ON_EBAD_CHMASK = 2;
    /**
     * The handler checks for FRAME_PARCELABLE first; only if that key is absent does it read the
     * FRAME int array together with DIGITAL_INPUT.
     */
    protected final String FRAME = "info.telvavo.opensignalsmobile.managers.base.DeviceManager.FRAME";
    protected final String FRAME_PARCELABLE = "info.telvavo.opensignalsmobile.managers.base.DeviceManager.FRAME_PARCELABLE";
    protected final String DIGITAL_INPUT = "info.telvavo.opensignalsmobile.managers.base.DeviceManager.DIGITAL_INPUT";
    protected final String DIGITAL_CHANNELS = "info.telvavo.opensignalsmobile.managers.base.DeviceManager.DIGITAL_CHANNELS";
    /**
     * The writer thread is replaced on each connect and quit and cleared on disconnect.
     */
    protected HandlerThread mHandlerThread;
    protected Handler mHandlerThreadHandler;
    /**
     * When set, a session with saving switched off skips all file work, and files go straight into
     * the configured folder instead of a timestamped subfolder.
     */
    protected final boolean isVisualizationEnabled;
    protected boolean isUpdateReceiverRegistered = false;
    protected final AcquisitionDevice acquisitionDevice;
    /**
     * Stays null until initSaveFile runs, so getOpenSignalsFolderPath returns null before a file
     * has been set up.
     */
    protected String openSignalsFullFolderPath;
    protected String openSignalsFileName;
    protected Context activityContext;
    protected IClientEvaluator clientEvaluator;
    protected int envelopeLength = 10;
    protected boolean isMeanCalculationNeeded = false;
    protected int valueCounter = 0;
    protected Device device;
    // message types for the file handler thread
    protected final int BIOPLUX_DATA_AVAILABLE = 0;
    protected final int BITALINO_DATA_AVAILABLE = 1;
    protected final int ANDROID_DATA_AVAILABLE = 2;
    /**
     * Formatted as yyyy-MM-dd_HH-mm-ss to name the per-acquisition subfolder when visualization is
     * off.
     */
    protected final long timeStamp;
    protected final int numberOfFrames;
    protected final String openSignalsFolder;
    /**
     * Already ends in an underscore, so the file name reads prefix_address_time.
     */
    protected final String openSignalsFileNamePrefix;
    protected SaveFile openSignalsFile = null;
    /**
     * Keyed by sensor type for Android data; the Android writer case does nothing while this map
     * is null.
     */
    protected HashMap<SensorType, SaveFile> sensorFiles = null;
    /**
     * Gates both the header write and closeSaveFile; a file whose init failed twice is never
     * closed through closeSaveFile.
     */
    protected boolean successfulFileInit = false;
    /**
     * Counts the analog columns of a saved row. A Bioplux row is this plus 2 wide, and a BITalino
     * row is this plus 5.
     */
    protected int numberOfChannels = 0;
    /**
     * Maps each active BITalino column to its hardware channel index; for example, the mask
     * {1,0,1,0,0,0} gives {0,2}.
     */
    protected int[] channelsPosition = new int[]{};
    /**
     * Becomes true only at the end of initSaveFile, after the header step, and stays false if that
     * step returns early.
     */
    protected boolean isReadyToSaveData = false;
    protected States currentState = States.NO_CONNECTION;
    protected BiosignalspluxConfiguration biosignalspluxConfiguration;
    /**
     * Bound to the main looper, so every client callback runs on the UI thread whatever thread
     * posted the message.
     */
    protected Handler handler;

    public DeviceManager(Context context, AcquisitionDevice acquisitionDevice, Device device, boolean isVisualizationEnabled,
                         long timeStamp, int numberOfFrames) {
        this.activityContext = context;
        this.device = device;
        this.acquisitionDevice = acquisitionDevice;
        this.isVisualizationEnabled = isVisualizationEnabled;
        this.timeStamp = timeStamp;
        this.numberOfFrames = numberOfFrames;
        this.openSignalsFolder = SharedPreferencesManager.getInstance().getFolderName();
        this.openSignalsFileNamePrefix = SharedPreferencesManager.getInstance().getFilePrefix() + "_";
        this.handler = new Handler(activityContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive before a client is set are dropped, not queued.
                if (clientEvaluator == null) return;

                if (msg.what == ON_DATA_AVAILABLE) {
                    Bundle bData = msg.getData();
                    if (bData.containsKey(FRAME_PARCELABLE)) {
                        Parcelable parcelable = bData.getParcelable(FRAME_PARCELABLE);
                        clientEvaluator.onDataAvailable(acquisitionDevice, parcelable);
                    } else {
                        int[] frame = bData.getIntArray(FRAME);
                        // If the Bundle has no DIGITAL_INPUT entry, the digital state is reported
                        // as 0.
                        int digitalInput = bData.getInt(DIGITAL_INPUT, 0);
                        clientEvaluator.onDataAvailable(acquisitionDevice, frame, digitalInput);
                    }
                } else if (msg.what == ON_DIGITAL_INPUT_CHANGED) {
                    Bundle bData = msg.getData();
                    // An array of digital channels takes precedence over a single digital-input
                    // value.
                    if (bData.containsKey(DIGITAL_CHANNELS)) {
                        int[] channels = bData.getIntArray(DIGITAL_CHANNELS);
                        clientEvaluator.onDigitalChannelsChanged(acquisitionDevice, channels);
                    } else {
                        int digitalInput = bData.getInt(DIGITAL_INPUT, 0);
                        clientEvaluator.onDigitalInputChanged(acquisitionDevice, digitalInput);
                    }
                } else if (msg.what == ON_EBAD_CHMASK) {
                    clientEvaluator.onBadSourcesDefined(acquisitionDevice);
                } else {
                    Logger.e(TAG, "unknown message");
                }
            }
        };
    }

    /**
     * This client gets state changes only while no biosignalsplux configuration is set (see
     * onReceive).
     */
    public void setClientEvaluator(IClientEvaluator clientEvaluator) {
        this.clientEvaluator = clientEvaluator;
    }

    /**
     * Once set, connectDevice does no file or thread setup, and state changes go to the
     * configuration instead of the client.
     */
    public void setBiosignalsConfiguration(BiosignalspluxConfiguration configuration) {
        this.biosignalspluxConfiguration = configuration;
    }

    public void connectDevice() {
        // A visualization-only session with saving disabled gets neither a file nor a writer
        // thread.
        if (isVisualizationEnabled && !SharedPreferencesManager.getInstance().isSaveFileEnabled()) {
            return;
        }

        if (biosignalspluxConfiguration != null) return;

        // Android devices get no OpenSignals file here; their rows go to sensorFiles instead.
        if (!device.getPluxDevice().equals(PLUXDevices.ANDROID)) {
            initSaveFile();
        }

        // The thread starts after initSaveFile, so numberOfChannels and channelsPosition are
        // already set when the first frames arrive.
        initBackgroundHandlerThread();
    }

    /**
     * Closes the file and stops the file handler thread
     */
    public void disconnectDevice() {
        // closeSaveFile acts only if the file initialised successfully.
        closeSaveFile();

        if (mHandlerThread != null) {
            // quit() stops the looper without handling messages still in its queue, so frames
            // posted but not yet written are not saved.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }

    /**
     * Closes and deletes the file
     */
    public synchronized void deleteFile() {
        if (openSignalsFile != null) {
            try {
                openSignalsFile.closeFile();
                openSignalsFile.deleteFile();
                openSignalsFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void startAcquisition();

    public abstract void stopAcquisition();

    public abstract void finish();

    /**
     * Registers this receiver for device updates
     */
    public void initUpdateReceiver() {
        // Call this once per registration, and pair it with closeUpdateReceiver on the same
        // context.
        activityContext.registerReceiver(this, makeIntentFilter());
        // The flag lets closeUpdateReceiver skip unregistering a receiver that was never
        // registered, or was already unregistered.
        isUpdateReceiverRegistered = true;
    }

    public void closeUpdateReceiver() {
        if (isUpdateReceiverRegistered) {
            // unregisterReceiver throws for a receiver that is not registered, which the flag
            // prevents.
            activityContext.unregisterReceiver(this);
            isUpdateReceiverRegistered = false;
        }
    }

    /**
     * BroadcastReceiver for receiving the state of the device.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "info.telvavo.api.ACTION_STATE_CHANGED":
                // The identifier is compared with device.getAddress(), so it has to carry the
                // address in the same format.
                String identifier = intent.getStringExtra("info.telvavo.api.IDENTIFIER");
                States state = (States) intent.getSerializableExtra("info.telvavo.api.EXTRA_STATE_CHANGED");
                // Only this device's broadcasts set its state and reach the callbacks.
                if (!identifier.equals(device.getAddress())) return;
                // The state is stored before any callback runs, so getCurrentState already
                // reflects it inside those callbacks.
                currentState = state;
                Logger.d(TAG, identifier + " -> " + state.name());
                // A biosignalsplux configuration takes precedence: when one is set, the client is
                // not told about state changes.
                if (biosignalspluxConfiguration == null && clientEvaluator != null) {
                    clientEvaluator.onDeviceStateChanged(acquisitionDevice, state);
                } else if (biosignalspluxConfiguration != null) {
                    biosignalspluxConfiguration.onDeviceStateChanged(acquisitionDevice, state);
                }
                break;
            default:
                // The other actions in the filter, such as command replies and data, reach this
                // branch in this class and are only logged.
                Logger.e(TAG, "Unknown action: " + action);
                break;
        }
    }

    public abstract void testDigitalInput(int[] mask);

    private IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("info.telvavo.api.ACTION_STATE_CHANGED");
        intentFilter.addAction("info.telvavo.api.ACTION_COMMAND_REPLY");
        intentFilter.addAction("info.telvavo.api.ACTION_DATA_AVAILABLE");
        // BITalino devices are not subscribed to event broadcasts; all other devices are.
        if (!isBITalino(device))
            intentFilter.addAction("info.telvavo.api.ACTION_EVENT_AVAILABLE");
        intentFilter.addAction("info.telvavo.api.ACTION_DEVICE");
        return intentFilter;
    }

    /**
     * Synchronized so that the writer's append and this close never overlap. Setting the reference
     * to null afterwards is what makes later writer messages skip.
     */
    private synchronized void closeSaveFile() {
        if (successfulFileInit && openSignalsFile != null) {
            try {
                openSignalsFile.closeFile();
                openSignalsFile = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initSaveFile() {
        // A reconnect (the data logger's retry) comes here again: the earlier file is closed
        // first, so that its rows are flushed.
        closeSaveFile();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        // With visualization on, files share the base folder; otherwise each acquisition gets its
        // own subfolder named after timeStamp.
        openSignalsFullFolderPath = isVisualizationEnabled ?
                openSignalsFolder : openSignalsFolder + File.separator + df.format(timeStamp);
        openSignalsFile = new SaveFile(activityContext, openSignalsFullFolderPath, true);
        // Colons are stripped from the address, so "AA:BB" becomes "AABB"; the time appended is
        // when the file is created, not timeStamp.
        openSignalsFileName = openSignalsFileNamePrefix + new String(device.getAddress()).replace(":", "") + "_" +
                new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
        // The file is initialised at most twice, a second try after a first failure, and the
        // result decides whether a header is written.
        successfulFileInit = openSignalsFile.initFile(openSignalsFileName, true);
        if (!successfulFileInit)
            successfulFileInit = openSignalsFile.initFile(openSignalsFileName, true);

        List<info.telvavo.file.pluxDevices.Device> deviceList = new ArrayList<>();
        info.telvavo.file.pluxDevices.Device deviceFile = new info.telvavo.file.pluxDevices.Device();
        // The sampling rate is stored as a short, so rates above 32767 would wrap.
        deviceFile.setBaseFrequency((short) device.getSamplingRate());
        deviceFile.setCommunicationType(device.getCommunication().name());
        deviceFile.setFirmwareVersion(device.getFirmwareVersion());
        deviceFile.setIdentifier(device.getAddress());

        // The chosen name is passed back through PLUXDevices.getByName when BITalino sensor types
        // are resolved, so this mapping also affects sensor naming.
        if (isBITalino2(device))
            deviceFile.setName("bitalino_rev");
        else if (device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN))
            deviceFile.setName("musclebanplux");
        else if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXFNIRS))
            deviceFile.setName("fnirs");
        else if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO))
            deviceFile.setName("biosignalsplux_hybrid8");
        else
            deviceFile.setName(device.getPluxDevice().name().toLowerCase());

        if (isBITalino(device)) {
            deviceFile.setHasDigitalInput(false);
            deviceFile.setBaseFrequency((short) device.getSamplingRate());
            // Both values come from the same channel array, so the position array is exactly as
            // long as the count of active channels.
            numberOfChannels = getBITalinoActiveChannels(device.getChannels());
            channelsPosition = getBITalinoChannelsPosition(numberOfChannels, device.getChannels());
            int[] channels = device.getChannels();
            // channelIndex advances only on active channels. For the mask {1,0,1,0,0,0}, i=0 gives
            // position 0 and sensor A1, and i=2 gives position 2 and sensor A3.
            for (int i = 0, channelIndex = 0; i < channels.length; i++) {
                if (channels[i] == 1) {
                    short analogChannel = (short) (channelsPosition[channelIndex] + 1); // file does only accept channel
                    // 1->5 instead of 0->4
                    Sensor sensor = new Sensor();
                    sensor.setChannel(analogChannel);
                    sensor.setFrequencyDivisor((short) 1);
                    if (channelsPosition[channelIndex] < 4) { // 10 bits for 4 first channels
                        sensor.setResolution((short) 10);
                    } else { // 6 bits for analog channels 5 and 6
                        sensor.setResolution((short) 6);
                    }
                    // The sensor type is read from the slot of the raw channel index i, not from
                    // the compacted column index.
                    sensor.setType(device.getSensors()[i].getTxtFileName(PLUXDevices.getByName(deviceFile.getName())));
                    sensor.setName("A" + analogChannel);
                    deviceFile.getSensorList().add(sensor);
                    channelIndex++;
                }
            }
        } else {
            deviceFile.setHasDigitalInput(true);
            // Here each source gives one sensor row, and a source whose channel mask is 3 gives
            // two.
            if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUX) || device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
                // This assumes the Device is a BiosignalsDevice.
                numberOfChannels = ((BiosignalsDevice) device).getSources().size();
                String sleeveColor;
                for (Source source : ((BiosignalsDevice) device).getSources()) {
                    Sensor sensor = new Sensor();
                    sensor.setChannel((short) source.getPort());
                    sensor.setFrequencyDivisor((short) source.getFreqDivisor());
                    sensor.setResolution((short) source.getnBits());
                    // Ports are 1-based, so port p reads sensor slot p-1.
                    sensor.setType(device.getSensors()[source.getPort() - 1].getTxtFileName(device.getPluxDevice()));
                    sensor.setName(device.getSensors()[source.getPort() - 1].getTxtFileName(device.getPluxDevice()));
                    sleeveColor = null;
                    // A sleeve colour is written only when the colour array reaches this port;
                    // otherwise the row has none.
                    if (((BiosignalsDevice) device).getSensorSleeveColor() != null && ((BiosignalsDevice) device).getSensorSleeveColor().length > source.getPort() - 1) {
                        sleeveColor = SensorSleeveColorResource.getSensorSleeveColorString(((BiosignalsDevice) device).getSensorSleeveColor()[source.getPort() - 1]).toLowerCase();
                        sensor.setSleeveColor(sleeveColor);
                    }
                    deviceFile.getSensorList().add(sensor);
                    // Mask 3 has two channel bits set, so a second row is added at port+1 with the
                    // same type and colour, and the column count grows. For example, two sources,
                    // one of them with mask 3, give 3 columns.
                    if (source.getChannelMask() == 3) { // add 2nd layer for biosignalsplux EDA sensor
                        sensor = new Sensor();
                        sensor.setChannel((short) (source.getPort() + 1));
                        sensor.setFrequencyDivisor((short) source.getFreqDivisor());
                        sensor.setResolution((short) source.getnBits());
                        sensor.setType(device.getSensors()[source.getPort() - 1].getTxtFileName(device.getPluxDevice()));
                        sensor.setName(device.getSensors()[source.getPort() - 1].getTxtFileName(device.getPluxDevice()));
                        if (sleeveColor != null)
                            sensor.setSleeveColor(sleeveColor);
                        deviceFile.getSensorList().add(sensor);
                        ++numberOfChannels;
                    }
                }
            } else if (device.getPluxDevice().equals(PLUXDevices.BIOSIGNALSPLUXSOLO) || device.getPluxDevice().equals(PLUXDevices.MUSCLEBAN)) {
                // For these devices the column count comes from the bits of the source masks,
                // while the sensor rows come from device.getChannels().
                numberOfChannels = 0;
                for (Source source : ((BiosignalsDevice) device).getSources()) {
                    // A mask of 0b00000011 adds 2 columns.
                    numberOfChannels += checkNumberOfEnabledChannels(source.getChannelMask());
                }
                int[] channels = device.getChannels();
                for (int i = 0; i < channels.length; i++) {
                    if (channels[i] == 1) {
                        Sensor sensor = new Sensor();
                        sensor.setChannel((short) (i + 1));
                        sensor.setFrequencyDivisor((short) 1);
                        sensor.setResolution((short) 16);
                        sensor.setType(device.getSensors()[i].getTxtFileName(device.getPluxDevice()));
                        sensor.setName(device.getSensors()[i].getTxtFileName(device.getPluxDevice()));
                        deviceFile.getSensorList().add(sensor);
                    }
                }
            } else {
                // fNIRS and any other device type count columns as the 1-entries in the channel
                // array.
                numberOfChannels = getFNIRSActiveChannels(device.getChannels());
                int[] channels = device.getChannels();
                for (int i = 0; i < channels.length; i++) {
                    if (channels[i] == 1) {
                        Sensor sensor = new Sensor();
                        sensor.setChannel((short) (i + 1));
                        sensor.setFrequencyDivisor((short) 1);
                        sensor.setResolution((short) 16);
                        sensor.setType(device.getSensors()[i].getTxtFileName(device.getPluxDevice()));
                        sensor.setName(device.getSensors()[i].getTxtFileName(device.getPluxDevice()));
                        deviceFile.getSensorList().add(sensor);
                    }
                }
            }
        }
        deviceList.add(deviceFile);

        try {
            // A failed init skips the header and returns early, so isReadyToSaveData stays false.
            if (openSignalsFile == null || !successfulFileInit) return;
            if (isBITalino(device))
                openSignalsFile.setBITalinoHeader(deviceList);
            else
                openSignalsFile.setHeader(deviceList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isReadyToSaveData = true;
    }

    /**
     * Any previous writer thread is stopped first, so only one writer thread can be appending to
     * the file.
     */
    private void initBackgroundHandlerThread() {
        // Any previous writer thread is quit and replaced, so each connect gets a fresh
        // thread and handler.
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mHandlerThread = new HandlerThread("FileHandlerThread");
        mHandlerThread.start();

        // Messages to this handler are handled one at a time on the writer thread, so rows are
        // written in the order they were posted.
        mHandlerThreadHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BIOPLUX_DATA_AVAILABLE: // Bioplux Data
                        // a missing frame is saved as zeros
                        int[] frame = new int[numberOfChannels + 2];
                        // Two payload shapes are accepted: a BiopluxFrame, or a raw int array with
                        // the sequence in arg1 and the digital input in arg2.
                        if (msg.obj instanceof BiopluxFrame) {
                            BiopluxFrame biopluxFrame = (BiopluxFrame) msg.obj;
                            if (biopluxFrame != null && openSignalsFile != null) {
                                // copy data into a single int array for saving
                                frame[0] = biopluxFrame.getSequence();
                                frame[1] = biopluxFrame.getDigitalInput();
                                // This needs at least numberOfChannels analog values; the copy
                                // fails on a shorter array.
                                System.arraycopy(biopluxFrame.getAnalogData(), 0, frame, 2, numberOfChannels);
                            }
                        } else {
                            int[] analogData = (int[]) msg.obj;
                            if (analogData != null && openSignalsFile != null) {
                                // copy data into a single int array for saving
                                frame[0] = msg.arg1;
                                frame[1] = msg.arg2;

                                // A raw array shorter than the configured column count is dropped
                                // whole rather than padded.
                                if (numberOfChannels > analogData.length) return;
                                System.arraycopy(analogData, 0, frame, 2, numberOfChannels);
                            }
                        }
                        // the file is closed and cleared on the main thread
                        synchronized (DeviceManager.this) {
                            if (openSignalsFile == null) return;
                            openSignalsFile.appendToFile(frame);
                        }
                        break;
                    case BITALINO_DATA_AVAILABLE: // Bitalino Data
                        // The row is laid out as sequence, four digital values, then the analog
                        // columns.
                        int[] frameBitalino = new int[numberOfChannels + 5];
                        BITalinoFrame bf = (BITalinoFrame) msg.obj;
                        if (bf == null || openSignalsFile == null) return;

                        frameBitalino[0] = bf.getSequence();
                        // Digital inputs 0 and 1 are inverted before saving: a 0 reading is stored
                        // as 1, and any other value as 0. Inputs 2 and 3 are stored as read.
                        frameBitalino[1] = bf.getDigital(0) == 0 ? 1 : 0;
                        frameBitalino[2] = bf.getDigital(1) == 0 ? 1 : 0;
                        frameBitalino[3] = bf.getDigital(2);
                        frameBitalino[4] = bf.getDigital(3);

                        int[] analogData = new int[numberOfChannels];
                        for (int i = 0; i < numberOfChannels; i++)
                            analogData[i] = bf.getAnalog(channelsPosition[i]);
                        System.arraycopy(analogData, 0, frameBitalino, 5, numberOfChannels);
                        synchronized (DeviceManager.this) {
                            if (openSignalsFile == null) return;
                            openSignalsFile.appendToFile(frameBitalino);
                        }
                        break;
                    // Each row is tab-separated with a trailing tab: a timestamp of 5 with the
                    // data {1.0, 2.5} becomes "5\t1.0\t2.5\t\n".
                    case ANDROID_DATA_AVAILABLE: // Android sensor data
                        SensorDataFrame sensorDataFrame = (SensorDataFrame) msg.obj;
                        StringBuilder dataLine = new StringBuilder();
                        dataLine.append(sensorDataFrame.getTimestamp()).append("\t");
                        for (float sensorFrame : sensorDataFrame.getData()) {
                            dataLine.append(sensorFrame).append("\t");
                        }
                        dataLine.append("\n");
                        if (sensorFiles == null) return;
                        // There must be a file in sensorFiles for each sensor type that sends
                        // data.
                        sensorFiles.get(sensorDataFrame.getSensorType()).appendToFile(String.valueOf(dataLine));
                        break;
                }
            }
        };
    }

    /**
     * Only entries equal to exactly 1 count as active; {1,0,1,1} gives 3.
     */
    private int getBITalinoActiveChannels(int[] channels) {
        int c = 0;
        for (int i : channels) {
            if (i == 1) ++c;
        }
        return c;
    }

    private int getFNIRSActiveChannels(int[] channels) {
        int c = 0;
        for (int i : channels)
            if (i == 1) ++c;
        return c;
    }

    /**
     * numberOfChannels must equal the number of 1-entries in channelMask, or the position array
     * overflows or keeps trailing zeros.
     */
    private int[] getBITalinoChannelsPosition(int numberOfChannels, int[] channelMask) {
        int[] position = new int[numberOfChannels];
        int c = 0;
        for (int i = 0; i < channelMask.length; i++)
            if (channelMask[i] == 1) position[c++] = i;
        return position;
    }

    private boolean isBITalino(Device device) {
        return device.getPluxDevice().equals(PLUXDevices.BITALINO) || device.getPluxDevice().equals(PLUXDevices.BITALINO2);
    }

    private boolean isBITalino2(Device device) {
        return device.getPluxDevice().equals(PLUXDevices.BITALINO2);
    }

    public States getCurrentState() {
        return currentState;
    }

    /**
     * Only the reference is replaced. The file layout and channel counts stay as they were until
     * the next connectDevice, but onReceive matches against the new address at once.
     */
    public void updateDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public String getOpenSignalsFolderPath() {
        return openSignalsFullFolderPath;
    }

    /**
     * Holds a single entry under key 0, whose value is null before any file has been set up.
     */
    public HashMap<Integer, String> getFileNames() {
        HashMap<Integer, String> filenames = new HashMap<>();
        filenames.put(0, openSignalsFileName);
        return filenames;
    }

    /**
     * Scans the low 8 bits from the top bit down and counts those that are set; for example, 0x05
     * gives 2, and a byte of -1 gives 8.
     */
    private int checkNumberOfEnabledChannels(byte channelMask) {
        int count = 0;
        for (int i = 0; i < 8; i++) {
            count += ((0b10000000 >>> i) & channelMask) == 0 ? 0 : 1;
        }
        return count;
    }
}
