/*
 * Describes one acquisition source as a Parcelable: a port, a bit count, a channel bit mask and a
 * frequency divisor. Fields are written and read back in the order port, nBits, channelMask,
 * freqDivisor, with the mask as a single byte and the others as ints.
 */
package info.telvavo.api.bioplux.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class Source implements Parcelable {

    private int port;
    private int nBits;
    /**
     * The mask is one byte wide, so at most eight channels can be flagged. toString prints it as a
     * signed number, so 0x80 shows as -128.
     */
    private byte channelMask;
    private int freqDivisor;

    public Source(int port, int nBits, byte channelMask, int freqDivisor) {
        this.port = port;
        this.nBits = nBits;
        this.channelMask = channelMask;
        this.freqDivisor = freqDivisor;
    }

    public int getPort() {
        return port;
    }

    /**
     * The setters for port, bit count and divisor take a short, which widens into the int field.
     * Values outside the short range can only be set through the constructor.
     */
    public void setPort(short port) {
        this.port = port;
    }

    public int getnBits() {
        return nBits;
    }

    public void setNBits(short nBits) {
        this.nBits = nBits;
    }

    public byte getChannelMask() {
        return channelMask;
    }

    public void setChannelMask(byte channelMask) {
        this.channelMask = channelMask;
    }

    public int getFreqDivisor() {
        return freqDivisor;
    }

    public void setFreqDivisor(short freqDivisor) {
        this.freqDivisor = freqDivisor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.port);
        dest.writeInt(this.nBits);
        dest.writeByte(this.channelMask);
        dest.writeInt(this.freqDivisor);
    }

    /**
     * Reads in the same order that writeToParcel writes. The mask is the only single-byte field,
     * so changing its type means changing both methods.
     */
    protected Source(Parcel in) {
        this.port = in.readInt();
        this.nBits = in.readInt();
        this.channelMask = in.readByte();
        this.freqDivisor = in.readInt();
    }

    public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel source) {
            return new Source(source);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    @Override
    public String toString() {
        return "Source{" +
                "port=" + port +
                ", nBits=" + nBits +
                ", channelMask=" + channelMask +
                ", freqDivisor=" + freqDivisor +
                '}';
    }
}
