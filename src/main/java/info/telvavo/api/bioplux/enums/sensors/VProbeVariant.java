package info.telvavo.api.bioplux.enums.sensors;

/**
 * The {@link VProbeVariant} enum class holds the variants that a VPROBE can have.
 */
public enum VProbeVariant {

    /**
     * The literal 01 is octal in Java. Its value is 1, the same as in decimal, so the matching
     * code is 0x01.
     */
    PELVEXISER_IQ((byte) 01),

    UNKNOWN((byte) 0xFF);

    private final byte answerVariantByte;

    VProbeVariant(byte answerVariantByte) {
        this.answerVariantByte = answerVariantByte;
    }

    /**
     * Gets the VProbeVariant according to the VPROBE answer byte. 
     *
     * @param answerByte The byte representing the VPROBE.
     * @return The VProbeVariant for the vprobe sensor.
     */
    public static VProbeVariant getVProbeSensorVariant(byte answerByte){

        // Any other byte, including 0x00, resolves to UNKNOWN rather than null.
        for(VProbeVariant vsv : values()){
            if(vsv.answerVariantByte == answerByte){
                return vsv;
            }
        }

        return VProbeVariant.UNKNOWN;
    }
    
}
