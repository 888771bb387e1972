/*
 * Lists which sensor types may be configured for each device model, with extra lists for the
 * biosignalsplux variants. The three static methods share no state, and each call builds a new
 * array.
 */
package info.telvavo.opensignalsmobile.enums.utils;

import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;

public class SensorTypeUtils {
    /**
     * Compares the model with equals, so pluxDevice must not be null. Any model not matched below
     * gets every SensorType.
     */
    public static SensorType[] getSensorsAvailableForDevice(PLUXDevices pluxDevice) {
        if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUX) || pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXPRO)) {
            // BIOSIGNALSPLUX and BIOSIGNALSPLUXPRO share this list. It has the same members in the
            // same order as getSensorsForBiosignalspluxPRO, so a change here usually belongs there
            // too.
            return new SensorType[] {SensorType.BVP, SensorType.CUSTOM, SensorType.DIA, SensorType.ECG,
                    SensorType.EDA, SensorType.EDA_ARM, SensorType.EEG, SensorType.EMG,
                    SensorType.FNIRS, SensorType.FSR_I, SensorType.FSR_II, SensorType.FSR_III,
                    SensorType.FSR_IV, SensorType.GLUC, SensorType.GONIO, SensorType.HANDGR,
                    SensorType.HR, SensorType.MICRO, SensorType.OXI, SensorType.PULSE_OXI,
                    SensorType.RAW, SensorType.RESP, SensorType.SPO2_FINGER, SensorType.SPO2_ARM,
                    SensorType.SYS, SensorType.TEMP, SensorType.XYZ};

        } else if (pluxDevice.equals(PLUXDevices.BITALINO)) {
            // BITALINO2 below gets the same list without ABAT.
            return new SensorType[] {SensorType.ABAT, SensorType.ACC, SensorType.CO2,
                    SensorType.CUSTOM, SensorType.DIA, SensorType.ECG, SensorType.EDA,
                    SensorType.EEG, SensorType.EMG, SensorType.GLUC, SensorType.HR,
                    SensorType.LUX, SensorType.OXI, SensorType.PULSE_OXI, SensorType.RAW,
                    SensorType.RESP, SensorType.SYS, SensorType.TEMP, SensorType.TEMPw,
                    SensorType.TVOC};
        } else if (pluxDevice.equals(PLUXDevices.BITALINO2)) {
            return new SensorType[] {SensorType.ACC, SensorType.CO2,
                    SensorType.CUSTOM, SensorType.DIA, SensorType.ECG, SensorType.EDA,
                    SensorType.EEG, SensorType.EMG, SensorType.GLUC, SensorType.HR,
                    SensorType.LUX, SensorType.OXI, SensorType.PULSE_OXI, SensorType.RAW,
                    SensorType.RESP, SensorType.SYS, SensorType.TEMP, SensorType.TEMPw,
                    SensorType.TVOC};
        } else if (pluxDevice.equals(PLUXDevices.MUSCLEBAN)) {
            // Same three types as the GESTUREPLUX branch.
            return new SensorType[] {SensorType.ACC, SensorType.EMG, SensorType.MAG};
        } else if (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXSOLO)) {
            return new SensorType[] {
                    SensorType.ACC, SensorType.BVP,SensorType.CUSTOM,
                    SensorType.ECG, SensorType.EDA, SensorType.EEG, SensorType.EMG,
                    SensorType.GONIO, SensorType.HANDGR, SensorType.MAG,
                    SensorType.MICRO, SensorType.RAW, SensorType.RESP,
                    SensorType.TEMP, SensorType.XYZ};
        } else if (pluxDevice.equals(PLUXDevices.GESTUREPLUX)) {
            return new SensorType[] {SensorType.ACC, SensorType.EMG, SensorType.MAG};
        }


        // Fallback for any unlisted model: the full enum, in declaration order.
        return SensorType.values();
    }

    /**
     * The two branches are disjoint, and together they cover the PRO list. armMode true gives
     * everything except FNIRS, SPO2_FINGER and SPO2_ARM; false gives only those three.
     */
    public static SensorType[] getSensorsForBiosignalsplux(boolean armMode) {
        if (armMode) {
            return new SensorType[] {SensorType.BVP, SensorType.CUSTOM, SensorType.DIA, SensorType.ECG,
                    SensorType.EDA, SensorType.EDA_ARM, SensorType.EEG, SensorType.EMG,
                    SensorType.FSR_I, SensorType.FSR_II, SensorType.FSR_III,
                    SensorType.FSR_IV, SensorType.GLUC, SensorType.GONIO, SensorType.HANDGR,
                    SensorType.HR, SensorType.MICRO, SensorType.OXI, SensorType.PULSE_OXI,
                    SensorType.RAW, SensorType.RESP, SensorType.SYS, SensorType.TEMP,
                    SensorType.XYZ};

        } else {
            return new SensorType[] {SensorType.FNIRS, SensorType.SPO2_FINGER,SensorType.SPO2_ARM};
        }
    }

    /**
     * Equal in content and order to the BIOSIGNALSPLUX branch of getSensorsForBiosignalsplux's
     * caller above.
     */
    public static SensorType[] getSensorsForBiosignalspluxPRO() {
        return new SensorType[] {SensorType.BVP, SensorType.CUSTOM, SensorType.DIA,SensorType.ECG,
                SensorType.EDA, SensorType.EDA_ARM, SensorType.EEG, SensorType.EMG,
                SensorType.FNIRS,SensorType.FSR_I,SensorType.FSR_II,SensorType.FSR_III,SensorType.FSR_IV,SensorType.GLUC,
                SensorType.GONIO, SensorType.HANDGR, SensorType.HR,SensorType.MICRO, SensorType.OXI, SensorType.PULSE_OXI,
                SensorType.RAW, SensorType.RESP,SensorType.SPO2_FINGER,SensorType.SPO2_ARM,
                SensorType.SYS, SensorType.TEMP, SensorType.XYZ};
    }
}
