/*
 * Plain data holder for one sensor attached to a Device: its name, channel, type, frequency
 * divisor, resolution and sleeve colour, each with a getter and setter.
 */
package info.telvavo.file.pluxDevices;

/**
 * No constructor is declared, so a new Sensor has null strings and zero numeric fields until its
 * setters are called, and no setter checks its argument.
 */
public class Sensor {
    private String name;
    private short channel;
    private String type;
    private short frequencyDivisor;
    private short resolution;
    private String sleeveColor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public short getChannel() {
        return channel;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public short getFrequencyDivisor() {
        return frequencyDivisor;
    }

    public void setFrequencyDivisor(short frequencyDivisor) {
        this.frequencyDivisor = frequencyDivisor;
    }

    public short getResolution() {
        return resolution;
    }

    public void setResolution(short resolution) {
        this.resolution = resolution;
    }

    public String getSleeveColor() {
        return sleeveColor;
    }

    public void setSleeveColor(String sleeveColor) {
        this.sleeveColor = sleeveColor;
    }
}
