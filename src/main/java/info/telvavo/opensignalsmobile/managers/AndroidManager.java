package info.telvavo.opensignalsmobile.managers;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import info.telvavo.api.enums.States;
import info.telvavo.file.SaveFile;
import info.telvavo.file.pluxDevices.Sensor;
import info.telvavo.internal.sensors.api.MobileDeviceCommunication;
import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.interfaces.OnDataAvailable;
import info.telvavo.internal.sensors.api.utils.SensorDataFrame;
import info.telvavo.opensignalsmobile.enums.AcquisitionDevice;
import info.telvavo.opensignalsmobile.managers.base.DeviceManager;
import info.telvavo.opensignalsmobile.managers.config.AndroidDevice;
import info.telvavo.opensignalsmobile.managers.config.Device;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Manages the phone's own sensors. It keeps the latest frame per sensor, lets a timer push those
 * frames to the handler, and can write one file per selected sensor.
 */
public class AndroidManager extends DeviceManager implements OnDataAvailable {

    /**
     * An timer that is responsible of starting the {@link #dataTimerTask}
     * If this timer is not running there is no way the data of the inside Sensors those of {@link SensorType} are beeing shown.
     */
    private Timer timer;

    /**
     * An TimerTask that is responsible of putting the lastest frame inside the self defined handler.
     * The {@link #timer} runs it in intervals derived from the samplingRate of the {@link Device} and the number of frames.
     */
    private TimerTask dataTimerTask;

    /** An HashMap of the Frames that were last received from the respective sensors. */
    private final ConcurrentHashMap<SensorType, SensorDataFrame> sensorLastFrame = new ConcurrentHashMap<>();

    /** An instance of the inside communication API. */
    private MobileDeviceCommunication deviceCommunication;

    /** The number of selected sensors, not counting GPS. */
    private int nClassicSensors;

    /**
     * An HashMap to store all the channels and its respective assigned filename.
     */
    private final HashMap<Integer, String> fileNameHashMap = new HashMap<>();

    public AndroidManager(Context activityContext, AcquisitionDevice acquisitionDevice, Device device, boolean isVisualizationEnabled, long timeStamp, int numOfFrames) {
        super(activityContext, acquisitionDevice, device, isVisualizationEnabled, timeStamp, numOfFrames);
    }

    /**
     * Provides a list of the inside sensors.
     *
     * @return a list of the available sensors
     */
    public List<SensorType> getAvailableSensors() {
        // Needs connectDevice first, since deviceCommunication is only created there.
        return deviceCommunication.getAvailableSensors();
    }

    @Override
    public void connectDevice() {
        super.connectDevice();

        if (deviceCommunication == null) {
            // Created once and reused on later reconnects.
            this.deviceCommunication = new MobileDeviceCommunication(activityContext, this);
        }
    }

    @Override
    public void disconnectDevice() {
        // Stops sensor delivery and the timer before the files below are closed.
        stopAcquisition();

        this.currentState = States.DISCONNECTED;

        super.disconnectDevice();

        if (sensorFiles != null) {
            for (Map.Entry<SensorType, SaveFile> entry : sensorFiles.entrySet()) {
                try {
                    entry.getValue().closeFile();
                } catch (IOException e) {
                    // A failed close is logged and the remaining files are still closed.
                    e.printStackTrace();
                }
            }
            // Nulled so that a second disconnect skips closing.
            sensorFiles = null;
        }
    }

    @Override
    public void finish() {
    }

    @Override
    public void testDigitalInput(int[] channelOutput) {
    }

    @Override
    public void deleteFile() {
        // Needs sensorFiles to be set, i.e. after initSensorFiles and before disconnectDevice.
        for (Map.Entry<SensorType, SaveFile> entry : sensorFiles.entrySet()) {
            try {
                entry.getValue().closeFile();
                entry.getValue().deleteFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startAcquisition() {
        // The timer starts first, but it sends nothing until nClassicSensors frames have arrived.
        startDataVisualizationTimer();

        // Files are written when visualization is off or when saving is enabled in preferences.
        if (!isVisualizationEnabled || SharedPreferencesManager.getInstance().isSaveFileEnabled()) {
            initSensorFiles();
        }

        deviceCommunication.start(((AndroidDevice) device).getSelectedSensors(), device.getSamplingRate());

        currentState = States.ACQUISITION_OK;
    }

    private void initSensorFiles() {
        var nSignals = ((AndroidDevice) device).getSelectedSensors().size();
        var selectedSensors = ((AndroidDevice) device).getSelectedSensors();
        String fileName;

        sensorFiles = new HashMap<>();
        numberOfChannels = selectedSensors.size();

        for (var i = 0; i < nSignals; i++) {
            var type = selectedSensors.get(i);

            // Built from the same timeStamp on every pass, so all sensor files share one folder.
            openSignalsFullFolderPath = openSignalsFolder + File.separator + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(timeStamp);
            sensorFiles.put(type, new SaveFile(activityContext, openSignalsFullFolderPath, true));

            // Uses the current time, not timeStamp, so file names can differ from the folder name
            // and from each other by a second.
            fileName = openSignalsFileNamePrefix + "ANDROID" + "_" + selectedSensors.get(i) + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(Calendar.getInstance().getTime());
            // Keyed by position in the selected sensor list, not by SensorType.
            fileNameHashMap.put(i, fileName);

            var success = sensorFiles.get(type).initFile(fileName, true);

            // One retry. If it also fails, setFileHeader skips the header.
            if (!success) {
                success = sensorFiles.get(type).initFile(fileName, true);
            }

            setFileHeader(type, success);
        }
    }

    /**
     * Builds a header with one Sensor entry per label. The channel is the label index, and divisor
     * and resolution are fixed at 1.
     */
    private void setFileHeader(SensorType type, boolean success) {
        List<info.telvavo.file.pluxDevices.Device> devices = new ArrayList<>();
        var device = new info.telvavo.file.pluxDevices.Device();
        // Sampling rate is narrowed to short.
        device.setBaseFrequency((short) this.device.getSamplingRate());
        device.setCommunicationType(this.device.getCommunication().name());
        device.setFirmwareVersion(this.device.getFirmwareVersion());
        device.setIdentifier(this.device.getAddress());
        device.setName(this.device.getPluxDevice().name().toLowerCase());

        if (type.getLabels() != null) {
            for (int i = 0; i < type.getLabels().length; i++) {
                var sensor = new Sensor();
                sensor.setChannel((short) i);
                sensor.setFrequencyDivisor((short) 1);
                sensor.setResolution((short) 1);
                sensor.setType(type.getLabels()[i]);
                sensor.setName(type.getLabels()[i]);

                device.getSensorList().add(sensor);
            }
        }

        devices.add(device);

        try {
            // Without a file or an initialized file, saving stays disabled
            if (sensorFiles.get(type) == null || !success) {
                return;
            }
            sensorFiles.get(type).setHeader(devices);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shared by all sensors, so one successful header enables saving for every file.
        isReadyToSaveData = true;
    }

    @Override
    public void stopAcquisition() {
        if (deviceCommunication != null) {
            deviceCommunication.stop();
        }
        stopDataVisualizationTimerTask();
    }

    @Override
    public void OnSensorDataAvailable(SensorType sensorType, SensorDataFrame sensorDataFrame) {
        // Only frames marked first are queued for saving, with message code 2. Every frame still
        // updates sensorLastFrame.
        if (mHandlerThreadHandler != null && isReadyToSaveData) {
            if (sensorDataFrame.isFirst()) {
                mHandlerThreadHandler.obtainMessage(ANDROID_DATA_AVAILABLE, sensorDataFrame).sendToTarget();
            }
        }
        // Overwrites the previous frame, so frames between timer ticks never reach the display.
        sensorLastFrame.put(sensorType, sensorDataFrame);
    }

    /**
     * Starts a timer for the data synchronisation and visualisation.
     */
    public void startDataVisualizationTimer() {
        // Period in ms is 1000 / min(rate, frames). For example, rate 100 and 50 frames give 20
        // ms, and 3 gives 333.33, truncated to 333 ms.
        float timeToDraw = (float) 1 / Math.min(device.getSamplingRate(), numberOfFrames) * 1000;

        long timerPeriod = timeToDraw <= 0 ? 100 : (long) timeToDraw;

        // The period is computed before this guard. Calling again while running keeps the old
        // timer and period.
        if (timer != null) return;

        timer = new Timer();
        initializeTimerTask();
        timer.schedule(dataTimerTask, timerPeriod, timerPeriod);
    }

    /**
     * Stops the {@link #timer} if its initialized.
     */
    public void stopDataVisualizationTimerTask() {
        if (timer == null) return;

        timer.cancel();
        // A cancelled java.util.Timer cannot be rescheduled, so it is dropped and a new one is
        // made on the next start.
        timer = null;
    }

    /**
     * Once a frame has been received from at least {@link #nClassicSensors} sensors, {@link #dataTimerTask} sends the last frame of each sensor to the handler.
     */
    private void initializeTimerTask() {
        // GPS is not counted, so sending can begin before any GPS frame arrives.
        nClassicSensors = ((AndroidDevice) device).getSelectedSensors().contains(SensorType.GPS) ?
                (((AndroidDevice) device).getSelectedSensors().size() - 1) :
                ((AndroidDevice) device).getSelectedSensors().size();

        dataTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick resends the latest frame of every sensor, even if unchanged, so the
                // same frame can be sent repeatedly.
                if (sensorLastFrame.size() >= nClassicSensors) {
                    for (SensorDataFrame frame : sensorLastFrame.values()) {
                        Message msg = handler.obtainMessage();
                        msg.what = ON_DATA_AVAILABLE;
                        var bundle = new Bundle();
                        // This key must match the one the handler reads. BITalinoManager uses the
                        // same key.
                        bundle.putParcelable(FRAME_PARCELABLE, frame);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }
        };
    }

    @Override
    public HashMap<Integer, String> getFileNames() {
        // Returns the live map, keyed by sensor index.
        return fileNameHashMap;
    }
}
