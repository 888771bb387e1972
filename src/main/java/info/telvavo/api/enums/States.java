/*
 * Connection and acquisition states. getStates maps an ordinal back to its constant and returns
 * null when the ordinal is out of range.
 */
package info.telvavo.api.enums;

public enum States {
    NO_CONNECTION,
    LISTEN,
    CONNECTING,
    CONNECTED,
    ACQUISITION_TRYING,
    ACQUISITION_OK,
    ACQUISITION_STOPPING,
    SESSION_ONGOING,
    DISCONNECTED,
    ENDED;

    public static States getStates(int ordinal) {

        States s = null;

        for (States states : States.values())
            if (states.ordinal() == ordinal) s = states;

        return s;
    }

}
