/*
 * Holds a sensor's shared identity block, passed to SensorProperties, plus two cut frequencies and
 * an integer voltage gain. The three characteristics are set together after construction and read
 * through getters. Parcel support writes those three values and then the shared fields, and the
 * Parcel constructor behind CREATOR reads them in the same order.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

public class EegGoniRespSensor extends SensorProperties {

    /**
     * These stay zero until setEegGoniRespSensorCharacteristics runs, because the constructor does
     * not touch them.
     */
    private double highCutFreq;
    private double lowCutFreq;
    private int voltageGain;

    public EegGoniRespSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion, SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Sets the three characteristics together with no range checks; a later call overwrites all of
     * them.
     */
    public void setEegGoniRespSensorCharacteristics(double highCutFreq, double lowCutFreq, int voltageGain) {
        this.highCutFreq = highCutFreq;
        this.lowCutFreq = lowCutFreq;
        this.voltageGain = voltageGain;
    }

    public double getHighCutFreq() {
        return highCutFreq;
    }

    public double getLowCutFreq() {
        return lowCutFreq;
    }

    public int getVoltageGain() {
        return voltageGain;
    }

    /**
     * Prints the three characteristics before the shared fields, with the uid expanded byte by
     * byte through Arrays.toString.
     */
    @Override
    public String toString() {
        return "EegGoniRespSensor{" +
                "highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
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
     * This order matches the Parcel constructor field for field. voltageGain is written as an int,
     * so it must be read with readInt, or every later value is misaligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.highCutFreq);
        dest.writeDouble(this.lowCutFreq);
        dest.writeInt(this.voltageGain);

        dest.writeInt(this.formatVersion);
        // A null sensorClass is written as -1 so the reader can restore null; otherwise its
        // ordinal is written, for example 0 for the first declared constant.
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
    protected EegGoniRespSensor(Parcel in) {
        // Runs after the implicit superclass no-argument constructor; each read consumes the
        // parcel strictly in sequence, starting with the two doubles.
        this.highCutFreq = in.readDouble();
        this.lowCutFreq = in.readDouble();
        this.voltageGain = in.readInt();
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * Android uses this entry point to rebuild instances; newArray returns an array whose slots
     * are all null.
     */
    public static final Parcelable.Creator<EegGoniRespSensor> CREATOR = new Parcelable.Creator<EegGoniRespSensor>() {
        @Override
        public EegGoniRespSensor createFromParcel(Parcel source) {
            return new EegGoniRespSensor(source);
        }

        @Override
        public EegGoniRespSensor[] newArray(int size) {
            return new EegGoniRespSensor[size];
        }
    };
}
