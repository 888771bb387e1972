/*
 * Pairs a sensor count with a list of SensorConfiguration entries and passes both through a
 * Parcel. The count is stored separately, and nothing keeps it equal to the list's size.
 */
package info.telvavo.api.bioplux.utils.sdCard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SensorsInfo implements Parcelable {


    private int nSensors;
    private List<SensorConfiguration> sensorsConfiguration;

    public int getnSensors() {
        return nSensors;
    }

    public void setnSensors(int nSensors) {
        this.nSensors = nSensors;
    }

    public List<SensorConfiguration> getSensorsConfiguration() {
        return sensorsConfiguration;
    }

    public void setSensorsConfiguration(List<SensorConfiguration> sensorsConfiguration) {
        this.sensorsConfiguration = sensorsConfiguration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nSensors);
        // writeList tags each element with its class so that readList can rebuild it, so elements
        // must be Parcelable or another type a Parcel can write.
        dest.writeList(sensorsConfiguration);
    }

    public SensorsInfo() {
    }


    protected SensorsInfo(Parcel in) {
        nSensors = in.readInt();
        // readList appends to the list it is given, so a fresh list is created first; the class
        // loader lets it resolve SensorConfiguration.
        sensorsConfiguration = new ArrayList<>();
        in.readList(sensorsConfiguration,SensorConfiguration.class.getClassLoader());
    }

    public static final Creator<SensorsInfo> CREATOR = new Creator<SensorsInfo>() {
        @Override
        public SensorsInfo createFromParcel(Parcel in) {
            return new SensorsInfo(in);
        }

        @Override
        public SensorsInfo[] newArray(int size) {
            return new SensorsInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SensorsInfo{" +
                "nSensors=" + nSensors +
                ", sensorsConfiguration=" + sensorsConfiguration +
                '}';
    }
}
