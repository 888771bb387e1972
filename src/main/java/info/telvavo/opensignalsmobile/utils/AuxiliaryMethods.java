package info.telvavo.opensignalsmobile.utils;

import info.telvavo.opensignalsmobile.enums.SensorType;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class containing auxiliary methods.
 *
 */
public class AuxiliaryMethods {

    /**
     * Convert integer list to primitive integer array.
     * @param list  the integer list.
     * @return the integer array.
     */
    public static int[] toArray(List<Integer> list) {
        // A null list throws NullPointerException here; an empty list yields an empty array.
        int ret[] = new int[list.size()];
        int i = 0;
        for (Iterator<Integer> it = list.iterator(); it.hasNext(); i++ ) {
            // Unboxing a null element throws NullPointerException.
            ret[i] = it.next();
        }
        return ret;
    }

    /**
     * Conversion of an array of bits into its decimal value.
     *
     * @param bits  array of bits, least significant bit first. Only entries equal to 1 are counted.
     *
     * @return  decimal value corresponding to the bits.
     */
    public static int binaryToInt(int[] bits) {
        int value = 0;
        for (int bit = 0; bit < bits.length; bit++) {
            if (bits[bit] == 1) {
                // Math.pow gives a double that += narrows back to int. Example: {1, 0, 1} gives 1
                // + 4 = 5.
                value += Math.pow(2, bit);
            }
        }

        return value;
    }

    /**
     * Verification that a sensor is digital.
     *
     * @param sensorName    The sensor name.
     *
     * @return  'false' - analog, 'true' - digital.
     */
    public static boolean isDigitalSensor(String sensorName) {
        // A null sensorName throws NullPointerException. These three types are the ones the SpO2
        // variant mapping produces.
        if (sensorName.equals(SensorType.FNIRS.getName()) || sensorName.equals(SensorType.SPO2_FINGER.getName()) || sensorName.equals(SensorType.SPO2_ARM.getName()))
            return true;

        return false;
    }

    /**
     * Formats data file length based on its size in bytes.
     * @param fileLength  Size of the file in bytes.
     *
     * @return  The correctly formatted file size.
     */
    public static String getFileSizeString(long fileLength) {
        // Also keeps zero away from log10 below, which would give negative infinity.
        if (fileLength <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The floor of log base 1024 picks the unit. Example: 1536 gives about 1.057, so 1, and
        // prints "1.5 KB".
        int digitGroups = (int) (Math.log10(fileLength) / Math.log10(1024));
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
        return decimalFormat.format(fileLength / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

}
