/*
 * Adds the descriptor fields every identified sensor shares to BaseSensor's uid and port. The full
 * constructor passes uid and port up and stores the rest as given. Only the class, type and sleeve
 * colour can be read back.
 */
package info.telvavo.api.bioplux.utils.sensors.base;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;

/**
 * The properties every identified sensor reports: its class, type flags, sleeve colour and
 * descriptor fields.
 */
public abstract class SensorProperties extends BaseSensor {

    protected int formatVersion;
    protected SensorClass sensorClass;
    protected int serialNumber;
    protected int hwVersion;
    protected SensorType sensorType;
    protected long timestamp;
    protected SensorSleeveColor sensorSleeveColor;

    /**
     * Leaves every field at its default, so a subclass using it must fill them itself.
     */
    protected SensorProperties() {
    }

    public SensorProperties(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion,
                            SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, port);
        this.formatVersion = formatVersion;
        this.sensorClass = sensorClass;
        this.serialNumber = serialNumber;
        this.hwVersion = hwVersion;
        this.sensorType = sensorType;
        this.timestamp = timestamp;
        this.sensorSleeveColor = sensorSleeveColor;
    }

    public SensorClass getSensorClass() {
        return sensorClass;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public SensorSleeveColor getSensorSleeveColor() {
        return sensorSleeveColor;
    }
}
