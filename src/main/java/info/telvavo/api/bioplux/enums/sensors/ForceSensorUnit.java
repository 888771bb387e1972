/*
 * Maps a force sensor unit byte to its unit constant.
 */
package info.telvavo.api.bioplux.enums.sensors;

public enum ForceSensorUnit {
    NOT_DEFINED((byte) 0x00), KG((byte) 0x01), G((byte) 0x02), N((byte) 0x03),LB((byte) 0x04);

    private final byte unitForceSensorByte;

    ForceSensorUnit(byte unitForceSensorByte) {
        this.unitForceSensorByte = unitForceSensorByte;
    }

    /**
     * Any byte without a matching constant returns NOT_DEFINED, the same result as 0x00, so
     * callers cannot tell the two apart.
     */
    public static ForceSensorUnit getForceSensorUnit(byte unitByte){

        for(ForceSensorUnit fsv : values()){
            if(fsv.unitForceSensorByte == unitByte){
                return fsv;
            }
        }

        return NOT_DEFINED;
    }

}
