/*
 * Collects a device's BaseSensor entries in a list that grows by appending and is parcelled
 * generically.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.api.bioplux.utils.sensors.base.BaseSensor;

import java.util.ArrayList;

public class DeviceSensorsProperties implements Parcelable {

    private ArrayList<BaseSensor> sensorProperties;

    /**
     * Appends rather than replaces. Repeated calls grow the list, and duplicates
     * are kept.
     */
    public void addSensorProperties(BaseSensor sensor) {
        this.sensorProperties.add(sensor);
    }

    /**
     * Returns the live list, so callers can change the held sensors directly.
     */
    public ArrayList<BaseSensor> getSensorProperties() {
        return sensorProperties;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList writes each element by its runtime type, so every element must be a type
        // Parcel can write, such as a Parcelable.
        dest.writeList(this.sensorProperties);
    }

    public DeviceSensorsProperties() {
        // 8 is only the starting capacity; the list grows past it.
        this.sensorProperties = new ArrayList<>(8);
    }


    protected DeviceSensorsProperties(Parcel in) {
        this.sensorProperties = new ArrayList<BaseSensor>();
        // The class loader of BaseSensor is used to find element classes when they are rebuilt.
        in.readList(sensorProperties, BaseSensor.class.getClassLoader());
    }

    public static final Parcelable.Creator<DeviceSensorsProperties> CREATOR = new Parcelable.Creator<DeviceSensorsProperties>() {
        @Override
        public DeviceSensorsProperties createFromParcel(Parcel source) {
            return new DeviceSensorsProperties(source);
        }

        @Override
        public DeviceSensorsProperties[] newArray(int size) {
            return new DeviceSensorsProperties[size];
        }
    };

    @Override
    public String toString() {
        return "DeviceSensorsProperties{" +
                sensorProperties +
                '}';
    }
}
