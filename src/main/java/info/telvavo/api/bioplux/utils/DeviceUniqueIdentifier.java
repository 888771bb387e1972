/*
 * Wraps an identifier string that is set once at construction, since no setter exists, and parcels
 * it as a single string.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceUniqueIdentifier implements Parcelable {

    private String identifier;

    /**
     * Accepts any string, null included; nothing checks its form.
     */
    public DeviceUniqueIdentifier(String identifier) {
        this.identifier = identifier;
    }


    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
    }

    /**
     * Reads back the one string written by writeToParcel.
     */
    protected DeviceUniqueIdentifier(Parcel in) {
        this.identifier = in.readString();
    }

    public static final Parcelable.Creator<DeviceUniqueIdentifier> CREATOR = new Parcelable.Creator<DeviceUniqueIdentifier>() {
        @Override
        public DeviceUniqueIdentifier createFromParcel(Parcel source) {
            return new DeviceUniqueIdentifier(source);
        }

        @Override
        public DeviceUniqueIdentifier[] newArray(int size) {
            return new DeviceUniqueIdentifier[size];
        }
    };

    @Override
    public String toString() {
        // Returns the raw identifier with no label, so it yields null when the identifier is null.
        return this.identifier ;
    }
}
