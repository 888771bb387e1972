/*
 * Holds a sensor's shared identity block, passed to SensorProperties, plus four double
 * characteristics: two cut frequencies, a current gain and a voltage offset. The characteristics
 * are filled after construction by one setter and read through getters. For Parcelable support,
 * writeToParcel writes the four values and then the shared fields, and the Parcel constructor
 * behind CREATOR reads them back in that same sequence.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

public class EdaBvpSensor extends SensorProperties {

    /**
     * All four stay 0.0 until setEdaBvpSensorCharacteristics is called; the constructor only
     * forwards the shared properties.
     */
    private double highCutFreq;
    private double lowCutFreq;
    private double currentGain;
    private double voltageOffset;

    public EdaBvpSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion, SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Replaces all four values together without validation. Every parameter is a double, so the
     * compiler cannot catch arguments passed in the wrong order.
     */
    public void setEdaBvpSensorCharacteristics(double highCutFreq, double lowCutFreq, double currentGain, double voltageOffset) {
        this.highCutFreq = highCutFreq;
        this.lowCutFreq = lowCutFreq;
        this.currentGain = currentGain;
        this.voltageOffset = voltageOffset;
    }

    public double getHighCutFreq() {
        return highCutFreq;
    }

    public double getLowCutFreq() {
        return lowCutFreq;
    }

    public double getCurrentGain() {
        return currentGain;
    }

    public double getVoltageOffset() {
        return voltageOffset;
    }

    /**
     * Prints the subclass values first, then the shared fields, with the uid bytes expanded by
     * Arrays.toString.
     */
    @Override
    public String toString() {
        return "EdaBvpSensor{" +
                "highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", currentGain=" + currentGain +
                ", voltageOffset=" + voltageOffset +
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

    /**
     * The write order is the parcel format: four doubles, then formatVersion, sensorClass as
     * ordinal or -1, serialNumber, hwVersion, sensorType, timestamp, sleeve colour as ordinal or
     * -1, uid and port. Adding a field here without the same change in the Parcel constructor
     * shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.highCutFreq);
        dest.writeDouble(this.lowCutFreq);
        dest.writeDouble(this.currentGain);
        dest.writeDouble(this.voltageOffset);

        dest.writeInt(this.formatVersion);
        dest.writeInt(this.sensorClass == null ? -1 : this.sensorClass.ordinal());
        dest.writeInt(this.serialNumber);
        dest.writeInt(this.hwVersion);
        dest.writeParcelable(this.sensorType, flags);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.sensorSleeveColor != null ? this.sensorSleeveColor.ordinal() : -1);
        dest.writeByteArray(this.uid);
        dest.writeInt(this.port);
    }

    // Fields are read in the order writeToParcel writes them
    protected EdaBvpSensor(Parcel in) {
        // The implicit superclass no-argument constructor has already run; each line below
        // replaces its field with the next value from the parcel.
        this.highCutFreq = in.readDouble();
        this.lowCutFreq = in.readDouble();
        this.currentGain = in.readDouble();
        this.voltageOffset = in.readDouble();
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        // Decoded like sensorClass: -1 gives null, and anything else indexes
        // SensorSleeveColor.values(), so an ordinal outside the array throws
        // ArrayIndexOutOfBoundsException.
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * This is the static factory that Parcelable requires; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<EdaBvpSensor> CREATOR = new Parcelable.Creator<EdaBvpSensor>() {
        @Override
        public EdaBvpSensor createFromParcel(Parcel source) {
            return new EdaBvpSensor(source);
        }

        @Override
        public EdaBvpSensor[] newArray(int size) {
            return new EdaBvpSensor[size];
        }
    };
}
