/*
 * Holds one frame of acquired data (an identifier, a sequence number, analog samples, a digital
 * input value and free-text comments) and carries it between Android components as a Parcelable.
 * It can be built complete or from the identifier alone and filled by setters, and toString gives
 * a readable one-line form.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BiopluxFrame implements Parcelable {

    private String identifier;
    private int sequence;
    private int[] analogData;
    private int digitalInput;
    private String comments;

    public BiopluxFrame(String identifier, int sequence, int[] analogData, int digitalInput,
                        String comments) {
        this.identifier = identifier;
        this.sequence = sequence;
        this.analogData = analogData;
        this.digitalInput = digitalInput;
        this.comments = comments;
    }

    /**
     * Leaves sequence and digitalInput at 0 and analogData and comments null; toString then shows
     * AnalogData: null.
     */
    public BiopluxFrame(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int[] getAnalogData() {
        return analogData;
    }

    /**
     * Stores the array itself, not a copy, so writes through the caller's array change this frame.
     */
    public void setAnalogData(int[] analogData) {
        this.analogData = analogData;
    }

    public int getDigitalInput() {
        return digitalInput;
    }

    public void setDigitalInput(int digitalInput) {
        this.digitalInput = digitalInput;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    @Override
    public String toString() {
        // Builds the text piece by piece, e.g. "Identifier: A; Sequence: 3; AnalogData: [1, 2];
        // DigitalInput: 0; Comments: null".
        String toString = "";

        toString += "Identifier: " + identifier + "; ";

        toString += "Sequence: " + getSequence() + "; ";

        toString += "AnalogData: " + Arrays.toString(analogData) + "; ";

        toString += "DigitalInput: " + digitalInput + "; ";

        toString += "Comments: " + comments;

        return toString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order is the wire format shared with the Parcel constructor; null strings and a
        // null array are written so that readString and createIntArray return null again.
        dest.writeString(this.identifier);
        dest.writeInt(this.sequence);
        dest.writeIntArray(this.analogData);
        dest.writeInt(this.digitalInput);
        dest.writeString(this.comments);
    }

    protected BiopluxFrame(Parcel in) {
        this.identifier = in.readString();
        this.sequence = in.readInt();
        // createIntArray allocates a new array with the written length.
        this.analogData = in.createIntArray();
        this.digitalInput = in.readInt();
        this.comments = in.readString();
    }

    public static final Parcelable.Creator<BiopluxFrame> CREATOR = new Parcelable.Creator<BiopluxFrame>() {
        @Override
        public BiopluxFrame createFromParcel(Parcel source) {
            return new BiopluxFrame(source);
        }

        @Override
        public BiopluxFrame[] newArray(int size) {
            return new BiopluxFrame[size];
        }
    };
}
