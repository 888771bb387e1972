package info.telvavo.opensignalsmobile.interfaces;

import info.telvavo.opensignalsmobile.enums.PLUXDevices;

/**
 * Interface for a Sensor
 */
public interface Sensor {

    /** Returns the name of the current {@link Sensor}. */
    String getName();

    /** Returns the String filename for the subjacent {@link Sensor}. */
    String getTxtFileName(PLUXDevices device);

    /** Returns the converted value with all the inclusive calculations. */
    float getConvertedValue(PLUXDevices device, int nBit, int value);

    /** Returns the corresponding maxValue of the {@link Sensor}. */
    float getMax(PLUXDevices device, int nBit);

    /** Returns the corresponding minValue of the {@link Sensor}. */
    float getMin(PLUXDevices device, int nBit);

    /** Returns the String format for the subjacent {@link Sensor}. */
    String getStringFormat();
}
