/*
 * Error catalogue that pairs each numeric code with a readable message. A static map is built once
 * when the class loads, keyed by each constant's code, so fromValue can turn a code back into its
 * constant. Callers can see these constants through the ErrorType interface.
 */
package info.telvavo.api.enums;

import info.telvavo.api.interfaces.ErrorType;

import java.util.HashMap;
import java.util.Map;

public enum GenericErrorTypes implements ErrorType
{
    ERROR_DEVICE_NOT_FOUND (0, "Bluetooth Device not connected"), 

    ERROR_DEVICE_NOT_CONNECTED (1, "Bluetooth Device not connected"),

    ERROR_DEVICE_ALREADY_CONNECTED (2, "Device already connected."),

    ERROR_DEVICE_NOT_IDLE (3, "Device not in idle mode"),

    ERROR_DEVICE_NOT_IN_ACQUISITION_MODE (4,"Device not is acquisition mode"),

    ERROR_LOST_COMMUNICATION(5,"The communication was lost"),

    ERROR_INVALID_MAC_ADDRESS(6,"MAC address not valid."),

    ERROR_DECODE_INVALID_DATA(7,"Invalid Data"),

    ERROR_COMMAND_REPLY_PENDING(8, "Command reply pending."),

    ERROR_BTH_MANAGER_NOT_AVAILABLE(9, "Unable to initialize BluetoothManager."),

    ERROR_BTH_ADAPTER_NOT_AVAILABLE(10, "Unable to obtain a BluetoothAdapter."),

    ERROR_INVALID_DEVICE_TYPE(11, "Invalid Device Type."),

    ERROR_NOT_SUPPORTED(12, "This method is not supported for this device."),

    /**
     * Integer.MAX_VALUE keeps the catch-all code apart from the consecutive codes 0 to 12.
     */
    ERROR_UNDEFINED (Integer.MAX_VALUE, "Undefined error.");



    private final int value;
    private final String description;

    /**
     * Filled once by the static block below. Each code is distinct, so no entry is overwritten.
     */
    private static Map<Integer, GenericErrorTypes> map = new HashMap<Integer, GenericErrorTypes>();

    static
    {
        for(GenericErrorTypes errorTypes: GenericErrorTypes.values())
            map.put(errorTypes.getValue(), errorTypes);
    }

    GenericErrorTypes(int id, String description)
    {
        this.value=id;
        this.description=description;
    }

    @Override
    public int getValue(){ return this.value;}

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Looks the code up in the map. An unknown code such as 13 yields null, not ERROR_UNDEFINED.
     */
    public static ErrorType fromValue(int value)
    {
        return map.get(value);
    }
}
