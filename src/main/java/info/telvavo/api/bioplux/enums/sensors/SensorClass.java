package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link SensorClass} enum class holds the class codes that sensor can have as defined in the
 * Communication Protocol for MCU BioPLUX and the BioPLUX Family
 */
public enum SensorClass {

    /**
     * The byte representing an EMG sensor class
     */
    EMG((byte) 0x01),

    /**
     * The byte representing an ECG sensor class
     */
    ECG((byte) 0x02),

    /**
     * The byte representing an LIGHT sensor class
     */
    LIGHT((byte) 0x03),

    /**
     * The byte representing an EDA sensor class
     */
    EDA((byte) 0x04),

    /**
     * The byte representing an BVP sensor class
     */
    BVP((byte) 0x05),

    /**
     * The byte representing an RESP sensor class
     */
    RESP((byte) 0x06),

    /**
     * The byte representing an XYZ sensor class
     */
    XYZ((byte) 0x07),

    /**
     * The byte representing an SYNC sensor class
     */
    SYNC((byte) 0x08),

    /**
     * The byte representing an EEG sensor class
     */
    EEG((byte) 0x09),

    /**
     * The byte representing an SYNC_ADAP sensor class
     */
    SYNC_ADAP((byte) 0x0A),

    /**
     * The byte representing an SYNC_LED sensor class
     */
    SYNC_LED((byte) 0x0B),

    /**
     * The byte representing an SYNC_SW sensor class
     */
    SYNC_SW((byte) 0x0C),

    /**
     * The byte representing an USB sensor class
     */
    USB((byte) 0x0D),

    /**
     * The byte representing an FORCE sensor class
     */
    FORCE((byte) 0x0E),

    /**
     * The byte representing an TEMP sensor class
     */
    TEMP((byte) 0x0F),

    /**
     * The byte representing an VPROBE sensor class
     */
    VPROBE((byte) 0x10),

    /**
     * The byte representing an BREAKOUT sensor class
     */
    BREAKOUT((byte) 0x11),

    /**
     * The byte representing an SpO2 sensor class
     */
    SpO2((byte) 0x12),

    /**
     * The byte representing an GONI sensor class
     */
    GONI((byte) 0x13),

    /**
     * The byte representing an unknown sensor class
     */
    UNKNOWN((byte) 0x00);

    /**
     * Class code from the device answer. UNKNOWN uses 0x00, so a zero byte matches it directly,
     * unlike the variant enums, which use 0xFF.
     */
    private final byte answerSensorByte;

    SensorClass(byte answerSensorByte) {
        this.answerSensorByte = answerSensorByte;
    }

    /**
     * Gets the SensorClass according to the sensor answerByte defined in Communication Protocol for
     * MCU BioPLUX and the BioPLUX Family 
     *
     * @param answerByte the byte representing the sensor class.
     * @return the SensorClass of the class answered.
     */
    public static SensorClass getSensorClass(byte answerByte){

        // Every call scans all constants. Codes must stay unique, since the first match wins; a
        // new class needs only a new constant with its own code.
        for(SensorClass sc : values()){
            if(sc.answerSensorByte == answerByte){
                return sc;
            
            }
        }

        // Any code above 0x13, or any other unassigned value, maps to UNKNOWN, so the result is
        // never null.
        return SensorClass.UNKNOWN; 
    }
}
