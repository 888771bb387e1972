/*
 * Product identifiers for PLUX devices, stored as major/minor pairs. getPID packs a pair into one
 * 16-bit product ID, with the major in the high byte and the minor in the low byte. getByProductID
 * splits an ID back into its pair and searches with getByPID, which falls back to
 * BIOSIGNALSPLUX8CH when no pair matches.
 */
package info.telvavo.api.enums;

public enum PluxDevicesPID
{
    BIOPLUX1(1, 1),
    BIOSIGNALSPLUX8CH(2, 1),
    BIOSIGNALSPLUX4CH(2, 2),
    BIOSIGNALSPLUXPRO(2, 5),
    MOTIONPLUX(2, 10),
    OPENBANPLUX(2, 20),
    OPENBANPLUX2(2, 21),
    FNIRS(2, 30),
    STIMPLUX(3, 1),
    USB_DATA_CABLE(4, 1),
    GESTUREWATCH(5, 1),
    MUSCLEBAN(5, 2),
    BITALINO1(6, 1),
    BITALINO2(6, 2);

    private int majorPID;
    private int minorPID;

    PluxDevicesPID(int major, int minor)
    {
        this.majorPID = major;
        this.minorPID = minor;
    }

    public int getMajorPID()
    {
        return majorPID;
    }

    public int getMinorPID()
    {
        return minorPID;
    }

    public static PluxDevicesPID getByPID(int major, int minor) throws Exception
    {
        for (PluxDevicesPID devicesPID : values())
            if (devicesPID.majorPID == major && devicesPID.minorPID == minor)
                return devicesPID;

        return BIOSIGNALSPLUX8CH;
    }

    public int getPID()
    {
        // Example: MUSCLEBAN (5, 2) packs to 0x0502, which is 1282.
        return (((majorPID << 8) & 0xFFFF) | (minorPID & 0xFF));
    }

    public static PluxDevicesPID getByProductID(int productId)
    {
        // Reverses getPID, so 1282 splits into major 5 and minor 2.
        int major = (productId >> 8) & 0xff;
        int minor = productId & 0xff;
        PluxDevicesPID devicesPID = null;
        try
        {
            devicesPID = getByPID(major, minor);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return devicesPID;
    }
}
