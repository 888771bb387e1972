package info.telvavo.api.interfaces;

import android.os.Parcelable;

/**
 * Receives the frames a device streams and the number of frames lost between two of them.
 */
public interface OnDataAvailable {

    void onDataAvailable(Parcelable frame);

    void onDataAvailable(String identifier, int sequence, int[] data, int digitalInput);

    void onDataLost(String identifier, int nLostFrames);
}
