package info.telvavo.internal.sensors.api.enums;

/**
 * Possible types of communication the Plux Sensor API supports.
 */
public enum CommunicationType {
    /**
     * Unknown type of communication.
     */
    UNKNOWN(0x00),
    /**
     * Bluetooth classic.
     */
    BTH(0x01),
    /**
     * Bluetooth Low Energy.
     */
    BLE(0x02),
    /**
     * Bluetooth classic or Bluetooth Low Energy.
     */
    DUAL(0x03),
    /**
     * Internal communication type.
     */
    INTERNAL(-77);

    private int id;

    CommunicationType(int id) {
        this.id = id;
    }

    public static CommunicationType getById(int id) {
        for (CommunicationType type : values()) {
            if (type.id == id)
                return type;
        }
        throw new IllegalArgumentException("Unable to find the type of communication: " + id);
    }
}
