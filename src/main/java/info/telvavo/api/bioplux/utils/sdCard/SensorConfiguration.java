/*
 * Holds one sensor's settings and carries them across Android Parcels: port, resolution, divider,
 * channel mask, identifier size and a uid byte array. A Parcel keeps no field names, so
 * writeToParcel and the Parcel constructor must handle the six fields in the same order.
 */
package info.telvavo.api.bioplux.utils.sdCard;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorConfiguration implements Parcelable {

    private int port;
    private int resolution;
    private int divider;
    private int chMask;
    private int sensorIDSize;
    private byte[] uid;


    /**
     * The uid array is kept by reference, not copied, so later changes to the caller's array show
     * through here.
     */
    public SensorConfiguration(int port, int resolution, int divider, int chMask, int sensorIDSize,byte[] uid) {
        this.port = port;
        this.resolution = resolution;
        this.divider = divider;
        this.chMask = chMask;
        this.sensorIDSize = sensorIDSize;
        this.uid = uid;
    }

    protected SensorConfiguration(Parcel in) {
        port = in.readInt();
        resolution = in.readInt();
        divider = in.readInt();
        chMask = in.readInt();
        sensorIDSize = in.readInt();
        // createByteArray returns null when null was written, so a null uid survives the round
        // trip.
        uid = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(port);
        dest.writeInt(resolution);
        dest.writeInt(divider);
        dest.writeInt(chMask);
        dest.writeInt(sensorIDSize);
        dest.writeByteArray(uid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static final field by name when it unparcels the class, so
     * renaming it breaks unparcelling.
     */
    public static final Creator<SensorConfiguration> CREATOR = new Creator<SensorConfiguration>() {
        @Override
        public SensorConfiguration createFromParcel(Parcel in) {
            return new SensorConfiguration(in);
        }

        @Override
        public SensorConfiguration[] newArray(int size) {
            return new SensorConfiguration[size];
        }
    };

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getDivider() {
        return divider;
    }

    public void setDivider(int divider) {
        this.divider = divider;
    }

    public int getChMask() {
        return chMask;
    }

    /**
     * The byte argument is sign-extended to int, so a mask byte of 0x80 is stored as -128.
     */
    public void setChMask(byte chMask) {
        this.chMask = chMask;
    }

    public int getSensorIDSize() {
        return sensorIDSize;
    }

    public void setSensorIDSize(int sensorIDSize) {
        this.sensorIDSize = sensorIDSize;
    }

    public SensorConfiguration() {
    }


    @Override
    public String toString() {
        // chMask is printed in binary without leading zeros, so a mask of 5 shows as 101 and a
        // negative mask prints all 32 bits.
        return "SensorConfiguration{" +
                "port=" + port +
                ", resolution=" + resolution +
                ", divider=" + divider +
                ", chMask=" + Integer.toBinaryString(chMask) +
                '}';
    }


}
