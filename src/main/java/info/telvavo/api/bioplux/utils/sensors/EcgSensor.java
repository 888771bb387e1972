/*
 * Holds the properties of one ECG sensor: the shared identity block passed to SensorProperties,
 * plus nine filter, gain and CMRR values set later in one call. The characteristics start at zero,
 * are filled by setEcgSensorCharacteristics and are read back through plain getters. For Android
 * Parcelable support, writeToParcel writes the nine characteristics and then the shared fields.
 * The Parcel constructor, reached through CREATOR, reads them back in exactly that order, so the
 * two methods must change together.
 */
package info.telvavo.api.bioplux.utils.sensors;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;
import info.telvavo.api.bioplux.utils.SensorType;
import info.telvavo.api.bioplux.utils.sensors.base.SensorProperties;

import java.util.Arrays;

public class EcgSensor extends SensorProperties {

    /**
     * Each characteristic keeps Java's default of 0 (or 0.0) until setEcgSensorCharacteristics
     * runs, because the public constructor never sets them.
     */
    private double highCutFreq;
    private double lowCutFreq;
    private int voltageGain;
    private double voltageGainLowOutBand;
    private double voltageGainHighPassPole;
    private double voltageGainLowPassPole;
    private double voltageGainHighOutBand;
    private double voltageGainPassBand;
    private double cmrrPassBand;

    /**
     * Builds the object with only the shared properties; call setEcgSensorCharacteristics
     * afterwards, or every characteristic getter returns zero.
     */
    public EcgSensor(byte[] uid, int formatVersion, SensorClass sensorClass, int serialNumber, int hwVersion, SensorType sensorType, long timestamp, SensorSleeveColor sensorSleeveColor, int port) {
        super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port);
    }

    /**
     * Overwrites all nine characteristics at once with no range or sign checks. Eight parameters
     * are doubles and only voltageGain is an int, so arguments passed in the wrong order still
     * compile.
     */
    public void setEcgSensorCharacteristics(double highCutFreq, double lowCutFreq, int voltageGain, double voltageGainLowOutBand,
                                            double voltageGainHighPassPole, double voltageGainLowPassPole,
                                            double voltageGainHighOutBand, double voltageGainPassBand, double cmrrPassBand) {
        this.highCutFreq = highCutFreq;
        this.lowCutFreq = lowCutFreq;
        this.voltageGain = voltageGain;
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
     * Lists this class's characteristics before the shared fields. Arrays.toString prints the uid
     * bytes themselves, which plain concatenation of an array would not.
     */
    @Override
    public String toString() {
        return "EcgSensor{" +
                "highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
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

    /**
     * Returns 0 because nothing written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel stores values without names, so this write order is the format: the nine
     * characteristics, then the shared fields. Enums are written as their ordinal, or -1 for null;
     * for example, a null sensorClass writes -1 and the third declared constant writes 2.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.highCutFreq);
        dest.writeDouble(this.lowCutFreq);
        dest.writeInt(this.voltageGain);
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
        // writeByteArray records the length before the bytes, and -1 for a null uid, which
        // createByteArray turns back into null.
        dest.writeByteArray(this.uid);
        dest.writeInt(this.port);
    }

    // Fields are read in the order writeToParcel writes them
    protected EcgSensor(Parcel in) {
        // The superclass's no-argument constructor has already run implicitly; each assignment
        // replaces its field with the next value from the parcel.
        this.highCutFreq = in.readDouble();
        this.lowCutFreq = in.readDouble();
        this.voltageGain = in.readInt();
        this.voltageGainLowOutBand = in.readDouble();
        this.voltageGainHighPassPole = in.readDouble();
        this.voltageGainLowPassPole = in.readDouble();
        this.voltageGainHighOutBand = in.readDouble();
        this.voltageGainPassBand = in.readDouble();
        this.cmrrPassBand = in.readDouble();
        this.formatVersion = in.readInt();
        int tmpSensorClass = in.readInt();
        // -1 restores null; any other value indexes SensorClass.values(), so it decodes to the
        // same constant only when the reader's enum declares its constants in the writer's order.
        this.sensorClass = tmpSensorClass == -1 ? null : SensorClass.values()[tmpSensorClass];
        this.serialNumber = in.readInt();
        this.hwVersion = in.readInt();
        // Passes SensorType's class loader so the nested parcelable's class can be found when it
        // is recreated.
        this.sensorType = in.readParcelable(SensorType.class.getClassLoader());
        this.timestamp = in.readLong();
        int tmpSensorSleeveColor = in.readInt();
        this.sensorSleeveColor = tmpSensorSleeveColor == -1 ? null : SensorSleeveColor.values()[tmpSensorSleeveColor];
        this.uid = in.createByteArray();
        this.port = in.readInt();
    }

    /**
     * Android rebuilds EcgSensor objects from parcels through this static field; newArray returns
     * an array whose slots are all null.
     */
    public static final Parcelable.Creator<EcgSensor> CREATOR = new Parcelable.Creator<EcgSensor>() {
        @Override
        public EcgSensor createFromParcel(Parcel source) {
            return new EcgSensor(source);
        }

        @Override
        public EcgSensor[] newArray(int size) {
            return new EcgSensor[size];
        }
    };
}
