/*
 * Holds the settings of a scheduled acquisition and carries them between Android components as a
 * Parcelable. Values are filled through setters after the no-argument constructor, then written by
 * writeToParcel and rebuilt by the Parcel constructor, which must read fields in exactly the same
 * order and types.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AcquisitionScheduled implements Parcelable {

    private long startTime; // Start time
    private long duration; // Duration of acquisition
    private int nRepeats; // Number of repetitions
    private long repeatPeriod; // Period between repetitions
    private float baseFreq; // Frequency of acquisition
    /**
     * Kept separately from sources; nothing in this class keeps this count equal to the size of
     * sources.
     */
    private int nSensors;  // Number of sensors
    private List<Source> sources; // Sensor acquisition details


    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getnRepeats() {
        return nRepeats;
    }

    public void setnRepeats(int nRepeats) {
        this.nRepeats = nRepeats;
    }

    public long getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(long repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    public float getBaseFreq() {
        return baseFreq;
    }

    public void setBaseFreq(float baseFreq) {
        this.baseFreq = baseFreq;
    }

    public int getnSensors() {
        return nSensors;
    }

    public void setnSensors(int nSensors) {
        this.nSensors = nSensors;
    }

    public List<Source> getSources() {
        return sources;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here and in any
     * parcel written afterwards.
     */
    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    /**
     * Leaves all numbers at zero and sources null until the setters run.
     */
    public AcquisitionScheduled() {
    }

    @Override
    public String toString() {
        return "AcquisitionScheduled{" +
                "startTime=" + startTime +
                ", duration=" + duration +
                ", nRepeats=" + nRepeats +
                ", repeatPeriod=" + repeatPeriod +
                ", baseFreq=" + baseFreq +
                ", nSensors=" + nSensors +
                ", sources=" + sources +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: long, long, int, long, float, int, list; changing one
        // side without the other shifts every later field.
        dest.writeLong(this.startTime);
        dest.writeLong(this.duration);
        dest.writeInt(this.nRepeats);
        dest.writeLong(this.repeatPeriod);
        dest.writeFloat(this.baseFreq);
        dest.writeInt(this.nSensors);
        // Each Source is written through its own writeToParcel; a null list is written as a marker
        // that createTypedArrayList turns back into null.
        dest.writeTypedList(this.sources);
    }

    protected AcquisitionScheduled(Parcel in) {
        this.startTime = in.readLong();
        this.duration = in.readLong();
        this.nRepeats = in.readInt();
        this.repeatPeriod = in.readLong();
        this.baseFreq = in.readFloat();
        this.nSensors = in.readInt();
        // Source.CREATOR rebuilds each element, giving a new ArrayList rather than the list that
        // was written.
        this.sources = in.createTypedArrayList(Source.CREATOR);
    }

    public static final Parcelable.Creator<AcquisitionScheduled> CREATOR = new Parcelable.Creator<AcquisitionScheduled>() {
        @Override
        public AcquisitionScheduled createFromParcel(Parcel source) {
            return new AcquisitionScheduled(source);
        }

        @Override
        public AcquisitionScheduled[] newArray(int size) {
            return new AcquisitionScheduled[size];
        }
    };
}
