package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link RespSensorVariant} enum class holds the variants that a resp sensor can have.
 */
public enum RespSensorVariant {
    /**
     * A standard piezo resp sensor
     */
    STANDARD_PIEZO((byte) 0x31),

    /**
     * An alternate piezo resp sensor
     */
    ALTERNATE_PIEZO((byte) 0x32),


    /**
     * The unknown or unsupported resp variant. 
     */
    UNKNOWN((byte) 0xFF);

    /**
     * Code from the sensor answer, compared byte to byte. 0xFF is stored as -1, which is also what
     * a received 0xFF byte holds.
     */
    private final byte answerVariantByte;

    RespSensorVariant(byte answerVariantByte) {
        this.answerVariantByte = answerVariantByte;
    }

    /**
     * Gets the RespSensorVariant according to the RESP sensor answer byte. 
     *
     * @param answerByte The byte representing the RESP sensor variant.
     * @return The RespSensorVariant.
     */
    public static RespSensorVariant getRespSensorVariant(byte answerByte){

        for(RespSensorVariant rsv : values()){
            if(rsv.answerVariantByte == answerByte){
                return rsv;
            }
        }

        // Unmatched codes give UNKNOWN rather than null.
        return RespSensorVariant.UNKNOWN;
    }
}
