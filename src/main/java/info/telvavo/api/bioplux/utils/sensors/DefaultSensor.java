/*
 * Represents a sensor with only the common SensorProperties fields and no type-specific data, and
 * carries them across Parcels. Its Parcel layout holds the nine inherited fields in a fixed order,
 * the same order AccSensor uses after its own accelerometer fields.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

public class DefaultSensor extends SensorProperties {

    public DefaultSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion,
                         SensorType sensorType, long timeStamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timeStamp, sensorSleeveColor, port);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the uid bytes as signed values, e.g. [-1, 16].
        return "DefaultSensor{" +
                "uid=" + Arrays.toString(uid) +
                ", formatVersion=" + formatVersion +
                ", sensorClass=" + sensorClass +
                ", serialNumber=" + serialNumber +
                ", hwVersion=" + hwVersion +
                ", sensorType=" + sensorType +
                ", timestamp=" + timestamp +
                ", sensorSleeveColor=" + sensorSleeveColor +
                ", port=" + port +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(formatVersion);
        // A null sensorClass is written as -1 and read back as null; any other value is the enum's
        // ordinal, so the enum's constant order is part of the format.
        dest.writeInt(sensorClass == null ? -1 : sensorClass.ordinal());
        dest.writeInt(serialNumber);
        dest.writeInt(hwVersion);
        dest.writeParcelable(sensorType, flags);
        dest.writeLong(timestamp);
        dest.writeInt(sensorSleeveColor != null ? sensorSleeveColor.ordinal() : -1);
        dest.writeByteArray(uid);
        dest.writeInt(port);
    }

    /**
     * The implicit super() call runs first. Each field is then read in the order writeToParcel
     * wrote it, and an ordinal that does not fit values() throws.
     */
    protected DefaultSensor(Parcel in) {
        formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        serialNumber = in.readInt();
        hwVersion = in.readInt();
        sensorType = in.readParcelable(SensorType.class.getClassLoader());
        timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        // createByteArray yields null when the uid was written as null.
        uid = in.createByteArray();
        port = in.readInt();
    }

    /**
     * Android finds this field by name when unparcelling a DefaultSensor.
     */
    public static final Creator<DefaultSensor> CREATOR = new Creator<DefaultSensor>() {
        @Override
        public DefaultSensor createFromParcel(Parcel in) {
            return new DefaultSensor(in);
        }

        @Override
        public DefaultSensor[] newArray(int size) {
            return new DefaultSensor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
