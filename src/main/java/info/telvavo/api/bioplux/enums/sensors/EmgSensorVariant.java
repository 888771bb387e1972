package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link EmgSensorVariant} enum class holds the variants that an EMG sensor can have.
 */
public enum EmgSensorVariant {

    /**
     * An EMG sensor in it's standard configuration
     */
    STANDARD((byte) 0x30),

    /**
     * An EMG sensor with a vaginal prove connected to it 
     */
    VAGINAL_PROBE((byte) 0x31), 

    /**
     * An unknown or unsupported EMG sensor variant. 
     */
    UNKNOWN((byte) 0xFF);

    /**
     * Code the device reports for this variant. Each constant needs a distinct value, because
     * lookup returns only the first match in declaration order.
     */
    private final byte answerVariantByte;

    EmgSensorVariant(byte answerVariantByte) {
        this.answerVariantByte = answerVariantByte;
    }

    /**
     * Gets the EmgSensorVariant according to the EMG sensor answer byte. 
     *
     * @param answerByte The byte representing the EMG sensor variant.
     * @return The EmgSensorVariant.
     */
    public static EmgSensorVariant getEmgSensorVariant(byte answerByte){

        for(EmgSensorVariant esv : values()){
            if(esv.answerVariantByte == answerByte){
                return esv;
            }
        }

        // Any byte without a matching constant maps to UNKNOWN, never null. A received 0xFF
        // matches UNKNOWN directly.
        return EmgSensorVariant.UNKNOWN;
    }
}
