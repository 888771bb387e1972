package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.RespSensorVariant;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

/**
 * General class for Respiration Sensor.
 * <p>
 * This class combines all the needed properties for one resp sensor and derives from the {@link SensorProperties}
 * class.
 * </p>
 * <p>
 * To see the available properties and methods open the {@link SensorProperties} documentation.
 * </p>
 */
public class RespSensor extends SensorProperties {
    /**
     * These stay 0.0 and null until setRespSensorCharacteristics is called.
     */
    private double highCutFreq;
    private double lowCutFreq;
    private double voltageGain;
    private RespSensorVariant sensorVariant;

    public RespSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion,
                      SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion,
                sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Sets the sensor's extra information.
     * @param highCutFreq   Sensor's high cut frequency
     * @param lowCutFreq    Sensor's low cut frequency
     * @param voltageGain   Sensor's voltage gain
     * @param sensorVariant {@link RespSensorVariant}
     */
    public void setRespSensorCharacteristics(double highCutFreq, double lowCutFreq, double voltageGain, RespSensorVariant sensorVariant) {
        // Values are stored as given. The relation between lowCutFreq and highCutFreq is not
        // checked.
        this.highCutFreq = highCutFreq;
        this.lowCutFreq = lowCutFreq;
        this.voltageGain = voltageGain;
        this.sensorVariant = sensorVariant;
    }

    /**
     * Gets the high sensor's cut frequency.
     * @return High sensor's cut frequency
     */
    public double getHighCutFreq() {
        return highCutFreq;
    }

    /**
     * Gets the low sensor's cut frequency.
     * @return Low sensor's cut frequency
     */
    public double getLowCutFreq() {
        return lowCutFreq;
    }

    /**
     * Gets the sensor's voltage gain.
     * @return Sensor's voltage gain
     */
    public double getVoltageGain() {
        return voltageGain;
    }

    /**
     * Gets the sensor variant. {@link RespSensorVariant}
     * @return The sensor variant
     */
    public RespSensorVariant getSensorVariant() {
        return sensorVariant;
    }

    @Override
    public String toString() {
        return "RespSensor{" +
                "highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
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
        // The layout is three doubles, then the variant, then the fields shared with
        // SensorProperties. The Parcel constructor depends on both the order and the type of each
        // write.
        dest.writeDouble(this.highCutFreq);
        dest.writeDouble(this.lowCutFreq);
        dest.writeDouble(this.voltageGain);
        // null is written as -1, and reading maps -1 back to null. Any other value is an ordinal,
        // valid only while RespSensorVariant keeps its constant order.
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
     * Mirrors writeToParcel step by step. Reading an int where a double was written would misalign
     * every field after it.
     */
    protected RespSensor(Parcel in) {
        this.highCutFreq = in.readDouble();
        this.lowCutFreq = in.readDouble();
        this.voltageGain = in.readDouble();
        int tmpSensorVariant = in.readInt();
        // A value past the last RespSensorVariant constant throws ArrayIndexOutOfBoundsException.
        this.sensorVariant = tmpSensorVariant == -1 ? null : RespSensorVariant.values()[tmpSensorVariant];
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        // The class loader lets readParcelable resolve SensorType's CREATOR. A null sensorType
        // that was written comes back as null.
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    public static final Parcelable.Creator<RespSensor> CREATOR = new Parcelable.Creator<RespSensor>() {
        @Override
        public RespSensor createFromParcel(Parcel source) {
            return new RespSensor(source);
        }

        @Override
        public RespSensor[] newArray(int size) {
            return new RespSensor[size];
        }
    };
}
