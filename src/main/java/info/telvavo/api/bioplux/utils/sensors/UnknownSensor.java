/*
 * Describes a sensor that carries only the uid and port inherited from BaseSensor, with no typed
 * properties. It is Parcelable: writeToParcel writes the uid, then the port. CREATOR rebuilds the
 * object through the protected constructor.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.utils.sensors.base.BaseSensor;

import java.util.Arrays;

/**
 * A subclass of a basic sensor implementation.
 * <p>
 * For this sensor the library couldn't identify what type of sensor is it.
 * </p>
 */
public class UnknownSensor extends BaseSensor implements Parcelable {

    public UnknownSensor(byte[] uid, int port) {
        super(uid, port);
    }

    @Override
    public String toString() {
        return "UnknownSensor{" +
                "uid=" + Arrays.toString(uid) +
                ", port=" + port +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.uid);
        dest.writeInt(this.port);
    }

    /**
     * Reads back in the same order as writeToParcel: the byte array first, then the int port.
     */
    protected UnknownSensor(Parcel in) {
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    public static final Parcelable.Creator<UnknownSensor> CREATOR = new Parcelable.Creator<UnknownSensor>() {
        @Override
        public UnknownSensor createFromParcel(Parcel source) {
            return new UnknownSensor(source);
        }

        @Override
        public UnknownSensor[] newArray(int size) {
            return new UnknownSensor[size];
        }
    };
}
