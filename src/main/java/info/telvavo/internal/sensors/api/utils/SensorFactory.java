package info.telvavo.internal.sensors.api.utils;

import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.internal.sensors.api.utils.sensors.ClassicSensor;
import info.telvavo.internal.sensors.api.utils.sensors.GPS;
import info.telvavo.internal.sensors.api.utils.sensors.base.BaseSensor;

/**
 * Factory class that provides methods to get an instance of a sensor.
 */
public class SensorFactory {
    /**
     * Creates the sensor implementation matching the given sensor type.
     *
     * @param sensorType - Sensor type as enum to get the class instance from.
     * @return instance of the class for the given sensor. Null if no implementation could be found for the given sensor.
     */
    public static BaseSensor getSensor(SensorType sensorType) {
        BaseSensor sensor = null;

        switch (sensorType) {
            case ACCELEROMETER:
            case ACCELEROMETER_UNCALIBRATED:
            case LINEAR_ACCELERATION:
            case GRAVITY:
            case GYROSCOPE:
            case GYROSCOPE_UNCALIBRATED:
            case ROTATION_VECTOR:
            case STEP_COUNTER:
            case STEP_DETECTOR:
            case SIGNIFICANT_MOTION:
            case MAGNETIC_FIELD:
            case MAGNETIC_FIELD_UNCALIBRATED:
            case GAME_ROTATION_VECTOR:
            case GEOMAGNETIC_ROTATION_VECTOR:
            case PROXIMITY:
            case LIGHT:
            case AMBIENT_TEMPERATURE:
            case RELATIVE_HUMIDITY:
            case PRESSURE:
                sensor = new ClassicSensor(sensorType);
                break;
            case GPS:
                sensor = new GPS(sensorType);
                break;
        }

        return sensor;
    }
}
