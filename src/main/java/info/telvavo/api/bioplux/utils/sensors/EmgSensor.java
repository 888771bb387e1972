/*
 * Holds a sensor's shared identity block, passed to SensorProperties, plus ten characteristics:
 * cut frequencies, an integer voltage gain, an EmgSensorVariant, and several gain and CMRR values.
 * All ten are set together after construction and read through getters. writeToParcel writes the
 * characteristics, with the variant as its ordinal or -1, and then the shared fields. The Parcel
 * constructor reached through CREATOR reads them back in the same order, so the two must be edited
 * in step.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.EmgSensorVariant;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

public class EmgSensor extends SensorProperties {

    /**
     * The numeric characteristics stay 0 and sensorVariant stays null until
     * setEmgSensorCharacteristics is called.
     */
    private double highCutFreq;
    private double lowCutFreq;
    private int voltageGain;
    /**
     * May be null; in that case getSensorVariant returns null and the parcel carries -1 in its
     * place.
     */
    private EmgSensorVariant sensorVariant;
    private double voltageGainLowOutBand;
    private double voltageGainHighPassPole;
    private double voltageGainLowPassPole;
    private double voltageGainHighOutBand;
    private double voltageGainPassBand;
    private double cmrrPassBand;

    /**
     * Sets only the shared properties; the characteristics need a separate setter call.
     */
    public EmgSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion, SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Replaces all ten characteristics in one call without checks, and sensorVariant may be null.
     * Apart from voltageGain and sensorVariant every parameter is a double, so misordered
     * arguments compile without error.
     */
    public void setEmgSensorCharacteristics(double highCutFreq, double lowCutFreq, int voltageGain, EmgSensorVariant sensorVariant, double voltageGainLowOutBand,
                                            double voltageGainHighPassPole, double voltageGainLowPassPole,
                                            double voltageGainHighOutBand, double voltageGainPassBand, double cmrrPassBand) {
        this.highCutFreq = highCutFreq;
        this.lowCutFreq = lowCutFreq;
        this.voltageGain = voltageGain;
        this.sensorVariant = sensorVariant;
        this.voltageGainLowOutBand = voltageGainLowOutBand;
        this.voltageGainHighPassPole = voltageGainHighPassPole;
        this.voltageGainLowPassPole = voltageGainLowPassPole;
        this.voltageGainHighOutBand = voltageGainHighOutBand;
        this.voltageGainPassBand = voltageGainPassBand;
        this.cmrrPassBand = cmrrPassBand;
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

    public EmgSensorVariant getSensorVariant() {
        return sensorVariant;
    }

    public double getVoltageGainLowOutBand() {
        return voltageGainLowOutBand;
    }

    public double getVoltageGainHighPassPole() {
        return voltageGainHighPassPole;
    }

    public double getVoltageGainLowPassPole() {
        return voltageGainLowPassPole;
    }

    public double getVoltageGainHighOutBand() {
        return voltageGainHighOutBand;
    }

    public double getVoltageGainPassBand() {
        return voltageGainPassBand;
    }

    public double getCmrrPassBand() {
        return cmrrPassBand;
    }

    /**
     * Prints the characteristics first, then the shared fields; sensorVariant prints through its
     * toString, or as null, and uid through Arrays.toString.
     */
    @Override
    public String toString() {
        return "EmgSensor{" +
                "highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
                ", sensorVariant=" + sensorVariant +
                ", voltageGainLowOutBand=" + voltageGainLowOutBand +
                ", voltageGainHighPassPole=" + voltageGainHighPassPole +
                ", voltageGainLowPassPole=" + voltageGainLowPassPole +
                ", voltageGainHighOutBand=" + voltageGainHighOutBand +
                ", voltageGainPassBand=" + voltageGainPassBand +
                ", cmrrPassBand=" + cmrrPassBand +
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
     * This sequence defines the parcel layout and is mirrored by the Parcel constructor:
     * highCutFreq, lowCutFreq, voltageGain, the variant code, six doubles, then the shared fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.highCutFreq);
        dest.writeDouble(this.lowCutFreq);
        dest.writeInt(this.voltageGain);
        // Encodes the variant as an int: -1 for null, otherwise its ordinal. For example, the
        // second declared constant writes 1 and is read back as EmgSensorVariant.values()[1].
        dest.writeInt(this.sensorVariant == null ? -1 : this.sensorVariant.ordinal());
        dest.writeDouble(this.voltageGainLowOutBand);
        dest.writeDouble(this.voltageGainHighPassPole);
        dest.writeDouble(this.voltageGainLowPassPole);
        dest.writeDouble(this.voltageGainHighOutBand);
        dest.writeDouble(this.voltageGainPassBand);
        dest.writeDouble(this.cmrrPassBand);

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
    protected EmgSensor(Parcel in) {
        // The implicit superclass no-argument constructor has already run; these reads replace
        // every field in write order.
        this.highCutFreq = in.readDouble();
        this.lowCutFreq = in.readDouble();
        this.voltageGain = in.readInt();
        int tmpSensorVariant = in.readInt();
        // -1 means null. Any other value maps to the same constant only if the reader's
        // EmgSensorVariant declares its constants in the writer's order, and a value outside the
        // array throws ArrayIndexOutOfBoundsException.
        this.sensorVariant = tmpSensorVariant == -1 ? null : EmgSensorVariant.values()[tmpSensorVariant];
        this.voltageGainLowOutBand = in.readDouble();
        this.voltageGainHighPassPole = in.readDouble();
        this.voltageGainLowPassPole = in.readDouble();
        this.voltageGainHighOutBand = in.readDouble();
        this.voltageGainPassBand = in.readDouble();
        this.cmrrPassBand = in.readDouble();
        // The shared block starts here, in the same order that EcgSensor, EdaBvpSensor and
        // EegGoniRespSensor use.
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        // readParcelable returns null when null was written, so a null sensorType comes back as
        // null.
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * This is the static creator that Android requires; createFromParcel calls the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<EmgSensor> CREATOR = new Parcelable.Creator<EmgSensor>() {
        @Override
        public EmgSensor createFromParcel(Parcel source) {
            return new EmgSensor(source);
        }

        @Override
        public EmgSensor[] newArray(int size) {
            return new EmgSensor[size];
        }
    };
}
