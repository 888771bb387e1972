/*
 * Holds the state every sensor shares: its type, whose enum name serves as the sensor name, a
 * sampling period that subclasses fill in, and a resolution array.
 */
package info.telvavo.internal.sensors.api.utils.sensors.base;

import info.telvavo.internal.sensors.api.enums.SensorType;

public abstract class BaseSensor {
    /**
     * Uses the runtime subclass name, so a GPS instance logs under GPS.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected SensorType sensorType;
    /**
     * Stays 0 until a subclass's initSensor sets it; the unit depends on the subclass.
     */
    protected int samplingPeriod = 0;
    protected int [] resolution = null;

    public BaseSensor(SensorType sensorType){
        this.sensorType = sensorType;
    }

    public String getSensorName() {
        return sensorType.name();
    }

    public int getSamplingPeriod() {
        return samplingPeriod;
    }

    public int[] getSensorResolution() {
        return resolution;
    }


}
