/*
 * Records one change of a digital input, with the input's id, the clock value at which it changed
 * and its state, and passes it between Android components as a Parcelable.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class DigitalInputChange implements Parcelable {

    private int id; // input id
    /**
     * This is a long, so it takes eight bytes in the parcel, unlike the int fields around it.
     */
    private long clock; // clock value of the change
    private int state; // input state

    public DigitalInputChange(int id, long clock, int state) {
        this.id = id;
        this.clock = clock;
        this.state = state;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getClock() {
        return clock;
    }

    public void setClock(long clock) {
        this.clock = clock;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes int, long, int; the Parcel constructor must read the same types in the same
        // order, or clock and state come back wrong.
        dest.writeInt(this.id);
        dest.writeLong(this.clock);
        dest.writeInt(this.state);
    }

    protected DigitalInputChange(Parcel in) {
        this.id = in.readInt();
        this.clock = in.readLong();
        this.state = in.readInt();
    }

    public static final Parcelable.Creator<DigitalInputChange> CREATOR = new Parcelable.Creator<DigitalInputChange>() {
        @Override
        public DigitalInputChange createFromParcel(Parcel source) {
            return new DigitalInputChange(source);
        }

        @Override
        public DigitalInputChange[] newArray(int size) {
            return new DigitalInputChange[size];
        }
    };

    @Override
    public String toString() {
        // For example, id 1, clock 500, state 0 prints DigitalInputChange{id=1, clock=500,
        // state=0}.
        return "DigitalInputChange{" +
                "id=" + id +
                ", clock=" + clock +
                ", state=" + state +
                '}';
    }
}
