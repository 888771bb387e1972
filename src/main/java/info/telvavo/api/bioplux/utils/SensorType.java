/*
 * Holds seven connection-capability booleans for a sensor as a Parcelable, decoded from one flag
 * byte by the enums package's SensorType.getConnectionCapabilities. The constructor copies array
 * indices 0–6 in a fixed order. writeToParcel and the Parcel constructor encode each boolean as
 * one byte in that same order, and the Parcel constructor reads any non-zero byte back as true.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorType implements Parcelable {

    private boolean connectsToAnalogPort;
    private boolean connectsToDigitalPort;
    private boolean connectsToGround;
    private boolean isDigitalPortConfigIO;
    private boolean supports1WCommunication;
    private boolean isSPISlave;
    private boolean isSPISlaveWithInterrupt;

    public SensorType(byte flags) {
        // Relies on the returned array having at least seven entries, mapped by index: 0 analog
        // port, 1 digital port, 2 ground, 3 digital port I/O config, 4 1W communication, 5 SPI
        // slave, 6 SPI slave with interrupt.
        boolean[] connectionCapabilities = info.telvavo.api.bioplux.enums.sensors.SensorType.getConnectionCapabilities(flags);
        connectsToAnalogPort = connectionCapabilities[0];
        connectsToDigitalPort = connectionCapabilities[1];
        connectsToGround = connectionCapabilities[2];
        isDigitalPortConfigIO = connectionCapabilities[3];
        supports1WCommunication = connectionCapabilities[4];
        isSPISlave = connectionCapabilities[5];
        isSPISlaveWithInterrupt = connectionCapabilities[6];
    }

    public boolean connectsToAnalogPort() {
        return connectsToAnalogPort;
    }

    public boolean connectsToDigitalPort() {
        return connectsToDigitalPort;
    }

    public boolean connectsToGround() {
        return connectsToGround;
    }

    public boolean isDigitalPortConfigIO() {
        return isDigitalPortConfigIO;
    }

    public boolean supports1WCommunication() {
        return supports1WCommunication;
    }

    public boolean isSPISlave() {
        return isSPISlave;
    }

    public boolean isSPISlaveWithInterrupt() {
        return isSPISlaveWithInterrupt;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean goes out as a single byte, 1 or 0, and this order is the layout that
        // SensorType(Parcel) reads. Reordering a line here means reordering the matching read
        // there.
        dest.writeByte(this.connectsToAnalogPort ? (byte) 1 : (byte) 0);
        dest.writeByte(this.connectsToDigitalPort ? (byte) 1 : (byte) 0);
        dest.writeByte(this.connectsToGround ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDigitalPortConfigIO ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supports1WCommunication ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSPISlave ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSPISlaveWithInterrupt ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the seven bytes in the order writeToParcel wrote them; reading fewer or more would
     * misalign later data in a shared Parcel.
     */
    protected SensorType(Parcel in) {
        this.connectsToAnalogPort = in.readByte() != 0;
        this.connectsToDigitalPort = in.readByte() != 0;
        this.connectsToGround = in.readByte() != 0;
        this.isDigitalPortConfigIO = in.readByte() != 0;
        this.supports1WCommunication = in.readByte() != 0;
        this.isSPISlave = in.readByte() != 0;
        this.isSPISlaveWithInterrupt = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SensorType> CREATOR = new Parcelable.Creator<SensorType>() {
        @Override
        public SensorType createFromParcel(Parcel source) {
            return new SensorType(source);
        }

        @Override
        public SensorType[] newArray(int size) {
            return new SensorType[size];
        }
    };

    @Override
    public String toString() {
        return "SensorType{" +
                "connectsToAnalogPort=" + connectsToAnalogPort +
                ", connectsToDigitalPort=" + connectsToDigitalPort +
                ", connectsToGround=" + connectsToGround +
                ", isDigitalPortConfigIO=" + isDigitalPortConfigIO +
                ", supports1WCommunication=" + supports1WCommunication +
                ", isSPISlave=" + isSPISlave +
                ", isSPISlaveWithInterrupt=" + isSPISlaveWithInterrupt +
                '}';
    }
}
