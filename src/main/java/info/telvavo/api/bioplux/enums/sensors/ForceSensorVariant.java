package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link ForceSensorVariant} enum class holds the variants that a force sensor can have.
 */
public enum ForceSensorVariant {

    /**
     * The legacy BTH model FSR 400
     */
    FSR_400((byte) 0x31),

    /**
     * The legacy BTH model FSR 402
     */
    FSR_402((byte) 0x32),

    /**
     * The legacy BTH model FSR 406
     */
    FSR_406((byte) 0x33),

    /**
     * Flexiforce A201 - 100
     */
    FLEXIFORCE_A201_100((byte) 0x34),

    /**
     * VISHAI 0327
     */
    VISHAI_0327((byte) 0x35), 

    /**
     * Flintec BK2
     */
    FLINTEC_BK2((byte) 0x36),

    /**
     * The unknown or unsupported force variant. 
     */
    UNKNOWN((byte) 0xFF);

    /**
     * Code from the sensor's answer. It must stay distinct per constant, because the lookup stops
     * at the first match in declaration order.
     */
    private final byte answerVariantByte;

    ForceSensorVariant(byte answerVariantByte) {
        this.answerVariantByte = answerVariantByte;
    }

    /**
     * Gets the ForceSensorVariant according to the force sensor answer byte. 
     *
     * @param answerByte The byte representing the force sensor variant.
     * @return The ForceSensorVariant.
     */
    public static ForceSensorVariant getForceSensorVariant(byte answerByte){

        for(ForceSensorVariant fsv : values()){
            if(fsv.answerVariantByte == answerByte){
                return fsv;
            }
        }

        // Codes outside 0x31 to 0x36, and 0xFF itself, all yield UNKNOWN, so callers never receive
        // null.
        return ForceSensorVariant.UNKNOWN;
    }
}
