package info.telvavo.api;

/**
 * UUIDs of the GATT service, characteristic and descriptor the BLE transport uses.
 */
public class PLUXGattAttributes {
    /**
     * Service holding the commands characteristic.
     */
    public static final String DATA_SERVICE = "c566488a-0882-4e1b-a6d0-0b717e652234";
    /**
     * Characteristic written with commands and indicated with replies, events and frames.
     */
    public static final String COMMANDS = "4051eb11-bf0a-4c74-8730-a48f4193fcea";
    /**
     * The standard client characteristic configuration descriptor.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
