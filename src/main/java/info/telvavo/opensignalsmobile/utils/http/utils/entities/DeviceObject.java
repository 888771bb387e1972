package info.telvavo.opensignalsmobile.utils.http.utils.entities;

import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.managers.config.Device;

import java.util.List;

/**
 * One device of an acquisition in the usage statistics: the device, the sensors of its active
 * channels, its resolution in bits, sampling rate and frequency divisor (-1 where they do not
 * apply).
 */
public class DeviceObject {

    private final Device device;
    private final List<SensorType> sensorTypes;
    private final int resolution;
    private final int samplingRate;
    private final int frequencyDivisor;

    public DeviceObject(Device device, List<SensorType> sensorTypes, int resolution, int samplingRate, int frequencyDivisor) {
        this.device = device;
        this.sensorTypes = sensorTypes;
        this.resolution = resolution;
        this.samplingRate = samplingRate;
        this.frequencyDivisor = frequencyDivisor;
    }

    public Device getDevice() {
        return device;
    }

    public List<SensorType> getSensorTypes() {
        return sensorTypes;
    }

    public int getResolution() {
        return resolution;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public int getFrequencyDivisor() {
        return frequencyDivisor;
    }
}
