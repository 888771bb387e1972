package info.telvavo.api.enums;

public enum PLUXDevices
{
    BIOPLUX,
    BIOSIGNALSPLUX,
    BITALINO,
    BITALINO2,
    MUSCLEBAN,
    GESTUREPLUX,
    OPENBANPLUX,
    OPENBANPLUX2,
    FNIRS,
    BIOSIGNALSPLUXPRO;

    /**
     * The first case-insensitive substring match in declaration order wins. If nothing matches,
     * the result is BIOSIGNALSPLUX.
     */
    public static PLUXDevices getByName(String deviceName)
    {
        for (PLUXDevices devices : values())
            if (deviceName.toLowerCase().contains(devices.name().toLowerCase()))
                return devices;

        return BIOSIGNALSPLUX;
    }
}
