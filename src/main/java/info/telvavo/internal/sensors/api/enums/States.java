package info.telvavo.internal.sensors.api.enums;

/**
 * Possible states the Plux Sensor API supports.
 */
public enum States {
    ACQUISITION,
    NO_ACQUISITION;


    public static States getStates(int state) {
        States found = null;
        States[] value = States.values();
        for (States s : value) {
            int ordinal = s.ordinal();
            if (ordinal == state) {
                found = s;
            }
        }
        return found;
    }
}
