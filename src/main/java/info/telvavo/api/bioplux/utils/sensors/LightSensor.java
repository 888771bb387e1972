/*
 * Holds one light sensor's description: the identity fields inherited from SensorProperties, set
 * by the constructor, plus a wavelength and a gamma that stay 0 until
 * setLightSensorCharacteristics is called. The object can be sent through an Android Parcel.
 * writeToParcel writes every field in a fixed sequence, and the protected Parcel constructor,
 * reached through CREATOR, reads the same sequence back. Enum fields travel as their ordinals,
 * with -1 standing for null.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

/**
 * General class for Light Sensor.
 * <p>
 * This class combines all the needed properties for one light sensor and derives from the {@link SensorProperties}
 * class.
 * </p>
 * <p>
 * To see the available properties and methods open the {@link SensorProperties} documentation.
 * </p>
 */
public class LightSensor extends SensorProperties {
    /**
     * Holds 0 until setLightSensorCharacteristics stores a value, because the public constructor
     * leaves it unset.
     */
    private int wavelength;
    /**
     * Like wavelength, this is 0.0 until the setter runs, and it is a double, so it is parcelled
     * with writeDouble and not writeInt.
     */
    private double gamma;

    public LightSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion, SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Sets the sensor's extra information.
     * @param wavelength sensor wavelength
     * @param gamma sensor's gamma
     */
    public void setLightSensorCharacteristics(int wavelength, double gamma){
        this.wavelength = wavelength;
        this.gamma = gamma;
    }

    /**
     * Gets the sensor's wavelength.
     * @return sensor's wavelength
     */
    public int getWavelength() {
        return wavelength;
    }

    /**
     * Gets the sensor's gamma.
     * @return Sensor's gamma
     */
    public double getGamma() {
        return gamma;
    }

    @Override
    public String toString() {
        return "LightSensor{" +
                "wavelength=" + wavelength +
                ", gamma=" + gamma +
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
        dest.writeInt(this.wavelength);
        dest.writeDouble(this.gamma);
        dest.writeInt(this.formatVersion);
        // An enum is stored as its ordinal, with -1 for null. Reading maps -1 back to null and
        // otherwise indexes SensorClass.values(), so a parcel only decodes correctly while the
        // constant order is the same on both sides.
        dest.writeInt(this.sensorClass == null ? -1 : this.sensorClass.ordinal());
        dest.writeInt(this.serialNumber);
        dest.writeInt(this.hwVersion);
        // The nested SensorType writes itself here. The reader must call readParcelable at the
        // same point in the sequence.
        dest.writeParcelable(this.sensorType, flags);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.sensorSleeveColor == null ? -1 : this.sensorSleeveColor.ordinal());
        dest.writeByteArray(this.uid);
        dest.writeInt(this.port);
    }

    /**
     * Must read the exact types in the exact order that writeToParcel wrote them: int, double,
     * int, int, int, int, parcelable, long, int, byte array, int. Adding, removing or reordering a
     * field on only one side shifts every later read.
     */
    protected LightSensor(Parcel in) {
        this.wavelength = in.readInt();
        this.gamma = in.readDouble();
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        // Passes SensorType's class loader so that readParcelable can find the class and build the
        // nested object.
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * Android's Parcel finds this static field by the name CREATOR to rebuild LightSensor objects.
     * createFromParcel delegates to the protected constructor, and newArray allocates an empty
     * typed array.
     */
    public static final Parcelable.Creator<LightSensor> CREATOR = new Parcelable.Creator<LightSensor>() {
        @Override
        public LightSensor createFromParcel(Parcel source) {
            return new LightSensor(source);
        }

        @Override
        public LightSensor[] newArray(int size) {
            return new LightSensor[size];
        }
    };
}
