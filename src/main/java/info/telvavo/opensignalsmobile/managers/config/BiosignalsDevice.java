/*
 * Holds a biosignals device's configuration: on top of the shared Device fields it keeps a list of
 * data sources, a sleeve colour int array and a frequency divisor. setBiosignalsDevice applies a
 * whole acquisition setup in one call. As a Parcelable it appends its own three fields after the
 * base class's, in a fixed order that the Parcel constructor reads back.
 */
package info.telvavo.opensignalsmobile.managers.config;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;

import java.util.ArrayList;
import java.util.List;

public class BiosignalsDevice extends Device {

    /**
     * Starts as an empty list rather than null, so getSources on a freshly constructed device
     * returns a usable list.
     */
    @SerializedName("sources")
    @Expose
    private List<Source> sources = new ArrayList<>();

    @SerializedName("sensorSleeveColor")
    @Expose
    private int[] sensorSleeveColor;

    /**
     * Defaults to 1 for a newly constructed device; the Parcel constructor overwrites it with the
     * parceled value.
     */
    @SerializedName("frequencyDivisor")
    @Expose
    private int frequencyDivisor = 1;

    public final static Creator<BiosignalsDevice> CREATOR = new Creator<BiosignalsDevice>() {
        @Override
        public BiosignalsDevice createFromParcel(Parcel in) {
            return new BiosignalsDevice(in);
        }

        @Override
        public BiosignalsDevice[] newArray(int size) {
            return new BiosignalsDevice[size];
        }
    };

    protected BiosignalsDevice(Parcel in) {
        super(in);
        // The order must match writeToParcel: the sources, then the colour array, then the
        // divisor, all after the base class's fields.
        sources = in.createTypedArrayList(Source.CREATOR);
        sensorSleeveColor = in.createIntArray();
        frequencyDivisor = in.readInt();
    }

    public BiosignalsDevice(PLUXDevices pluxDevice, String address, String name, TypeOfCommunication communication) {
        super(pluxDevice, address, name, communication);
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public int[] getSensorSleeveColor() {
        return sensorSleeveColor;
    }

    public void setSensorSleeveColor(int[] sensorSleeveColor) {
        this.sensorSleeveColor = sensorSleeveColor;
    }

    public int getFrequencyDivisor() {
        return frequencyDivisor;
    }

    public void setFrequencyDivisor(int frequencyDivisor) {
        this.frequencyDivisor = frequencyDivisor;
    }

    /**
     * Replaces the channel setup without touching channelIndexByPort. A map already filled from
     * the old channels keeps those entries until resetChannelIndexByPort is called.
     */
    public void setBiosignalsDevice(int samplingRate, int[] channels, int[] visibleChannels, int frequencyDivisor, SensorType[] sensors) {
        this.samplingRate = samplingRate;
        this.channels = channels;
        this.visibleChannels = visibleChannels;
        this.frequencyDivisor = frequencyDivisor;
        this.sensors = sensors;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeTypedList(sources);
        parcel.writeIntArray(sensorSleeveColor);
        parcel.writeInt(frequencyDivisor);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
