/*
 * Holds one decoded BITalino sample in final fields and lets it pass between Android components as
 * a Parcelable. writeToParcel and the Parcel constructor form a pair: the four fields go out and
 * come back in the same order, and CREATOR is what Android calls to rebuild a frame.
 */
package info.telvavo.api.bitalino;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One BITalino sample: the six analog values indexed by hardware channel (A1 at 0), the four
 * digital values I1, I2, O1, O2, the sequence number and the device identifier.
 */
public class BITalinoFrame implements Parcelable {

    private final String identifier;
    private final int sequence;
    private final int[] analog;
    private final int[] digital;

    /**
     * The arrays are stored as given, not copied, so the caller and the frame share them.
     */
    public BITalinoFrame(String identifier, int sequence, int[] analog, int[] digital) {
        this.identifier = identifier;
        this.sequence = sequence;
        this.analog = analog;
        this.digital = digital;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Returns the frame's own array, so a change made by the caller also shows in this frame and
     * in its later parcel.
     */
    public int[] getAnalog() {
        return analog;
    }

    /**
     * The index is the zero-based hardware channel, for example 0 for A1. An index outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    public int getAnalog(int channel) {
        return analog[channel];
    }

    public int[] getDigital() {
        return digital;
    }

    public int getDigital(int index) {
        return digital[index];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. Reordering either
        // side would put the sequence into the wrong field or misread the arrays.
        dest.writeString(identifier);
        dest.writeInt(sequence);
        dest.writeIntArray(analog);
        dest.writeIntArray(digital);
    }

    protected BITalinoFrame(Parcel in) {
        identifier = in.readString();
        sequence = in.readInt();
        analog = in.createIntArray();
        digital = in.createIntArray();
    }

    /**
     * Android calls this by name to rebuild frames, so the field must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<BITalinoFrame> CREATOR = new Parcelable.Creator<BITalinoFrame>() {
        @Override
        public BITalinoFrame createFromParcel(Parcel source) {
            return new BITalinoFrame(source);
        }

        @Override
        public BITalinoFrame[] newArray(int size) {
            return new BITalinoFrame[size];
        }
    };

    @Override
    public String toString() {
        return "BITalinoFrame{" +
                "identifier='" + identifier + '\'' +
                ", sequence=" + sequence +
                ", analog=" + Arrays.toString(analog) +
                ", digital=" + Arrays.toString(digital) +
                '}';
    }
}
