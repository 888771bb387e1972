package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.enums.sensors.SpO2SensorVariant;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

/**
 * General class for SpO2 Sensor.
 * <p>
 * This class combines all the needed properties for one spo2 sensor and derives from the {@link SensorProperties}
 * class.
 * </p>
 * <p>
 * To see the available properties and methods open the {@link SensorProperties} documentation.
 * </p>
 */
public class SpO2Sensor extends SensorProperties {
    /**
     * The four ints and the variant stay 0 and null until setSpO2SensorCaracteristics runs.
     */
    private int redWavelength;
    private int irWavelength;
    private int defaultRedCurrent;
    private int defaultIRCurrent;
    private SpO2SensorVariant sensorVariant;

    public SpO2Sensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion, SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Sets the sensor's extra information.
     * @param redWavelength     Sensor's red wavelength
     * @param irWavelength      Sensor's IR wavelength
     * @param defaultRedCurrent Sensor's default red current
     * @param defaultIRCurrent  Sensor's default IR current
     * @param sensorVariant     {@link SpO2SensorVariant}
     */
    public void setSpO2SensorCaracteristics(int redWavelength, int irWavelength, int defaultRedCurrent,
                                            int defaultIRCurrent, SpO2SensorVariant sensorVariant){
        // Stored as given, with no range check on the wavelengths or currents.
        this.redWavelength = redWavelength;
        this.irWavelength = irWavelength;
        this.defaultRedCurrent = defaultRedCurrent;
        this.defaultIRCurrent = defaultIRCurrent;
        this.sensorVariant = sensorVariant;
    }

    /**
     * Gets the sensor's red wavelength.
     * @return Sensor's red wavelength
     */
    public int getRedWavelength() {
        return redWavelength;
    }

    /**
     * Gets the sensor's IR wavelength.
     * @return Sensor's IR wavelength
     */
    public int getIrWavelength() {
        return irWavelength;
    }

    /**
     * Gets the sensor's default red current.
     * @return Sensor's default red current
     */
    public int getDefaultRedCurrent() {
        return defaultRedCurrent;
    }

    /**
     * Gets the sensor's default IR current.
     * @return Sensor's default IR current
     */
    public int getDefaultIRCurrent() {
        return defaultIRCurrent;
    }

    /**
     * Gets the sensor variant. {@link SpO2SensorVariant}
     * @return The sensor variant
     */
    public SpO2SensorVariant getSensorVariant() {
        return sensorVariant;
    }

    @Override
    public String toString() {
        return "SpO2Sensor{" +
                "redWavelength=" + redWavelength +
                ", irWavelength=" + irWavelength +
                ", defaultRedCurrent=" + defaultRedCurrent +
                ", defaultIRCurrent=" + defaultIRCurrent +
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
        // The layout is four ints, then the variant, then the fields shared with SensorProperties.
        // The Parcel constructor reads the same sequence, so both must change together.
        dest.writeInt(this.redWavelength);
        dest.writeInt(this.irWavelength);
        dest.writeInt(this.defaultRedCurrent);
        dest.writeInt(this.defaultIRCurrent);
        // -1 stands for null. Any other value is an ordinal, which stays meaningful only while
        // SpO2SensorVariant keeps its constant order.
        dest.writeInt(this.sensorVariant == null ? -1 : this.sensorVariant.ordinal());
        dest.writeInt(this.formatVersion);
        dest.writeInt(this.sensorClass == null ? -1 : this.sensorClass.ordinal());
        dest.writeInt(this.serialNumber);
        dest.writeInt(this.hwVersion);
        dest.writeParcelable(this.sensorType, flags);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.sensorSleeveColor == null ? -1 : this.sensorSleeveColor.ordinal());
        dest.writeByteArray(this.uid);
        dest.writeInt(this.port);
    }

    /**
     * Fields go straight into the inherited members, bypassing the public constructor, so
     * SensorProperties must offer an accessible no-argument constructor.
     */
    protected SpO2Sensor(Parcel in) {
        this.redWavelength = in.readInt();
        this.irWavelength = in.readInt();
        this.defaultRedCurrent = in.readInt();
        this.defaultIRCurrent = in.readInt();
        int tmpSensorVariant = in.readInt();
        // For example, with three constants a stored 3 throws ArrayIndexOutOfBoundsException,
        // while a stored -1 gives null.
        this.sensorVariant = tmpSensorVariant == -1 ? null : SpO2SensorVariant.values()[tmpSensorVariant];
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        // A null uid written by writeByteArray comes back as null.
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public static final
     * CREATOR.
     */
    public static final Parcelable.Creator<SpO2Sensor> CREATOR = new Parcelable.Creator<SpO2Sensor>() {
        @Override
        public SpO2Sensor createFromParcel(Parcel source) {
            return new SpO2Sensor(source);
        }

        @Override
        public SpO2Sensor[] newArray(int size) {
            return new SpO2Sensor[size];
        }
    };
}
