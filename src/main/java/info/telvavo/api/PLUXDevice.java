/*
 * Holds a product identifier fixed at construction, plus firmware and hardware versions set
 * afterwards, and carries them across Android parcels. writeToParcel writes the three ints in a
 * fixed order, and the Parcel constructor reads them back in that same order. A change to one of
 * them needs the same change in the other.
 */
package info.telvavo.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Product, firmware and hardware versions decoded from a VERSION reply. The product identifier
 * packs the major product byte into the high byte and the minor one into the low byte, as
 * PluxDevicesPID.getByProductID reads it.
 */
public class PLUXDevice implements Parcelable {

    private final int productIdentifier;
    /**
     * Zero until its setter is called.
     */
    private int firmwareVersion;
    private int hardwareVersion;

    public PLUXDevice(byte majorPID, byte minorPID) {
        // Masking each byte stops sign extension. For example, major 0x02 and minor 0x81 (byte
        // -127) give (2 << 8) | 129 = 0x0281 = 641. Without the mask, -127 would be OR-ed in as
        // 0xFFFFFF81 and fill the high bits.
        this.productIdentifier = ((majorPID & 0xFF) << 8) | (minorPID & 0xFF);
    }

    public int getProductIdentifier() {
        return productIdentifier;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(productIdentifier);
        dest.writeInt(firmwareVersion);
        dest.writeInt(hardwareVersion);
    }

    protected PLUXDevice(Parcel in) {
        productIdentifier = in.readInt();
        firmwareVersion = in.readInt();
        hardwareVersion = in.readInt();
    }

    /**
     * Android rebuilds instances through this static field, which routes to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PLUXDevice> CREATOR = new Parcelable.Creator<PLUXDevice>() {
        @Override
        public PLUXDevice createFromParcel(Parcel source) {
            return new PLUXDevice(source);
        }

        @Override
        public PLUXDevice[] newArray(int size) {
            return new PLUXDevice[size];
        }
    };

    @Override
    public String toString() {
        return "PLUXDevice{" +
                "productIdentifier=" + productIdentifier +
                ", firmwareVersion=" + firmwareVersion +
                ", hardwareVersion=" + hardwareVersion +
                '}';
    }
}
