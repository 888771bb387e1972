/*
 * Base configuration shared by the device kinds: the device's identity (model, address, name, link
 * type), acquisition settings, channel and sensor arrays, a port-to-channel-index map, status
 * flags and digital sensors keyed by port. The fields are annotated for Gson and are also written
 * to an Android Parcel. Subclasses call super.writeToParcel and super(Parcel) first and then
 * append their own fields, so the base order here fixes the layout they build on. Two getters fill
 * in defaults lazily, getChannelIndexByPort and getDigitalSensors, so reading them can change
 * state.
 */
package info.telvavo.opensignalsmobile.managers.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;
import info.telvavo.opensignalsmobile.utils.DigitalSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class Device implements Parcelable {

    @SerializedName("pluxDevice")
    @Expose
    protected PLUXDevices pluxDevice;

    @SerializedName("address")
    @Expose
    protected String address;

    @SerializedName("name")
    @Expose
    protected String name;

    @SerializedName("communication")
    protected TypeOfCommunication communication;

    @SerializedName("firmwareVersion")
    protected int firmwareVersion;

    @SerializedName("samplingRate")
    @Expose
    protected int samplingRate;

    @SerializedName("visualizationRate")
    @Expose
    protected int visualizationRate;

    @SerializedName("ports")
    @Expose
    protected int ports;

    @SerializedName("channels")
    @Expose
    protected int[] channels;

    @SerializedName("sensors")
    @Expose
    protected SensorType[] sensors;

    @SerializedName("visibleChannels")
    @Expose
    protected int[] visibleChannels;

    /**
     * Starts empty; getChannelIndexByPort fills it with the default when read while empty, and the
     * Parcel carries it as a serialized HashMap.
     */
    @SerializedName("channelIndexByPort")
    @Expose
    protected HashMap<Integer, int[]> channelIndexByPort = new HashMap<>();

    @SerializedName("deviceWasChecked")
    @Expose
    protected boolean deviceWasChecked = false;

    @SerializedName("getSensorsEnabled")
    @Expose
    protected boolean getSensorsEnabled = false;

    @SerializedName("needsSetParameters")
    @Expose
    protected boolean needsSetParameters = false;

    @SerializedName("digitalSensors")
    @Expose
    protected HashMap<Integer, DigitalSensor> digitalSensors = new HashMap<>();

    protected Device(Parcel in) {
        super();
        // Enums travel as their ordinal, with -1 standing for null. Reordering the PLUXDevices or
        // TypeOfCommunication constants would make a parceled ordinal decode to a different
        // constant or go out of range.
        int t = in.readInt();
        pluxDevice = t == -1 ? null : PLUXDevices.values()[t];
        address = in.readString();
        name = in.readString();
        t = in.readInt();
        communication = t == -1 ? null : TypeOfCommunication.values()[t];
        firmwareVersion = in.readInt();
        samplingRate = in.readInt();
        visualizationRate = in.readInt();
        ports = in.readInt();
        channels = in.createIntArray();
        // Sensors were written as a list, so they are read into a temporary list and copied into
        // an array of exactly its size; an empty list gives a zero-length array, not null.
        List<SensorType> sensortypes = new ArrayList<>();
        in.readList(sensortypes, SensorType.class.getClassLoader());
        sensors = new SensorType[sensortypes.size()];
        sensortypes.toArray(sensors);
        visibleChannels = in.createIntArray();
        // This is an unchecked cast: readSerializable returns the HashMap written by
        // writeToParcel, so the two calls must stay at the same position in the sequence.
        channelIndexByPort = (HashMap<Integer, int[]>) in.readSerializable();
        deviceWasChecked = in.readByte() != 0;
        getSensorsEnabled = in.readByte() != 0;
        needsSetParameters = in.readByte() != 0;
        digitalSensors = (HashMap<Integer, DigitalSensor>) in.readSerializable();
    }

    /**
     * Only the identity fields are set here; visualizationRate defaults to 100, the other numbers
     * stay 0, and channels, sensors and visibleChannels stay null until a subclass or setter fills
     * them.
     */
    public Device(PLUXDevices pluxDevice, String address, String name, TypeOfCommunication communication) {
        this.pluxDevice = pluxDevice;
        this.address = address;
        this.name = name;
        this.communication = communication;
        visualizationRate = 100;
    }

    public PLUXDevices getPluxDevice() {
        return pluxDevice;
    }

    public void setPluxDevice(final PLUXDevices pluxDevice) {
        this.pluxDevice = pluxDevice;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public TypeOfCommunication getCommunication() {
        return communication;
    }

    public void setCommunication(final TypeOfCommunication communication) {
        this.communication = communication;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(final int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public int getVisualizationRate() {
        return visualizationRate;
    }

    public void setVisualizationRate(final int visualizationRate) {
        this.visualizationRate = visualizationRate;
    }

    public int getPorts() {
        return ports;
    }

    public void setPorts(final int ports) {
        this.ports = ports;
    }

    public int[] getChannels() {
        return channels;
    }

    public void setChannels(final int[] channels) {
        this.channels = channels;
    }

    public SensorType[] getSensors() {
        return sensors;
    }

    public void setSensors(final SensorType[] sensors) {
        this.sensors = sensors;
    }

    public int[] getVisibleChannels() {
        return visibleChannels;
    }

    public void setVisibleChannels(final int[] visibleChannels) {
        this.visibleChannels = visibleChannels;
    }

    public HashMap<Integer, int[]> getChannelIndexByPort() {
        if (channelIndexByPort == null) {
            channelIndexByPort = new HashMap<>();
        }
        // default mapping: each port maps to its own channel index
        if (channelIndexByPort.isEmpty()) {
            // Example: a channels array of length 3 gives {0:[0], 1:[1], 2:[2]}. The keys follow
            // positions in the array, not the channel numbers stored in it. A non-empty map is
            // returned as is, even if channels has changed since.
            for (int i = 0; i < channels.length; i++) {
                channelIndexByPort.put(i, new int[]{i});
            }
        }
        return channelIndexByPort;
    }

    public void setChannelIndexByPort(HashMap<Integer, int[]> channelIndexByPort) {
        this.channelIndexByPort = channelIndexByPort;
    }

    /**
     * Overwrites keys 0 to channels.length-1 with the identity mapping. The map is not cleared
     * first, so keys at or above channels.length are left in place.
     */
    public void resetChannelIndexByPort() {
        for (int i = 0; i < channels.length; i++) {
            channelIndexByPort.put(i, new int[]{i});
        }
    }


    public boolean isDeviceWasChecked() {
        return deviceWasChecked;
    }

    public void setDeviceWasChecked(boolean wasChecked) {
        this.deviceWasChecked = wasChecked;
    }


    public boolean isGetSensorsEnabled() {
        return getSensorsEnabled;
    }

    public void setGetSensorsEnabled(boolean enabled) {
        this.getSensorsEnabled = enabled;
    }


    public boolean needsSetParameters() {
        return needsSetParameters;
    }

    public void setNeedsSetParameters(boolean needsSetParameters) {
        this.needsSetParameters = needsSetParameters;
    }

    public HashMap<Integer, DigitalSensor> getDigitalSensors() {
        if (digitalSensors == null) {
            digitalSensors = new HashMap<>();
        }
        // fNIRS devices get a default digital sensor on port 9
        if ((digitalSensors.isEmpty()) && (pluxDevice.equals(PLUXDevices.BIOSIGNALSPLUXFNIRS))) {
            digitalSensors.put(9, new DigitalSensor(9, SensorType.FNIRS));
            needsSetParameters = true;
        }
        return digitalSensors;
    }

    public void setDigitalSensors(HashMap<Integer, DigitalSensor> digitalSensors) {
        this.digitalSensors = digitalSensors;
    }

    /**
     * Zero means the parceled data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here must match Device(Parcel) exactly, and subclasses append after the
        // last base field, so adding or moving a field means changing both places.
        parcel.writeInt(pluxDevice == null ? -1 : pluxDevice.ordinal());
        parcel.writeString(address);
        parcel.writeString(name);
        parcel.writeInt(communication != null ? communication.ordinal() : -1);
        parcel.writeInt(firmwareVersion);
        parcel.writeInt(samplingRate);
        parcel.writeInt(visualizationRate);
        parcel.writeInt(ports);
        parcel.writeIntArray(channels);
        // Wrapped in a list so the reader can use readList, and the reader rebuilds the array from
        // that list.
        parcel.writeList(new ArrayList<>(Arrays.asList(sensors)));
        parcel.writeIntArray(visibleChannels);
        parcel.writeSerializable(channelIndexByPort);
        // Booleans are written as one byte each and read back with nonzero meaning true.
        parcel.writeByte((byte) (deviceWasChecked ? 1 : 0));
        parcel.writeByte((byte) (getSensorsEnabled ? 1 : 0));
        parcel.writeByte((byte) (needsSetParameters ? 1 : 0));
        parcel.writeSerializable(digitalSensors);
    }

    @Override
    public String toString() {
        return "Device{" +
                "pluxDevice=" + pluxDevice +
                ", address='" + address + '\'' +
                ", name='" + name + '\'' +
                ", communication=" + communication +
                ", firmwareVersion=" + firmwareVersion +
                ", samplingRate=" + samplingRate +
                ", visualizationRate=" + visualizationRate +
                ", ports=" + ports +
                ", channels=" + Arrays.toString(channels) +
                ", sensors=" + Arrays.toString(sensors) +
                ", visibleChannels=" + Arrays.toString(visibleChannels) +
                ", channelIndexByPort=" + channelIndexByPort +
                ", deviceWasChecked=" + deviceWasChecked +
                ", getSensorsEnabled=" + getSensorsEnabled +
                ", needsSetParameters=" + needsSetParameters +
                ", digitalSensors=" + digitalSensors +
                '}';
    }


}
