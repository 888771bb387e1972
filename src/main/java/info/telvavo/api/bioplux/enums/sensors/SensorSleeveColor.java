package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link SensorSleeveColor} enum class defines the possible colors that a bioplux sensor sleeve
 * can have
 */
public enum SensorSleeveColor {

    /**
     * The default color when it is not possible to identify the color
     */
    UNKNOWN((byte) 0x00),
    /**
     * The color for sensor sleeve with color black
     */
    BLACK((byte) 0x01),
    /**
     * The color for sensor sleeve with color grey
     */
    GRAY((byte) 0x02),
    /**
     * The color for sensor sleeve with color white
     */
    WHITE((byte) 0x03),
    /**
     * The color for sensor sleeve with color dark blue
     */
    DARK_BLUE((byte) 0x04),
    /**
     * The color for sensor sleeve with color light blue
     */
    LIGHT_BLUE((byte) 0x05),
    /**
     * The color for sensor sleeve with color red
     */
    RED((byte) 0x06),
    /**
     * The color for sensor sleeve with color green
     */
    GREEN((byte) 0x07),
    /**
     * The color for sensor sleeve with color yellow
     */
    YELLOW((byte) 0x08),
    /**
     * The color for sensor sleeve with color orange
     */
    ORANGE((byte) 0x09),
    /**
     * The color for sensor sleeve with color light green
     */
    LIGHT_GREEN((byte) 0x0A),
    /**
     * The color for sensor sleeve with color brown
     */
    BROWN((byte) 0x0B);

    /**
     * Color code as sent by the device. UNKNOWN holds 0x00, so a zero code and an unrecognized
     * code give the same result and cannot be told apart.
     */
    private final byte sleeveColorByte;

    SensorSleeveColor(byte sleeveColorByte) {
        this.sleeveColorByte = sleeveColorByte;
    }

    /**
     * Gets the sensor sleeve color.
     *
     * @param colorByte the sensor sleeve color defined in Communication Protocol for MCU BioPLUX and
     *                  the BioPLUX Family
     * @return the color of the sensor sleeve.
     */
    public static SensorSleeveColor getSensorSleeveColor(byte colorByte){

        // Checks constants in declaration order. Codes must stay unique, because a duplicate would
        // make the later constant unreachable.
        for(SensorSleeveColor colorValue : values()){
            if(colorValue.sleeveColorByte == colorByte){
                return colorValue;
            }
        }

        // Codes beyond 0x0B fall back here, never to null.
        return SensorSleeveColor.UNKNOWN;
    }
}
