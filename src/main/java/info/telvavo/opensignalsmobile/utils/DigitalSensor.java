package info.telvavo.opensignalsmobile.utils;

import info.telvavo.opensignalsmobile.enums.SensorType;

import java.io.Serializable;

/**
 * A digital sensor represents a sensor object which is connected to a source which issues digital signal data.
 * A digital signal will not only be converted into its physical unit. It will further be processed via a dedicated algorithmic process,
 * which allows to provide complementary or more comprehensive information can be retrieved from the raw signal.
 */
public class DigitalSensor implements Serializable {
    /**
     * Fixed at construction because there is no setter; the sensor type can still change.
     */
    private int port;
    private SensorType sensorType;
    /**
     * Both currents stay at -1 until their setters are called.
     */
    private int infraRedCurrent = -1;
    private int redCurrent = -1;

    public DigitalSensor(int port , SensorType sensorType){
        this.port = port;
        this.sensorType = sensorType;
    }

    public int getPort(){
        return this.port;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public void setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public int getInfraRedCurrent() {
        return infraRedCurrent;
    }

    public void setInfraRedCurrent(int infraRedCurrent) {
        this.infraRedCurrent = infraRedCurrent;
    }

    public int getRedCurrent() {
        return redCurrent;
    }

    public void setRedCurrent(int redCurrent) {
        this.redCurrent = redCurrent;
    }

    @Override
    public String toString() {
        // Used for logging; it prints -1 for currents that were never set.
        return "DigitalSensor{" +
                "port=" + port +
                ", sensorType=" + sensorType +
                ", infraRedCurrent=" + infraRedCurrent +
                ", redCurrent=" + redCurrent +
                '}';
    }
}
