package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link TempSensorVariant} enum class holds the variants that a temperature sensor can have.
 */
public enum TempSensorVariant {

    MA100GG_103_A((byte) 0x31),

    UNKNOWN((byte) 0xFF);

    /**
     * Only one real code, 0x31, is known; every other byte resolves to UNKNOWN.
     */
    private final byte answerVariantByte;
    TempSensorVariant(byte answerVariantByte) {
        this.answerVariantByte = answerVariantByte;
    }

    /**
     * Gets the TempSensorVariant according to the temperature sensor answer byte. 
     *
     * @param answerByte The byte representing the temperature sensor variant.
     * @return The TempSensorVariant for the sensor variant.
     */
    public static TempSensorVariant getTempSensorVariant(byte answerByte){

        // The scan stops at the first match, so a second constant with 0x31 would never be
        // returned.
        for(TempSensorVariant tsv : values()){
            if(tsv.answerVariantByte == answerByte){
                return tsv;
            }
        }

        return TempSensorVariant.UNKNOWN;
    }
    
    
}
