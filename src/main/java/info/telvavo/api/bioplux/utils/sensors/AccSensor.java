/*
 * Describes an accelerometer sensor: the common sensor properties from SensorProperties plus axis
 * names, axis count, bandwidth and acceleration limits. The constructor fills only the common
 * part, so setAccSensorCharacteristics must be called afterwards or the accelerometer values stay
 * null or zero. Parceling writes the accelerometer fields first and the inherited ones after, a
 * layout that differs from DefaultSensor's, so a parcel must be read back with this class's
 * CREATOR.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

public class AccSensor extends SensorProperties {

    private String axis;
    private int numberOfAxis;
    private int bandwidth;
    private double maxAcceleration;
    private double minAcceleration;
    private int minRestAcceleration;
    private int maxRestAcceleration;

    public AccSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion,
                     SensorType sensorType, long timeStamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timeStamp, sensorSleeveColor, port);
    }

    /**
     * Sets all seven accelerometer values at once, since there are no single setters for them.
     */
    public void setAccSensorCharacteristics(String axis, int numberOfAxis, int bandwidth, double maxAcceleration,
                                            double minAcceleration, int minRestAcceleration, int maxRestAcceleration) {
        this.axis = axis;
        this.numberOfAxis = numberOfAxis;
        this.bandwidth = bandwidth;
        this.maxAcceleration = maxAcceleration;
        this.minAcceleration = minAcceleration;
        this.minRestAcceleration = minRestAcceleration;
        this.maxRestAcceleration = maxRestAcceleration;
    }

    public String getAxis() {
        return axis;
    }

    public int getNumberOfAxis() {
        return numberOfAxis;
    }

    public int getBandwidth() {
        return bandwidth;
    }

    public double getMaxAcceleration() {
        return maxAcceleration;
    }

    public double getMinAcceleration() {
        return minAcceleration;
    }

    public int getMinRestAcceleration() {
        return minRestAcceleration;
    }

    public int getMaxRestAcceleration() {
        return maxRestAcceleration;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the uid bytes as signed values, e.g. [1, -2].
        return "AccSensor{" +
                "axis='" + axis + '\'' +
                ", numberOfAxis=" + numberOfAxis +
                ", bandwidth=" + bandwidth +
                ", maxAcceleration=" + maxAcceleration +
                ", minAcceleration=" + minAcceleration +
                ", minRestAcceleration=" + minRestAcceleration +
                ", maxRestAcceleration=" + maxRestAcceleration +
                ", formatVersion=" + formatVersion +
                ", sensorClass=" + sensorClass +
                ", serialNumber=" + serialNumber +
                ", hwVersion=" + hwVersion +
                ", sensorType=" + sensorType +
                ", timestamp=" + timestamp +
                ", sensorSleeveColor=" + sensorSleeveColor +
                ", uid=" + Arrays.toString(uid) +
                ", port=" + port +
                '}';
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(axis);
        dest.writeInt(numberOfAxis);
        dest.writeInt(bandwidth);
        dest.writeDouble(maxAcceleration);
        dest.writeDouble(minAcceleration);
        dest.writeInt(minRestAcceleration);
        dest.writeInt(maxRestAcceleration);
        dest.writeInt(formatVersion);
        // Enums travel as their ordinal, with -1 standing for null. Reordering or inserting
        // constants in SensorClass changes what an existing ordinal decodes to.
        dest.writeInt(sensorClass == null ? -1 : sensorClass.ordinal());
        dest.writeInt(serialNumber);
        dest.writeInt(hwVersion);
        // sensorType is a nested Parcelable, and writeParcelable also accepts null.
        dest.writeParcelable(sensorType, flags);
        dest.writeLong(timestamp);
        dest.writeInt(sensorSleeveColor != null ? sensorSleeveColor.ordinal() : -1);
        dest.writeByteArray(uid);
        dest.writeInt(port);
    }

    /**
     * Java inserts an implicit super() call here, so SensorProperties needs an accessible
     * no-argument constructor. Each field is then assigned from the Parcel in the order
     * writeToParcel wrote it.
     */
    protected AccSensor(Parcel in) {
        axis = in.readString();
        numberOfAxis = in.readInt();
        bandwidth = in.readInt();
        maxAcceleration = in.readDouble();
        minAcceleration = in.readDouble();
        minRestAcceleration = in.readInt();
        maxRestAcceleration = in.readInt();
        formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        // An ordinal outside values() throws ArrayIndexOutOfBoundsException, e.g. 7 when
        // SensorClass has fewer than eight constants.
        sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        serialNumber = in.readInt();
        hwVersion = in.readInt();
        sensorType = in.readParcelable(SensorType.class.getClassLoader());
        timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        // createByteArray returns null if a null uid was written.
        uid = in.createByteArray();
        port = in.readInt();
    }

    /**
     * Zero: no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by the Android Parcelable contract; unparcelling an AccSensor goes through the
     * Parcel constructor above.
     */
    public static final Creator<AccSensor> CREATOR = new Creator<AccSensor>() {
        @Override
        public AccSensor createFromParcel(Parcel in) {
            return new AccSensor(in);
        }

        @Override
        public AccSensor[] newArray(int size) {
            return new AccSensor[size];
        }
    };


}
