/*
 * Turns bioplux API sensor objects into the app's SensorType values. getSensorType picks a type
 * from the sensor's class. For three sensor classes it also checks getSensorClass. Force and SpO2
 * sensors are handed to the two variant helpers, which switch on getSensorVariant. Any case that
 * none of these match becomes RAW.
 */
package info.telvavo.opensignalsmobile.utils;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.utils.sensors.AccSensor;
import info.telvavo.api.bioplux.utils.sensors.DefaultSensor;
import info.telvavo.api.bioplux.utils.sensors.EcgSensor;
import info.telvavo.api.bioplux.utils.sensors.EdaBvpSensor;
import info.telvavo.api.bioplux.utils.sensors.EegGoniRespSensor;
import info.telvavo.api.bioplux.utils.sensors.EmgSensor;
import info.telvavo.api.bioplux.utils.sensors.ForceSensor;
import info.telvavo.api.bioplux.utils.sensors.LightSensor;
import info.telvavo.api.bioplux.utils.sensors.RespSensor;
import info.telvavo.api.bioplux.utils.sensors.SpO2Sensor;
import info.telvavo.api.bioplux.utils.sensors.base.BaseSensor;
import info.telvavo.opensignalsmobile.enums.SensorType;

public class SensorTypeUtils {
    /**
     * Each listed force variant maps to its own FSR level, so FLINTEC_BK2 gives FSR_IV. Any other
     * variant falls back to RAW. A null variant throws NullPointerException when the switch runs,
     * so it never reaches the default branch.
     */
    public static SensorType getForceSensorVariant(ForceSensor sensor) {
        SensorType sensorType;
        switch (sensor.getSensorVariant()) {
            case FSR_400 -> sensorType = SensorType.FSR_I;
            case FSR_402 -> sensorType = SensorType.FSR_II;
            case FSR_406 -> sensorType = SensorType.FSR_III;
            case FLINTEC_BK2 -> sensorType = SensorType.FSR_IV;
            default -> sensorType = SensorType.RAW;
        }

        return sensorType;
    }

    /**
     * HEAD, LIMB and FINGER give FNIRS, SPO2_ARM and SPO2_FINGER. These are the three names that
     * AuxiliaryMethods.isDigitalSensor treats as digital, so this mapping decides which sensors
     * count as digital. A null variant throws NullPointerException, as in the force helper.
     */
    public static SensorType getSpO2SensorVariant(SpO2Sensor sensor) {
        SensorType sensorType;
        switch (sensor.getSensorVariant()) {
            case HEAD -> sensorType = SensorType.FNIRS;
            case LIMB -> sensorType = SensorType.SPO2_ARM;
            case FINGER -> sensorType = SensorType.SPO2_FINGER;
            default -> sensorType = SensorType.RAW;
        }

        return sensorType;
    }

    /**
     * The instanceof checks run in the written order and the first match wins, so a class that
     * extends a listed type takes the branch of whichever type is checked first. A null
     * sensorObject fails every check and returns RAW. A DefaultSensor is TEMP only for
     * SensorClass.TEMP, an EdaBvpSensor is EDA for any class but BVP, and an EegGoniRespSensor is
     * GONIO for any class but EEG.
     */
    public static SensorType getSensorType(BaseSensor sensorObject) {
        return sensorObject instanceof AccSensor ? SensorType.XYZ :
                sensorObject instanceof DefaultSensor ?
                        ((DefaultSensor) sensorObject).getSensorClass().equals(SensorClass.TEMP) ? SensorType.TEMP : SensorType.RAW :
                        sensorObject instanceof EcgSensor ? SensorType.ECG :
                                sensorObject instanceof EdaBvpSensor ?
                                        ((EdaBvpSensor) sensorObject).getSensorClass().equals(SensorClass.BVP) ? SensorType.BVP : SensorType.EDA :
                                        sensorObject instanceof EegGoniRespSensor ?
                                                ((EegGoniRespSensor) sensorObject).getSensorClass().equals(SensorClass.EEG) ? SensorType.EEG : SensorType.GONIO :
                                                sensorObject instanceof EmgSensor ? SensorType.EMG :
                                                        sensorObject instanceof ForceSensor ? getForceSensorVariant((ForceSensor) sensorObject) :
                                                                sensorObject instanceof LightSensor ? SensorType.LUX :
                                                                        sensorObject instanceof RespSensor ? SensorType.RESP :
                                                                                sensorObject instanceof SpO2Sensor ? getSpO2SensorVariant((SpO2Sensor) sensorObject) : SensorType.RAW;
    }
}
