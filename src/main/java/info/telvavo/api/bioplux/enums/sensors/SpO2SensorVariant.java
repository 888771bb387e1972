/*
 * Maps an SpO2 sensor variant byte to its constant.
 */
package info.telvavo.api.bioplux.enums.sensors;

public enum SpO2SensorVariant {

    FINGER((byte) 0x46),
    LIMB((byte) 0x4C),
    HEAD((byte) 0x48),
    UNKNOWN((byte) 0xFF);

    private final byte answerVariantByte;

    SpO2SensorVariant(byte answerVariantByte) {
        this.answerVariantByte = answerVariantByte;
    }

    /**
     * Compares bytes directly, so a received 0xFF matches UNKNOWN itself; any other unmatched byte
     * also falls through to UNKNOWN.
     */
    public static SpO2SensorVariant getSpO2SensorVariant(byte answerByte) {
        for (SpO2SensorVariant variant : values()) {
            if (variant.answerVariantByte == answerByte) {
                return variant;
            }
        }

        return SpO2SensorVariant.UNKNOWN;
    }
    
}
