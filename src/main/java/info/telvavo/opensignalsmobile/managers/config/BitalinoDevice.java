/*
 * Extends the shared Device configuration with analog and digital channel arrays, a battery
 * threshold and a PWM output value. setBITalinoDevice fills these in one call, together with the
 * inherited sampling rate, channels, visible channels and sensors. As a Parcelable it writes the
 * base fields first and then its own four, in a fixed order that the Parcel constructor mirrors.
 */
package info.telvavo.opensignalsmobile.managers.config;

import android.os.Parcel;

import info.telvavo.api.enums.TypeOfCommunication;
import info.telvavo.opensignalsmobile.enums.PLUXDevices;
import info.telvavo.opensignalsmobile.enums.SensorType;

public class BitalinoDevice extends Device {

        private int[] analogChannels;
        private int[] digitalChannels;
        private int batteryThreshold;
        private int pwmOutput;

        /**
         * Android reads this static CREATOR when unparceling; it calls the protected Parcel
         * constructor so the object comes back as a BitalinoDevice, not just a Device.
         */
        public final static Creator<BitalinoDevice> CREATOR = new Creator<BitalinoDevice>() {
            @Override
            public BitalinoDevice createFromParcel(Parcel in) {
                return new BitalinoDevice(in);
            }

            @Override
            public BitalinoDevice[] newArray(int size) {
                return new BitalinoDevice[size];
            }
        };

        public BitalinoDevice(PLUXDevices pluxDevice, String address, String name, TypeOfCommunication communication) {
            super(pluxDevice, address, name, communication);
        }

        public int[] getAnalogChannels() {
            return analogChannels;
        }

        public void setAnalogChannels(final int[] analogChannels){
            this.analogChannels = analogChannels;
        }

        public int[] getDigitalChannels() {
            return digitalChannels;
        }

        public void setDigitalChannels(final int[] digitalChannels){
            this.digitalChannels = digitalChannels;
        }

        public int getBatteryThreshold() {
            return batteryThreshold;
        }

        public void setBatteryThreshold(final int batteryThreshold){
            this.batteryThreshold = batteryThreshold;
        }

        public int getPwmOutput() {
            return pwmOutput;
        }

        public void setPwmOutput(final int pwmOutput){
            this.pwmOutput = pwmOutput;
        }

        /**
         * Like the single setters, it stores the array references as given. It leaves
         * channelIndexByPort untouched, so a map filled from earlier channels stays until
         * resetChannelIndexByPort is called.
         */
        public void setBITalinoDevice(final int samplingRate, final int[] analogChannels, final int[] digitalChannels, final int batteryThreshold,
                                      final int pwmOutput, final int[] channels, final int[] visibleChannels, SensorType[] sensors){
            this.samplingRate = samplingRate;
            this.analogChannels = analogChannels;
            this.digitalChannels = digitalChannels;
            this.batteryThreshold = batteryThreshold;
            this.pwmOutput = pwmOutput;
            this.channels = channels;
            this.visibleChannels = visibleChannels;
            this.sensors = sensors;
        }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // These arrays may be null: Parcel writes a null array with a negative length, and
        // createIntArray turns it back into null, so unset channel arrays round-trip.
        parcel.writeIntArray(analogChannels);
        parcel.writeIntArray(digitalChannels);
        parcel.writeInt(batteryThreshold);
        parcel.writeInt(pwmOutput);
    }

    protected BitalinoDevice(Parcel in) {
        super(in);
        analogChannels = in.createIntArray();
        digitalChannels = in.createIntArray();
        batteryThreshold = in.readInt();
        pwmOutput = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
