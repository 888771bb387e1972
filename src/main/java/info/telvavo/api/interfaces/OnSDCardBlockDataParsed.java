package info.telvavo.api.interfaces;

/**
 * Receives each parsed SD card block as a two-dimensional byte array.
 */
public interface OnSDCardBlockDataParsed {

    /**
     * Callback method that will be called every time a new block of data is extracted from the SD card.
     *
     * @param channels Data block containing frames with channel data extracted from the SD card.
     */
    public void OnSDCardBlockDataReceived(byte[][] channels);
}
