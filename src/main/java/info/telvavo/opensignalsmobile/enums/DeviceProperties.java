package info.telvavo.opensignalsmobile.enums;

import info.telvavo.opensignalsmobile.utils.Logger;

/**
 * This enumerate defines the properties of the PLUX supported devices.
 * @see PLUXDevices
 */
public enum DeviceProperties {

    /**
     * The constructor is chosen by argument count. BITALINO and BITALINO2 use the ten-argument
     * form with a digital channel array. BIOSIGNALS and BIOSIGNALSPLUXPRO pass a port count first.
     * The remaining entries use the sixteen-argument form without ports.
     */
    BIOPLUX(PLUXDevices.BIOPLUX, 8 /*analog channels*/, 1 /*digital channels*/,
            0 /*virtual channels*/, -1 /*virtual channels port*/,
            3000 /*max sampling rate*/, 1000 /*sampling rate*/, 1 /*freq divisor*/,
            new int[]{1, 1, 1, 1, 0, 0, 0, 0} /*active channels*/,
            new int[]{12, 12, 12, 12, 12, 12, 12, 12} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW} /*sensor types for the active channels*/,
            new boolean[]{true, true, true, true, true, true, true, true} /*allows switching sensor type by modifying sensor channels*/,
            true, true, 3.0f, ""),

    BIOSIGNALS(PLUXDevices.BIOSIGNALSPLUX, 8 /*ports*/, 8 /*analog channels*/, 1 /*digital channels*/,
            0 /*virtual channels*/, -1 /*virtual channels port*/,
            3000 /*max sampling rate*/, 1000 /*sampling rate*/, 1 /*freq divisor*/,
            new int[]{1, 1, 1, 1, 0, 0, 0, 0} /*active channels*/,
            new int[]{16, 16, 16, 16, 16, 16, 16, 16} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW} /*sensor types for the active channels*/,
            new boolean[]{true, true, true, true, true, true, true, true, true} /*allows switching sensor type by modifying sensor channels*/,
            true, true, 3.0f, ""),

    BIOSIGNALSPLUXPRO(PLUXDevices.BIOSIGNALSPLUXPRO, 8 /*ports*/, 8 /*analog channels*/, 1 /*digital channels*/,
            0 /*virtual channels*/, -1 /*virtual channels port*/,
            3000 /*max sampling rate*/, 1000 /*sampling rate*/, 1 /*freq divisor*/,
            new int[]{1, 1, 1, 1, 0, 0, 0, 0} /*active channels*/,
            new int[]{16, 16, 16, 16, 16, 16, 16, 16} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW} /*sensor types for the active channels*/,
            new boolean[]{true, true, true, true, true, true, true, true} /*allows switching sensor type by modifying sensor channels*/,
            true, true, 3.0f, ""),

    /**
     * No analog or digital channels: all seven per-channel entries are virtual, with virtual
     * channel port 9. Default rate is 50 against a maximum of 800, and no channel may switch
     * sensor type.
     */
    BIOSIGNALSPLUXFNIRS(PLUXDevices.BIOSIGNALSPLUXFNIRS, 0 /*analog channels*/, 0 /*digital channels*/,
            7 /*virtual channels*/, 9 /*virtual channels port*/,
            800 /*max sampling rate*/, 50 /*sampling rate*/, 1 /*freq divisor*/,
            new int[]{0, 1, 0, 0, 1, 0, 0} /*active channels*/,
            new int[]{16, 16, 16, 16, 14, 14, 14} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.FNIRS, SensorType.FNIRS, SensorType.FNIRS, SensorType.FNIRS, SensorType.ACC, SensorType.ACC, SensorType.ACC} /*sensor types for the active channels*/,
            new boolean[]{false, false, false, false, false, false, false} /*allows switching sensor type by modifying sensor channels*/,
            false, false, 3.0f, ""),

    /**
     * 1 analog + 6 virtual = 7 entries in each per-channel array. Only the EMG channel starts
     * active, and vcc is 2.5 here against 3.0 or 3.3 elsewhere.
     */
    MUSCLEBAN(PLUXDevices.MUSCLEBAN, 1 /*analog channels*/, 0 /*digital channels*/,
            6 /*virtual channels*/, 2 /*virtual channels port*/,
            1000 /*max sampling rate*/, 1000 /*sampling rate*/, 100 /*freq divisor*/,
            new int[]{1, 0, 0, 0, 0, 0, 0} /*active channels*/,
            new int[]{16, 16, 16, 16, 16, 16, 16} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.EMG, SensorType.ACC, SensorType.ACC, SensorType.ACC, SensorType.MAG, SensorType.MAG, SensorType.MAG} /*sensor types for the active channels*/,
            new boolean[]{false, false, false, false, false, false, false} /*allows switching sensor type by modifying sensor channels*/,
            false, false, 2.5f, ""),

    GESTUREPLUX(PLUXDevices.GESTUREPLUX, 5 /*analog channels*/, 0 /*digital channels*/,
            0 /*virtual channels*/, -1 /*virtual channels port*/,
            800 /*max sampling rate*/, 800 /*sampling rate*/, 8 /*freq divisor*/,
            new int[]{1, 1, 1, 1, 1} /*active channels*/,
            new int[]{16, 16, 16, 16, 16} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.EMG, SensorType.EMG, SensorType.ACC, SensorType.ACC, SensorType.ACC} /*sensor types for the active channels*/,
            new boolean[]{false, false, false, false, false, false, false} /*allows switching sensor type by modifying sensor channels*/,
            false, false, 3.0f, ""),

    /**
     * 2 analog + 6 virtual = 8 entries in each per-channel array. The first, MICRO channel starts
     * inactive, and only the second channel may switch sensor type.
     */
    BIOSIGNALSPLUXSOLO(PLUXDevices.BIOSIGNALSPLUXSOLO, 2 /*analog channels*/, 0 /*digital channels*/,
            6 /*virtual channels*/, 11 /*virtual channels port*/,
            1000 /*max sampling rate*/, 1000 /*sampling rate*/, 1 /*freq divisor*/,
            new int[]{0, 1, 1, 1, 1, 0, 0, 0} /*active channels*/,
            new int[]{16, 16, 16, 16, 16, 16, 16, 16} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.MICRO, SensorType.RAW, SensorType.ACC, SensorType.ACC, SensorType.ACC, SensorType.MAG, SensorType.MAG, SensorType.MAG} /*sensor types for the active channels*/,
            new boolean[]{false, true, false, false, false, false, false, false} /*allows switching sensor type by modifying sensor channels*/,
            false,false, 3.0f, ""),

    /**
     * Six channels, the last two at 6-bit resolution. This entry has four digital entries and
     * hasTrigger false, while BITALINO2 has two and true.
     */
    BITALINO(PLUXDevices.BITALINO, new int[]{1, 1, 1, 1, 1, 1} /*active channels*/,
            new int[]{0, 0, 0, 0} /*digital channels*/, 1000 /*max sampling rate*/,
            1000 /*sampling rate*/, new int[]{10, 10, 10, 10, 6, 6} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW} /*sensor types for the active channels*/,
            new boolean[]{true, true, true, true, true, true} /*allows switching sensor type by modifying sensor channels*/,
            false, 3.3f
            ),

    BITALINO2(PLUXDevices.BITALINO2, new int[]{1, 1, 1, 1, 1, 1} /*active channels*/,
            new int[]{0, 0} /*digital channels*/, 1000 /*max sampling rate*/,
            1000 /*sampling rate*/, new int[]{10, 10, 10, 10, 6, 6} /*resolutions for the active channels*/,
            new SensorType[]{SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW, SensorType.RAW} /*sensor types for the active channels*/,
            new boolean[]{true, true, true, true, true, true} /*allows switching sensor type by modifying sensor channels*/,
            true, 3.3f
            );

    private final PLUXDevices pluxDevice;
    /**
     * Not final, and set only by the constructor that takes a port count; null for every other
     * entry.
     */
    private Integer ports;
    private final Integer numberAnalogChannels;
    private final Integer numberDigitalChannels;
    private final Integer numberVirtualChannels;
    private final Integer virtualChannelsPort;
    private final Integer maxSampleRate;
    private final Integer sampleRate;
    private final int[] activeChannels;
    private final Integer frequencyDivisor;
    private final int[] resolution;
    private final SensorType[] sensorChannels;
    private final boolean[] sensorTypeCanChange;
    private final Boolean hasTrigger;
    private final Boolean hasSync;
    private final String infoMessage;
    private final float vcc;
    private final int[] digitalChannels;

    /**
     * Used by the BITalino entries. Channel counts, divisor, virtual port, sync flag and info
     * message stay null, so their Integer and Boolean getters return null for these devices.
     */
    DeviceProperties(PLUXDevices pluxDevice, int[] activeChannels, int[] digitalChannels, int maxSampleRate, int sampleRate, int[] resolution, SensorType[] sensorChannels, boolean[] sensorTypeCanChange, boolean hasTrigger, float vcc) {
        this.pluxDevice = pluxDevice;
        this.activeChannels = activeChannels;
        this.digitalChannels = digitalChannels;
        this.maxSampleRate = maxSampleRate;
        this.sampleRate = sampleRate;
        this.resolution = resolution;
        this.sensorChannels = sensorChannels;
        this.sensorTypeCanChange = sensorTypeCanChange;
        this.hasTrigger = hasTrigger;
        this.vcc = vcc;
        this.ports = null;
        this.numberAnalogChannels = null;
        this.numberDigitalChannels = null;
        this.numberVirtualChannels = null;
        this.frequencyDivisor = null;
        this.virtualChannelsPort = null;
        this.hasSync = null;
        this.infoMessage = null;
    }

    /**
     * Leaves ports and digitalChannels null; getPorts cannot be used for entries built here.
     */
    DeviceProperties(PLUXDevices pluxDevice, int numberAnalogChannels, int numberDigitalChannels, int numberVirtualChannels, int virtualChannelsPort, int maxSampleRate, int sampleRate, int frequencyDivisor, int[] activeChannels, int[] resolution, SensorType[] sensorChannels, boolean[] sensorTypeCanChange, boolean hasTrigger, boolean hasSync, float vcc, String infoMessage) {
        this.pluxDevice = pluxDevice;
        this.numberAnalogChannels = numberAnalogChannels;
        this.numberDigitalChannels = numberDigitalChannels;
        this.numberVirtualChannels = numberVirtualChannels;
        this.virtualChannelsPort = virtualChannelsPort;
        this.maxSampleRate = maxSampleRate;
        this.sampleRate = sampleRate;
        this.activeChannels = activeChannels;
        this.frequencyDivisor = frequencyDivisor;
        this.resolution = resolution;
        this.sensorChannels = sensorChannels;
        this.sensorTypeCanChange = sensorTypeCanChange;
        this.hasTrigger = hasTrigger;
        this.hasSync = hasSync;
        this.infoMessage = infoMessage;
        this.vcc = vcc;
        this.ports = null;
        this.digitalChannels = null;
    }

    /**
     * The only constructor that stores a port count.
     */
    DeviceProperties(PLUXDevices pluxDevice, int ports, int numberAnalogChannels, int numberDigitalChannels, int numberVirtualChannels, int virtualChannelsPort, int maxSampleRate, int sampleRate, int frequencyDivisor, int[] activeChannels, int[] resolution, SensorType[] sensorChannels, boolean[] sensorTypeCanChange, boolean hasTrigger, boolean hasSync, float vcc, String infoMessage) {
        this.pluxDevice = pluxDevice;
        this.ports = ports;
        this.numberAnalogChannels = numberAnalogChannels;
        this.numberDigitalChannels = numberDigitalChannels;
        this.numberVirtualChannels = numberVirtualChannels;
        this.virtualChannelsPort = virtualChannelsPort;
        this.maxSampleRate = maxSampleRate;
        this.sampleRate = sampleRate;
        this.activeChannels = activeChannels;
        this.frequencyDivisor = frequencyDivisor;
        this.resolution = resolution;
        this.sensorChannels = sensorChannels;
        this.sensorTypeCanChange = sensorTypeCanChange;
        this.hasTrigger = hasTrigger;
        this.hasSync = hasSync;
        this.infoMessage = infoMessage;
        this.vcc = vcc;
        this.digitalChannels = null;
    }

    /**
     * Returns the first entry whose pluxDevice equals dev. ANDROID and UNKNOWN have no entry, so
     * for them this logs and returns null, and callers must check the result.
     */
    public static DeviceProperties getByPLUXDevice(PLUXDevices dev) {
        for (DeviceProperties devProp : DeviceProperties.values()) {
            if (devProp.getPluxDevice().equals(dev))
                return devProp;
        }
        Logger.e("DeviceProperties", "Unable to find the device " + dev.name());
        return null;
    }

    public PLUXDevices getPluxDevice() {
        return pluxDevice;
    }

    /**
     * Unboxes ports to int, so it applies only to BIOSIGNALS and BIOSIGNALSPLUXPRO; for other
     * entries the null field throws NullPointerException.
     */
    public int getPorts() {
        return ports;
    }

    public Integer getNumberAnalogChannels() {
        return numberAnalogChannels;
    }

    public Integer getNumberDigitalChannels() {
        return numberDigitalChannels;
    }

    public Integer getNumberVirtualChannels() {
        return numberVirtualChannels;
    }

    public Integer getVirtualChannelsPort() {
        return virtualChannelsPort;
    }


    public Integer getFrequencyDivisor() {
        return frequencyDivisor;
    }

    public Integer getSampleRate() {
        return sampleRate;
    }

    public Integer getMaxSampleRate() {
        return maxSampleRate;
    }

    /**
     * Returns the constant's own array, so writing to it changes the value for every later caller.
     */
    public int[] getResolution() {
        return resolution;
    }

    /**
     * Same shared array as stored in the constant; its length can differ from the resolution
     * array's.
     */
    public SensorType[] getSensorChannels() {
        return sensorChannels;
    }

    public boolean[] getSensorTypeCanChange() {
        return sensorTypeCanChange;
    }

    /**
     * Set by every constructor, so this is never null for the declared entries.
     */
    public Boolean getHasTrigger() {
        return hasTrigger;
    }

    /**
     * Null for BITALINO and BITALINO2, which are built without a sync flag.
     */
    public Boolean getHasSync() {
        return hasSync;
    }

    public float getVcc() {
        return vcc;
    }

    public String getInfoMessage() {
        return infoMessage;
    }

    /**
     * Returns the constant's own array; each 1 marks a channel active by default and each 0 marks
     * it inactive.
     */
    public int[] getActiveChannels() {
        return activeChannels;
    }

    public int[] getDigitalChannels() {
        return digitalChannels;
    }

}
