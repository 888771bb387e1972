/*
 * Lists the acquisition states. getStates maps 0 to ACQUISITION, 1 to NO_ACQUISITION and any other
 * integer to null.
 */
package info.telvavo.internal.sensors.api.enums;

/**
 * Possible states the Plux Sensor API supports.
 */
public enum States {
    ACQUISITION,
    NO_ACQUISITION;


    public static States getStates(int state) {
        States found = null;
        for (States s : States.values()) {
            if (s.ordinal() == state) {
                found = s;
            }
        }
        return found;
    }
}
