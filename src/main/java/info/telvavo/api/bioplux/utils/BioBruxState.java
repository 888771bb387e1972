/*
 * Holds five on/off flags describing electrode, lead, calibration and acquisition state, and
 * passes them between Android components as a Parcelable. The full constructor sets every flag,
 * setters change them one at a time, and writeToParcel and the Parcel constructor pack each flag
 * as one byte in the same fixed order.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class BioBruxState implements Parcelable {

    private boolean isElectrodeConnected;
    private boolean areLeadsOn;
    private boolean isInCalibration;
    private boolean wasCalibrationGood;
    private boolean isInAcquisition;

    /**
     * The argument order matches the field order used when parcelling, but the two are
     * independent; a swap here goes unnoticed since all five are booleans.
     */
    public BioBruxState(boolean isElectrodeConnected, boolean areLeadsOn, boolean isInCalibration,
                        boolean wasCalibrationGood, boolean isInAcquisition) {
        this.isElectrodeConnected = isElectrodeConnected;
        this.areLeadsOn = areLeadsOn;
        this.isInCalibration = isInCalibration;
        this.wasCalibrationGood = wasCalibrationGood;
        this.isInAcquisition = isInAcquisition;
    }


    public boolean isElectrodeConnected() {
        return isElectrodeConnected;
    }

    public void setElectrodeConnected(boolean electrodeConnected) {
        isElectrodeConnected = electrodeConnected;
    }

    public boolean isAreLeadsOn() {
        return areLeadsOn;
    }

    public void setAreLeadsOn(boolean areLeadsOn) {
        this.areLeadsOn = areLeadsOn;
    }

    public boolean isInCalibration() {
        return isInCalibration;
    }

    public void setInCalibration(boolean inCalibration) {
        isInCalibration = inCalibration;
    }

    public boolean isWasCalibrationGood() {
        return wasCalibrationGood;
    }

    public void setWasCalibrationGood(boolean wasCalibrationGood) {
        this.wasCalibrationGood = wasCalibrationGood;
    }

    public boolean isInAcquisition() {
        return isInAcquisition;
    }

    public void setInAcquisition(boolean inAcquisition) {
        isInAcquisition = inAcquisition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes one byte, 1 for true and 0 for false; the five bytes must stay in this
        // order.
        dest.writeByte((byte) (isElectrodeConnected ? 1 : 0));
        dest.writeByte((byte) (areLeadsOn ? 1 : 0));
        dest.writeByte((byte) (isInCalibration ? 1 : 0));
        dest.writeByte((byte) (wasCalibrationGood ? 1 : 0));
        dest.writeByte((byte) (isInAcquisition ? 1 : 0));
    }

    protected BioBruxState(Parcel in) {
        // Any non-zero byte reads as true, so only 0 gives false; reads follow the write order,
        // e.g. bytes 1,0,0,1,1 give connected, leads off, not calibrating, good calibration,
        // acquiring.
        this.isElectrodeConnected = in.readByte() != 0;
        this.areLeadsOn = in.readByte() != 0;
        this.isInCalibration = in.readByte() != 0;
        this.wasCalibrationGood = in.readByte() != 0;
        this.isInAcquisition = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to size arrays of them;
     * createFromParcel simply delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<BioBruxState> CREATOR = new Parcelable.Creator<BioBruxState>() {
        @Override
        public BioBruxState createFromParcel(Parcel source) {
            return new BioBruxState(source);
        }

        @Override
        public BioBruxState[] newArray(int size) {
            return new BioBruxState[size];
        }
    };

    @Override
    public String toString() {
        return "BioBruxState{" +
                "isElectrodeConnected=" + isElectrodeConnected +
                ", areLeadsOn=" + areLeadsOn +
                ", isInCalibration=" + isInCalibration +
                ", wasCalibrationGood=" + wasCalibrationGood +
                ", isInAcquisition=" + isInAcquisition +
                '}';
    }
}
