package info.telvavo.api.interfaces;

/**
 * Listener for raw byte arrays from a PLUX device, keeping command replies separate from events.
 */
public interface OnBytesReceived {

    /**
     * Callback method that will be called every time a new command reply is received from a PLUX device.
     *
     * @param data Byte array containing the command reply received from the PLUX device.
     */
    public void onCommandReplyReceived(byte[] data);

    /**
     * Callback method that will be called every time a new event is received from a PLUX device.
     *
     * @param data Byte array containing the event received from the PLUX device.
     */
    public void onEventReceived(byte[] data);
}
