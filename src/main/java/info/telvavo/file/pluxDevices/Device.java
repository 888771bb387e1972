/*
 * Plain data holder for one acquisition device: its name, firmware version, base frequency,
 * identifier, digital-input flag, communication type and the Sensor objects attached to it. Values
 * are filled in through setters, and nothing here checks or derives them.
 */
package info.telvavo.file.pluxDevices;

import java.util.ArrayList;
import java.util.List;

public class Device {
    private String name;
    private int firmwareVersion;
    private short baseFrequency;
    private String identifier;
    private boolean hasDigitalInput;
    private List<Sensor> sensorList;
    private String communicationType;

    /**
     * The sensor list starts as an empty ArrayList, so callers can append to getSensorList() right
     * after construction without a null check.
     */
    public Device(){
        sensorList = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public short getBaseFrequency() {
        return baseFrequency;
    }

    public void setBaseFrequency(short baseFrequency) {
        this.baseFrequency = baseFrequency;
    }


    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isHasDigitalInput() {
        return hasDigitalInput;
    }

    public void setHasDigitalInput(boolean hasDigitalInput) {
        this.hasDigitalInput = hasDigitalInput;
    }


    public List<Sensor> getSensorList() {
        return sensorList;
    }

    /**
     * Stores the given reference as it is, so later changes to the caller's list show through this
     * device, and passing null makes getSensorList() return null.
     */
    public void setSensorList(List<Sensor> sensorList) {
        this.sensorList = sensorList;
    }

    public String getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(String communicationType) {
        this.communicationType = communicationType;
    }
}
