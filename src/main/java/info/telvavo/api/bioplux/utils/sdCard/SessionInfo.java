/*
 * Holds the header of a recorded session and carries it across Parcels. The header has a version
 * and block count, the device and its identifier, a base frequency, a start time, frame and data
 * block counts, and a schedule id. writeToParcel and the Parcel constructor walk all nine fields
 * in one fixed order, and the two object fields travel as nested Parcelables. The public
 * no-argument constructor plus the setters is the other way to fill an instance.
 */
package info.telvavo.api.bioplux.utils.sdCard;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.PLUXDevice;
import info.telvavo.api.bioplux.utils.DeviceUniqueIdentifier;

public class SessionInfo implements Parcelable {

    private int headerVersion;
    private int nHeaderBlocks;
    private PLUXDevice device;
    private DeviceUniqueIdentifier macAddress;
    private float baseFreq;
    /**
     * startTime and scheduleID are longs and go through writeLong and readLong; reading either
     * with readInt would shift every field after it.
     */
    private long startTime;
    private int nFrames;
    private long scheduleID;
    private int nDataBlocks;


    protected SessionInfo(Parcel in) {
        headerVersion = in.readInt();
        nHeaderBlocks = in.readInt();
        // readParcelable needs a class loader that can find the nested type, and it returns null
        // when null was written.
        device = in.readParcelable(PLUXDevice.class.getClassLoader());
        macAddress = in.readParcelable(DeviceUniqueIdentifier.class.getClassLoader());
        baseFreq = in.readFloat();
        startTime = in.readLong();
        nFrames = in.readInt();
        scheduleID = in.readLong();
        nDataBlocks = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(headerVersion);
        dest.writeInt(nHeaderBlocks);
        // writeParcelable stores the class name before the object, and its signature requires both
        // PLUXDevice and DeviceUniqueIdentifier to be Parcelable.
        dest.writeParcelable(this.device, flags);
        dest.writeParcelable(macAddress, flags);
        dest.writeFloat(baseFreq);
        dest.writeLong(startTime);
        dest.writeInt(nFrames);
        dest.writeLong(scheduleID);
        dest.writeInt(nDataBlocks);
    }

    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    public int getHeaderVersion() {
        return headerVersion;
    }

    public void setHeaderVersion(int headerVersion) {
        this.headerVersion = headerVersion;
    }

    public int getnHeaderBlocks() {
        return nHeaderBlocks;
    }

    public void setnHeaderBlocks(int nHeaderBlocks) {
        this.nHeaderBlocks = nHeaderBlocks;
    }

    public PLUXDevice getDevice() {
        return device;
    }

    public void setDevice(PLUXDevice device) {
        this.device = device;
    }

    public DeviceUniqueIdentifier getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(DeviceUniqueIdentifier macAddress) {
        this.macAddress = macAddress;
    }

    public float getBaseFreq() {
        return baseFreq;
    }

    public void setBaseFreq(float baseFreq) {
        this.baseFreq = baseFreq;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getnFrames() {
        return nFrames;
    }

    public void setnFrames(int nFrames) {
        this.nFrames = nFrames;
    }

    public long getScheduleID() {
        return scheduleID;
    }

    public void setScheduleID(long scheduleID) {
        this.scheduleID = scheduleID;
    }

    public int getnDataBlocks() {
        return nDataBlocks;
    }

    public void setnDataBlocks(int nDataBlocks) {
        this.nDataBlocks = nDataBlocks;
    }

    public SessionInfo() {
    }


    @Override
    public String toString() {
        // The device prints through its own toString with no label, and the identifier is wrapped
        // in quotes even though it is an object.
        return "SessionInfo{" +
                "headerVersion=" + headerVersion +
                ", nHeaderBlocks=" + nHeaderBlocks +
                ", " + device +
                ", macAddress='" + macAddress + '\'' +
                ", baseFreq=" + baseFreq +
                ", startTime=" + startTime +
                ", nFrames=" + nFrames +
                ", scheduleID=" + scheduleID +
                ", nDataBlocks=" + nDataBlocks +
                '}';
    }


    /**
     * Zero means no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }


}
