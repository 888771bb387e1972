/*
 * A Parcelable holder for device metadata that can be passed between Android components;
 * writeToParcel and the Parcel constructor must handle the seven fields in the same order and with
 * the same types, or values land in the wrong fields.
 */
package info.telvavo.api;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceProperties implements Parcelable {
    private String description;
    /**
     * Numeric fields start at -1 until set; the string fields start null.
     */
    private int fwVersion = -1;
    private int hwVersion = -1;
    private long memorySize = -1;
    private String path;
    private int productID = -1;
    private String uid;

    public DeviceProperties() {
    }

    /**
     * Reads description, fwVersion, hwVersion, memorySize, path, productID and uid to match
     * writeToParcel; memorySize is the one long, read with readLong.
     */
    protected DeviceProperties(Parcel in) {
        description = in.readString();
        fwVersion = in.readInt();
        hwVersion = in.readInt();
        memorySize = in.readLong();
        path = in.readString();
        productID = in.readInt();
        uid = in.readString();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(int fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(int hwVersion) {
        this.hwVersion = hwVersion;
    }

    public long getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(long memorySize) {
        this.memorySize = memorySize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String id) {
        this.uid = id;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null and read back as null by readString.
        dest.writeString(description);
        dest.writeInt(fwVersion);
        dest.writeInt(hwVersion);
        dest.writeLong(memorySize);
        dest.writeString(path);
        dest.writeInt(productID);
        dest.writeString(uid);
    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DeviceProperties> CREATOR = new Creator<DeviceProperties>() {
        @Override
        public DeviceProperties createFromParcel(Parcel source) {
            return new DeviceProperties(source);
        }

        @Override
        public DeviceProperties[] newArray(int size) {
            return new DeviceProperties[size];
        }
    };

    @Override
    public String toString() {
        // Unset values show as -1 or null in this text.
        return "DeviceProperties{" +
                "description='" + description + '\'' +
                ", fwVersion=" + fwVersion +
                ", hwVersion=" + hwVersion +
                ", memorySize=" + memorySize +
                ", path='" + path + '\'' +
                ", productID=" + productID +
                ", uid='" + uid + '\'' +
                '}';
    }
}
