/*
 * Maps each internal sensor constant to the string resource holding its display name, and looks
 * that resource up from a constant's name.
 */
package info.telvavo.opensignalsmobile.enums;

import info.telvavo.opensignalsmobile.R;

/**
 * Enumerator responsible for establishing a link between the internal sensors reference and
 * their string resources.
 */
public enum AndroidSensors {
    ACCELEROMETER(R.string.android_accelerometer),
    ACCELEROMETER_UNCALIBRATED(R.string.android_accelerometer_un),
    LINEAR_ACCELERATION(R.string.android_acceleration),
    GRAVITY(R.string.android_gravity),
    GYROSCOPE(R.string.android_gyroscope),
    GYROSCOPE_UNCALIBRATED(R.string.android_gyroscope_un),
    ROTATION_VECTOR(R.string.android_rotation_vector),
    SIGNIFICANT_MOTION(R.string.android_significant_motion),
    STEP_COUNTER(R.string.android_step_counter),
    STEP_DETECTOR(R.string.android_step_detector),
    GAME_ROTATION_VECTOR(R.string.android_game_rotation_vector),
    GEOMAGNETIC_ROTATION_VECTOR(R.string.android_geo_magnetic_rotation_vector),
    MAGNETIC_FIELD(R.string.android_magnetic_field),
    MAGNETIC_FIELD_UNCALIBRATED(R.string.android_magnetic_field_un),
    PROXIMITY(R.string.android_proximity),
    AMBIENT_TEMPERATURE(R.string.android_ambient_temperature),
    LIGHT(R.string.android_light),
    PRESSURE(R.string.android_pressure),
    RELATIVE_HUMIDITY(R.string.android_relative_humidity),
    GPS(R.string.android_gps);

    /**
     * Resource ID set once by the constructor and read only through getSensorNameResource.
     */
    private int sensorNameResource;

    AndroidSensors(int sensorNameResource) {
        this.sensorNameResource = sensorNameResource;
    }

    /**
     * Assigns a string resource ID to the corresponding sensor.
     */
    public static int getSensorNameResource(String sensorName) {
        // Linear scan comparing name() exactly and case-sensitively, so "GPS" yields
        // R.string.android_gps while "gps" matches nothing.
        for (AndroidSensors sensor : AndroidSensors.values()) {
            if (sensor.name().equals(sensorName)) return sensor.sensorNameResource;
        }
        // Reached for null, empty or unmatched names, since equals returns false for each of them,
        // so callers get the unknown string instead of an exception.
        return R.string.unknown;
    }
}
