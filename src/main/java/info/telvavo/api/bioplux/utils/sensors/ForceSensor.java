package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.ForceSensorUnit;
import info.telvavo.api.bioplux.enums.sensors.ForceSensorVariant;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

/**
 * General class for Force Sensor.
 * <p>
 * This class combines all the needed properties for one force sensor and derives from the {@link SensorProperties}
 * class.
 * </p>
 * <p>
 * To see the available properties and methods open the {@link SensorProperties} documentation.
 * </p>
 */
public class ForceSensor extends SensorProperties {
    /**
     * These five values stay 0 or null until setForceSensorCaracteristics is called. The
     * constructor fills only the fields shared with SensorProperties.
     */
    private ForceSensorUnit fullScaleUnit;
    private int fullScaleValue;
    private int valueAtZero;
    private int valueAtFullScale;
    private ForceSensorVariant sensorVariant;

    public ForceSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion,
                       SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp,
                sensorSleeveColor, port);
    }

    /**
     * Sets the sensor's extra information.
     * @param fullScaleUnit     {@link ForceSensorUnit}
     * @param fullScaleValue    Sensor's full scale value
     * @param valueAtZero       Sensor's value at 0
     * @param valueAtFullScale  Sensor's value at full scale
     * @param sensorVariant     {@link ForceSensorVariant}
     */
    public void setForceSensorCaracteristics(ForceSensorUnit fullScaleUnit, int fullScaleValue, int valueAtZero, int valueAtFullScale, ForceSensorVariant sensorVariant) {
        // All five values are replaced together and stored as given, so nulls and any int pass
        // through unchanged.
        this.fullScaleUnit = fullScaleUnit;
        this.fullScaleValue = fullScaleValue;
        this.valueAtZero = valueAtZero;
        this.valueAtFullScale = valueAtFullScale;
        this.sensorVariant = sensorVariant;
    }

    /**
     * Gets the sensor's full scale unit. {@link ForceSensorUnit}
     * @return The sensor's full scale unit
     */
    public ForceSensorUnit getFullScaleUnit() {
        return fullScaleUnit;
    }

    /**
     * Gets the sensor's full scale value.
     * @return The sensor's full scale value
     */
    public int getFullScaleValue() {
        return fullScaleValue;
    }

    /**
     * Gets the sensor's value at zero.
     * @return The sensor's value at zero
     */
    public int getValueAtZero() {
        return valueAtZero;
    }

    /**
     * Gets the sensor's value at full scale.
     * @return The sensor's value at full scale
     */
    public int getValueAtFullScale() {
        return valueAtFullScale;
    }

    /**
     * Gets the sensor variant. {@link ForceSensorVariant}
     * @return The sensor variant
     */
    public ForceSensorVariant getSensorVariant() {
        return sensorVariant;
    }

    @Override
    public String toString() {
        return "ForceSensor{" +
                "fullScaleUnit=" + fullScaleUnit +
                ", fullScaleValue=" + fullScaleValue +
                ", valueAtZero=" + valueAtZero +
                ", valueAtFullScale=" + valueAtFullScale +
                ", sensorVariant=" + sensorVariant +
                ", uid=" + Arrays.toString(uid) +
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
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the parcel layout. The Parcel constructor reads them back
        // in exactly this sequence, so adding, removing or reordering a write needs the same
        // change there. A null enum is written as -1 and any other enum as its ordinal, so the
        // data depends on each enum keeping its constant order.
        dest.writeInt(this.fullScaleUnit == null ? -1 : this.fullScaleUnit.ordinal());
        dest.writeInt(this.fullScaleValue);
        dest.writeInt(this.valueAtZero);
        dest.writeInt(this.valueAtFullScale);
        dest.writeInt(this.sensorVariant == null ? -1 : this.sensorVariant.ordinal());
        dest.writeInt(this.formatVersion);
        dest.writeInt(this.sensorClass == null ? -1 : this.sensorClass.ordinal());
        dest.writeInt(this.serialNumber);
        dest.writeInt(this.hwVersion);
        // flags are passed on so SensorType is written in the same context as this object.
        dest.writeParcelable(this.sensorType, flags);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.sensorSleeveColor == null ? -1 : this.sensorSleeveColor.ordinal());
        // writeByteArray also accepts a null uid, and createByteArray turns it back into null.
        dest.writeByteArray(this.uid);
        dest.writeInt(this.port);
    }

    /**
     * Rebuilds an instance written by writeToParcel. Fields are set directly instead of through
     * the public constructor, which relies on an accessible no-argument constructor in
     * SensorProperties.
     */
    protected ForceSensor(Parcel in) {
        int tmpFullScaleUnit = in.readInt();
        // -1 restores null. Any other value indexes values(), so an ordinal past the last constant
        // throws ArrayIndexOutOfBoundsException.
        this.fullScaleUnit = tmpFullScaleUnit == -1 ? null : ForceSensorUnit.values()[tmpFullScaleUnit];
        this.fullScaleValue = in.readInt();
        this.valueAtZero = in.readInt();
        this.valueAtFullScale = in.readInt();
        int tmpSensorVariant = in.readInt();
        this.sensorVariant = tmpSensorVariant == -1 ? null : ForceSensorVariant.values()[tmpSensorVariant];
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        // SensorType's class loader lets readParcelable find that class's CREATOR.
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public static final
     * and be named CREATOR.
     */
    public static final Parcelable.Creator<ForceSensor> CREATOR = new Parcelable.Creator<ForceSensor>() {
        @Override
        public ForceSensor createFromParcel(Parcel source) {
            return new ForceSensor(source);
        }

        @Override
        public ForceSensor[] newArray(int size) {
            return new ForceSensor[size];
        }
    };
}
