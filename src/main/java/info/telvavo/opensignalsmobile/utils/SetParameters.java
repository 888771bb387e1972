/*
 * Carries a port, a parameter address and a byte array from one Android component to another
 * inside a Parcel. writeToParcel writes the fields as port, paramAdd, then the array, and the
 * Parcel constructor must read them back in that same order, or the values land in the wrong
 * fields.
 */
package info.telvavo.opensignalsmobile.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class SetParameters implements Parcelable{

    private int port;
    private int paramAdd;
    private byte[]paramArray;

    /**
     * Keeps the array reference it is given, and getParamArray hands back that same array.
     */
    public SetParameters(int port, int paramAdd, byte[] paramArray) {
        this.port = port;
        this.paramAdd = paramAdd;
        this.paramArray = paramArray;
    }

    public int getPort() {
        return port;
    }

    public int getParamAdd() {
        return paramAdd;
    }

    public byte[] getParamArray() {
        return paramArray;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(port);
        dest.writeInt(paramAdd);
        dest.writeByteArray(paramArray);
    }

    /**
     * Android uses this to rebuild instances, and it goes through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SetParameters> CREATOR
            = new Parcelable.Creator<>() {
        public SetParameters createFromParcel(Parcel in) {
            return new SetParameters(in);
        }

        public SetParameters[] newArray(int size) {
            return new SetParameters[size];
        }
    };

    protected SetParameters(Parcel in) {
        port = in.readInt();
        paramAdd = in.readInt();
        paramArray = in.createByteArray();
    }
}
