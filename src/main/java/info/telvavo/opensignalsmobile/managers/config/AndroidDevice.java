/*
 * Describes a device whose signals come from the phone's own sensors. It adds two lists of sensor
 * kinds, the ones available and the ones selected, to the shared Device state. It travels between
 * Android components as a Parcelable: the base class writes and reads its fields first, then this
 * class appends its two lists and reads them back in the same order.
 */
package info.telvavo.opensignalsmobile.managers.config;

import android.os.Parcel;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.internal.sensors.api.enums.SensorType;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;

import java.util.ArrayList;
import java.util.List;

public class AndroidDevice extends Device {

    /**
     * These lists use the internal sensors API's SensorType, a different enum from the one held in
     * the inherited sensors array.
     */
    private List<SensorType> availableSensors;
    private List<SensorType> selectedSensors;

    public final static Creator<AndroidDevice> CREATOR = new Creator<AndroidDevice>() {
        @Override
        public AndroidDevice createFromParcel(Parcel in) {
            return new AndroidDevice(in);
        }

        @Override
        public AndroidDevice[] newArray(int size) {
            return new AndroidDevice[size];
        }
    };

    public AndroidDevice(PLUXDevices pluxDevice, String address, String name, TypeOfCommunication communication) {
        super(pluxDevice, address, name, communication);
        // A one-slot channel array gives the default port mapping in Device something to iterate,
        // so getChannelIndexByPort yields {0:[0]}. The sensors are set once the phone's sensors
        // are known; until then an empty array lets the device be parceled.
        channels = new int[1];
        sensors = new info.telvavo.opensignalsmobile.enums.SensorType[0];
    }


    public List<SensorType> getAvailableSensors() {
        return availableSensors;
    }

    public void setAvailableSensors(final List<SensorType> availableSensors) {
        this.availableSensors = availableSensors;
    }

    public List<SensorType> getSelectedSensors() {
        return selectedSensors;
    }

    public void setSelectedSensors(final List<SensorType> selectedSensors) {
        this.selectedSensors = selectedSensors;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Selected is written before available, and the Parcel constructor must read them in this
        // same order.
        parcel.writeList(selectedSensors);
        parcel.writeList(availableSensors);
    }

    protected AndroidDevice(Parcel in) {
        super(in);
        // Fresh lists are created before reading, so after unparceling both fields are non-null
        // even if they were null when written.
        selectedSensors = new ArrayList<>();
        in.readList(selectedSensors, SensorType.class.getClassLoader());
        availableSensors = new ArrayList<>();
        in.readList(availableSensors, SensorType.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
