package info.telvavo.internal.sensors.api.utils;

import android.hardware.SensorEvent;
import android.hardware.TriggerEvent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import info.telvavo.internal.sensors.api.enums.SensorType;

import java.util.Arrays;

/**
 * Wrapper class for the data retrieved from a supported sensor.
 */
public class SensorDataFrame implements Parcelable {
    private final int N_ROTATION_VECTOR_VALUES = 4;
    private SensorType sensorType;
    private Location location;
    private SensorEvent event;
    private TriggerEvent triggerEvent;
    private long locationTimestamp;
    private long eventTimestamp = -1;
    private boolean isFirst = true;
    private float[] values;


    /**
     * Data from sensors that have the same {@link #event} structure as the {@link SensorEvent}.
     *
     * @param event - Data collected from a sensor.
     */
    public SensorDataFrame(SensorEvent event) {
        this.event = event;
        // The framework refills the same event for the sensor's next sample, so its values and
        // timestamp are copied now.
        this.values = event.values.clone();
        this.eventTimestamp = event.timestamp;
        this.sensorType = SensorType.getSensorTypeByTypeID(event.sensor.getType());
        this.triggerEvent = null;
        this.location = null;
    }

    /**
     * Data collected from sensors that have the same {@link #triggerEvent} structure as the {@link TriggerEvent}.
     *
     * @param triggerEvent - Event fired by the sensor.
     */
    public SensorDataFrame(TriggerEvent triggerEvent) {
        this.triggerEvent = triggerEvent;
        this.sensorType = SensorType.getSensorTypeByTypeID(triggerEvent.sensor.getType());
        this.location = null;
        this.event = null;
    }

    /**
     * Data from the GPS.
     *
     * @param timestamp - Timestamp that will be used.
     * @param location  - Location retrieved from the GPS.
     */
    public SensorDataFrame(long timestamp, Location location) {
        this.location = location;
        this.locationTimestamp = timestamp;
        this.sensorType = SensorType.GPS;
        this.triggerEvent = null;
        this.event = null;
    }


    /**
     * Data given directly as values for the given sensor type.
     *
     * @param type   - Sensor type of the values.
     * @param values - Sensor values.
     */
    public SensorDataFrame(SensorType type, float[] values) {
        this.values = values;
        this.sensorType = type;
        this.location = null;
        this.triggerEvent = null;
        this.event = null;

    }

    /**
     * The events are not parcelable, so a frame comes back with their values and timestamp only.
     */
    protected SensorDataFrame(Parcel in) {
        location = in.readParcelable(Location.class.getClassLoader());
        sensorType = (SensorType) in.readSerializable();
        values = in.createFloatArray();
        locationTimestamp = in.readLong();
        eventTimestamp = in.readLong();
        isFirst = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(location, flags);
        dest.writeSerializable(sensorType);
        dest.writeFloatArray(triggerEvent != null ? triggerEvent.values : values);
        dest.writeLong(locationTimestamp);
        dest.writeLong(triggerEvent != null ? triggerEvent.timestamp : eventTimestamp);
        dest.writeByte((byte) (isFirst ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Event type of the sensor.
     */
    public SensorType getSensorType() {
        return sensorType;
    }

    /**
     * @return Data recorded from the trigger event.
     */
    public TriggerEvent getTriggerEvent() {
        return triggerEvent;
    }

    /**
     * @return Data recorded from the sensor event.
     */
    public SensorEvent getEvent() {
        return event;
    }

    /**
     * @return Position from the gps as {@link Location} object.
     */
    public Location getLocation() {
        return location;
    }


    /**
     * Retrieve the sensor values from the actual trigger of the sensor.
     *
     * @return Sensor data as float array.
     */
    public float[] getData() {
        float[] data = null;
        if (sensorType.equals(SensorType.GPS)) {
            int size = location.hasAltitude() ? 3 : 2;
            data = new float[size];
            data[0] = (float) location.getLatitude();
            data[1] = (float) location.getLongitude();
            if (data.length == 3) {
                data[2] = (float) location.getAltitude();
            }
        } else if (sensorType.name().contains("ROTATION") && values.length > N_ROTATION_VECTOR_VALUES) {
            //Rotation vector has bonus values.
            //Only the first N_ROTATION_VECTOR_VALUES are kept here.
            data = Arrays.copyOf(values, N_ROTATION_VECTOR_VALUES);
        } else {
            boolean isTriggered = (triggerEvent != null);
            data = isTriggered ? triggerEvent.values : values;
        }

        return data;
    }

    public long getTimestamp() {
        long timeStamp = -1;
        if (sensorType.equals(SensorType.GPS)) {
            timeStamp = locationTimestamp;
        } else {
            boolean isTriggered = (triggerEvent != null);
            timeStamp = isTriggered ? triggerEvent.timestamp : eventTimestamp;
        }
        return timeStamp;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public boolean isFirst() {
        return isFirst;
    }

    @Override
    public String toString() {
        return "SensorDataFrame{" +
                "sensorType=" + sensorType +
                ", data=" + Arrays.toString(getData()) +
                '}';
    }

    public static final Creator<SensorDataFrame> CREATOR = new Creator<SensorDataFrame>() {
        @Override
        public SensorDataFrame createFromParcel(Parcel in) {
            return new SensorDataFrame(in);
        }

        @Override
        public SensorDataFrame[] newArray(int size) {
            return new SensorDataFrame[size];
        }
    };

}
