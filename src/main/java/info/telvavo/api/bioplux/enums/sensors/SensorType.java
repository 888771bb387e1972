/*
 * Decodes a capability byte into one flag per constant; each constant pairs a bit mask with
 * whether a set bit means true.
 */
package info.telvavo.api.bioplux.enums.sensors;

public enum SensorType {

    ANALOG_PORT((byte) 0x01, false),
    DIGITAL_PORT((byte) 0x02, true),
    GND((byte) 0x04, true),
    IO_CONFIG((byte) 0x08, false),
    ONE_W_COMMUNICATION((byte) 0x10, true),
    SPI_SLAVE((byte) 0x20, true),
    SPI_SLAVE_WITH_INTERRUPT((byte) 0x40, true);

    private byte bitmask;
    private boolean trueWhenBitIsSet;

    SensorType(byte bitmask, boolean trueWhenBitIsSet){
        this.bitmask = bitmask;
        this.trueWhenBitIsSet = trueWhenBitIsSet;
    }

    /**
     * Array slots follow declaration order, so reordering constants moves slots; e.g. 0x03 gives
     * ANALOG_PORT false (bit set, inverted), DIGITAL_PORT true, GND false, IO_CONFIG true (bit
     * clear, inverted).
     */
    public static boolean[] getConnectionCapabilities(byte capabilityByte){
        boolean[] connectionCapabilities = new boolean[SensorType.values().length];
        int i = 0;

        for(SensorType st : SensorType.values()){
            byte bitmask = st.bitmask;
            connectionCapabilities[i] = ((bitmask & capabilityByte) == bitmask) == st.trueWhenBitIsSet;
            i++;
        }

        return connectionCapabilities;
    }
}
