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
     * The last case-insensitive substring match in declaration order wins, so a variant
     * (BITALINO2, OPENBANPLUX2, BIOSIGNALSPLUXPRO) is found before the base name it contains.
     * If nothing matches, the result is BIOSIGNALSPLUX.
     */
    public static PLUXDevices getByName(String deviceName)
    {
        for (int i = values().length - 1; i >= 0; i--)
            if (deviceName.toLowerCase().contains(values()[i].name().toLowerCase()))
                return values()[i];

        return BIOSIGNALSPLUX;
    }
}
