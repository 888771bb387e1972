/*
 * Holds one sample frame (sequence number, optional digital input, analog channel values and an
 * optional comment). It can print the frame as a tab-separated text line and be passed between
 * Android components as a Parcelable.
 */
package info.telvavo.file.pluxFrames;

import android.os.Parcel;
import android.os.Parcelable;

public class BiopluxFrame implements Parcelable {

    /**
     * Only digitalInput gets the -1 initialiser, and toString reads -1 as no digital input and
     * leaves that column out.
     */
    private int seq, digitalInput  = -1;
    private int[] analogData;
    private String comments;

    public BiopluxFrame(int seq, int digitalInput, int[] analogData, String comments) {
        this.seq = seq;
        this.digitalInput = digitalInput;
        this.analogData = analogData;
        this.comments = comments;
    }

    /**
     * Leaves digitalInput at -1 and comments null, so toString prints only the sequence and analog
     * columns.
     */
    public BiopluxFrame(int seq, int[] analogData){
        this.seq = seq;
        this.analogData = analogData;
        this.comments = null;
    }

    /**
     * Fields must be read in the order writeToParcel writes them: seq, digitalInput, analogData,
     * comments.
     */
    protected BiopluxFrame(Parcel in) {
        seq = in.readInt();
        digitalInput = in.readInt();
        analogData = in.createIntArray();
        comments = in.readString();
    }

    public static final Creator<BiopluxFrame> CREATOR = new Creator<BiopluxFrame>() {
        @Override
        public BiopluxFrame createFromParcel(Parcel in) {
            return new BiopluxFrame(in);
        }

        @Override
        public BiopluxFrame[] newArray(int size) {
            return new BiopluxFrame[size];
        }
    };

    public int getSequence() {
        return seq;
    }

    public void setSequence(int seq) {
        this.seq = seq;
    }

    public int getDigitalInput() {
        return digitalInput;
    }

    public void setDigitalInput(int digitalInput) {
        this.digitalInput = digitalInput;
    }

    public int[] getAnalogData() {
        return analogData;
    }

    public void setAnalogData(int[] analogData) {
        this.analogData = analogData;
    }

    @Override
    public String toString(){
        // Example: seq 5, digitalInput 1, analogData {10, 20} and comment "x" give 5, 1, 10 and 20
        // separated by tabs, then a tab and "# x". With digitalInput -1 the 1 column is dropped.
        String res = getSequence()+"\t";

        if(digitalInput != -1)
            res += getDigitalInput()+"\t";

        for(int i=0; i<analogData.length; i++){
            res += analogData[i];

            // The comment is appended only after the last analog value, so an empty analogData
            // array never prints it and the result is just the sequence followed by a tab.
            if(i+1 == analogData.length){
                if(comments != null)
                    res += "\t# "+comments;
            }else
                res += "\t";
        }

        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seq);
        dest.writeInt(digitalInput);
        dest.writeIntArray(analogData);
        dest.writeString(comments);
    }
}
