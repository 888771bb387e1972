/*
 * Maps each supported sensor to a numeric type ID, a short label, per-axis labels, units and a
 * printf-style number format. getSensorTypeByTypeID turns an incoming type ID into a constant, and
 * getFormat joins the number format with the units into one pattern for printing a value.
 */
package info.telvavo.internal.sensors.api.enums;

/**
 * Sensor types the Plux Sensor API supports.
 */
public enum SensorType {
    /**
     * Constants built with four arguments keep the default "%.1f" format, so for ACCELEROMETER
     * getFormat returns "%.1f m/s²".
     */
    ACCELEROMETER(1, "Acc", " m/s\u00B2", new String[]{"xAcc", "yAcc", "zAcc"}),
    ACCELEROMETER_UNCALIBRATED(35, "AccUnc", " m/s\u00B2", new String[]{"xAccUnc", "yAccUnc", "zAccUnc", "xBias", "yBias", "zBias"}),
    LINEAR_ACCELERATION(10, "LinAcc", " m/s\u00B2", new String[]{"xLinAcc", "yLinAcc", "zLinAcc"}),
    GRAVITY(9, "Grav", " m/s\u00B2", new String[]{"xGrav", "yGrav", "zGrav"}),
    GYROSCOPE(4, "Gyr", " rad/s", new String[]{"xGyr", "yGyr", "zGyr"}),
    GYROSCOPE_UNCALIBRATED(16, "GyrUnc", " rad/s", new String[]{"xGyrUnc", "yGyrUnc", "zGyrUnc", "xDrift", "yDrift", "zDrift"}),
    ROTATION_VECTOR(11, "Rot", "", new String[]{"xRot", "yRot", "zRot", "scalarRot"}),
    /**
     * These counting sensors show whole numbers with "%.0f". STEP_COUNTER's pattern is
     * "%.0fSteps", so 42 prints as "42Steps".
     */
    SIGNIFICANT_MOTION(17, "SigMotion", "%.0f", "", new String[]{"SigMotion"}),
    STEP_COUNTER(19, "StepsC", "%.0f", "Steps", new String[]{"Steps"}),
    STEP_DETECTOR(18, "StepsD", "%.0f", "", new String[]{"Detected"}),
    GAME_ROTATION_VECTOR(15, "GameRot", "", new String[]{"xGameRot", "yGameRot", "zGameRot", "scalarRot"}),
    GEOMAGNETIC_ROTATION_VECTOR(20, "GeoMagRot", "", new String[]{"xGeoMagRot", "yGeoMagRot", "zGeoMagRot", "scalarRot"}),
    MAGNETIC_FIELD(2, "Mag", " \u03BCT", new String[]{"xMag", "yMag", "zMag"}),
    MAGNETIC_FIELD_UNCALIBRATED(14, "MagUnc", " \u03BCT", new String[]{"xMagUnc", "yMagUnc", "zMagUnc", "xBias", "yBias", "zBias"}),
    PROXIMITY(8, "Prox", "cm", new String[]{"distance"}),
    AMBIENT_TEMPERATURE(13, "Temp", " \u00B0C", new String[]{"Temp."}),
    LIGHT(5, "Light", "lux", new String[]{"Light"}),
    PRESSURE(6, "Pressure", " hPa", new String[]{"Pressure"}),
    // The units end the axis label's format string, so the percent sign is doubled.
    RELATIVE_HUMIDITY(12, "Humidity", " %%", new String[]{"Humidity"}),
    /**
     * The labels follow the order of the array that SensorDataFrame builds for GPS frames:
     * latitude, longitude, then altitude when the location has one.
     */
    GPS(-55, "GPS", " NA", new String[]{"Latitude", "Longitude", "Altitude"});

    /**
     * The initializer runs before either constructor body, so this stays "%.1f" unless the
     * five-argument constructor overwrites it.
     */
    private String format = "%.1f";
    private int sensorTypeID;
    private String sensorLabel;
    private String units;
    private String[] labels;


    SensorType(int sensorTypeID, String sensorLabel, String format, String units, String[] labels) {
        this.sensorTypeID = sensorTypeID;
        this.sensorLabel = sensorLabel;
        this.format = format;
        this.units = units;
        this.labels = labels;
    }

    SensorType(int sensorTypeID, String sensorLabel, String units, String[] labels) {
        this.sensorTypeID = sensorTypeID;
        this.sensorLabel = sensorLabel;
        this.units = units;
        this.labels = labels;
    }

    /**
     * @return Integer of the sensor type ID
     */
    public int getSensorTypeID() {
        return sensorTypeID;
    }

    /**
     * Scans every constant and returns the one whose ID matches, or null when none does, so
     * callers must handle null. For example, 4 gives GYROSCOPE and 3 gives null.
     */
    public static SensorType getSensorTypeByTypeID(int typeId) {
        SensorType result = null;

        for (SensorType sensorType : SensorType.values()) {
            if (sensorType.getSensorTypeID() == typeId)
                result = sensorType;
        }
        return result;
    }


    public String getSensorLabel() {
        return sensorLabel;
    }

    /**
     * @return {@link String} with the units of the sensor (e.g. m/s² for accelerometer)
     */
    public String getUnits() {
        return units;
    }

    public String[] getLabels() {
        return labels;
    }

    /**
     * The units are appended directly after the number format, so LIGHT gives "%.1flux" and
     * PRESSURE gives "%.1f hPa".
     */
    public String getFormat() {
        return format + units;
    }
}
