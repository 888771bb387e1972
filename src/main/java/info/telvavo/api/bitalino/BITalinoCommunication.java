package info.telvavo.api.bitalino;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import info.telvavo.api.DeviceCommunication;
import info.telvavo.api.DeviceProperties;
import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.enums.States;
import info.telvavo.api.interfaces.OnDataAvailable;
import info.telvavo.api.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the BITalino transports. A BITalino starts with a sampling rate and its analog
 * channels (0 to 5 for A1 to A6); its digital outputs and PWM output can be set while acquiring.
 * <p>
 * The transports only carry bytes; what they carry, over classic Bluetooth and BLE alike, is
 * this one-byte command set (after the device's public protocol description):
 * <ul>
 * <li>0x07 asks for the version, answered with a text ending in a line feed, e.g.
 * "BITalino_v5.2\n"; major 5 and up is a BITalino 2, and the firmware version is major * 256 +
 * minor;</li>
 * <li>rr000011 sets the sampling rate, rr = 0 to 3 for 1, 10, 100 and 1000 Hz;</li>
 * <li>A6..A1 01 starts with the channel mask in bits 7 to 2 (A1 in bit 2); 0x00 stops;</li>
 * <li>1011 O2 O1 11 sets the digital outputs of a BITalino 2, 11 O4 O3 O2 O1 11 those of a
 * BITalino (while acquiring);</li>
 * <li>0xA3 then one byte (0 to 255) sets the PWM output of a BITalino 2.</li>
 * </ul>
 * While acquiring the device sends frames of 3, 4, 6, 7, 8 or 8 bytes for 1 to 6 channels. Read
 * last byte first and most significant bit first, a frame is one bit string: the sequence number
 * (4 bits), the CRC (4 bits), I1 I2 O1 O2, then the channels asked in hardware order, the first
 * four in 10 bits and the fifth and sixth in 6 bits (those are always A5 and A6, which have 6-bit
 * values). The CRC is the CRC-4 of {@link #crc4(byte[])}.
 */
public abstract class BITalinoCommunication extends DeviceCommunication {

    /**
     * The sampling rates, in the order of their codes.
     */
    private static final int[] SAMPLING_RATES = {1, 10, 100, 1000};
    private static final Pattern VERSION_NUMBER = Pattern.compile("v(\\d+)\\.(\\d+)");

    protected final OnDataAvailable callback;

    // what the device sent and is not read yet
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean versionRequested;
    private int channelMask;
    private volatile boolean isBITalino2;

    public BITalinoCommunication(Context context, OnDataAvailable callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * Sends bytes to the device.
     */
    protected abstract void write(byte[] command) throws PLUXException;

    /**
     * Asks for the version; the reply is broadcast as DeviceProperties.
     */
    @Override
    public void getProperties() throws PLUXException {
        synchronized (this) {
            received.reset();
            versionRequested = true;
        }
        write(new byte[]{0x07});
    }

    /**
     * Sets the sampling rate (1, 10, 100 or 1000 Hz) and starts the analog channels given (0 for
     * A1). The state is ACQUISITION_OK from the first frame on.
     */
    @Override
    public void start(int samplingRate, int[] analogChannels) throws PLUXException {
        int rateCode = Arrays.binarySearch(SAMPLING_RATES, samplingRate);
        if (rateCode < 0) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }

        int mask = 0;
        for (int channel : analogChannels) {
            mask |= 1 << channel;
        }

        synchronized (this) {
            received.reset();
            channelMask = mask;
        }
        setState(States.ACQUISITION_TRYING);
        startDataStreamTimer();
        write(new byte[]{(byte) (rateCode << 6 | 0x03), (byte) (mask << 2 | 0x01)});
    }

    /**
     * BITalino devices start with a sampling rate and analog channels; see start(int, int[]).
     */
    @Override
    public void start(float frequency, List<Source> sources) throws PLUXException {
        throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
    }

    /**
     * The device does not answer: it is idle once the command is sent.
     */
    @Override
    public void stop() throws PLUXException {
        setState(States.ACQUISITION_STOPPING);
        write(new byte[]{0x00});
        stopDataStreamTimerTask();
        setState(States.CONNECTED);
    }

    /**
     * Sets the digital outputs, one value (0 or 1) per output.
     */
    public void trigger(int[] digitalOutputs) throws PLUXException {
        int outputs = 0;
        for (int i = 0; i < digitalOutputs.length; i++) {
            outputs |= (digitalOutputs[i] & 1) << i;
        }
        write(new byte[]{(byte) (isBITalino2 ? 0xB3 | (outputs & 0x03) << 2 : 0xC3 | (outputs & 0x0F) << 2)});
    }

    /**
     * Sets the PWM output, 0 to 255.
     */
    public void pwm(int value) throws PLUXException {
        if (!isBITalino2) {
            throw new PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED);
        }
        write(new byte[]{(byte) 0xA3, (byte) value});
    }

    /**
     * The connection could not be made in time: it is dropped and made again 2 s later.
     */
    @Override
    protected void restartConnection() {
        Logger.e(TAG, "restartConnection");
        connectionLost();
        new Handler(context.getMainLooper()).postDelayed(() -> {
            try {
                connect(bluetoothDeviceAddress);
            } catch (PLUXException e) {
                Logger.e(TAG, e.getMessage());
            }
        }, WAIT_TIME_2SECONDS);
    }

    /**
     * Reads what the device sent: the version text while it is asked for, frames while
     * acquiring. Anything else is dropped.
     */
    protected synchronized void onBytesReceived(byte[] bytes, int count) {
        boolean acquiring = currentState == States.ACQUISITION_TRYING || isInAcquisition();
        if (!versionRequested && !acquiring) return;

        received.write(bytes, 0, count);
        byte[] data = received.toByteArray();
        int used = versionRequested ? readVersion(data) : readFrames(data);
        received.reset();
        received.write(data, used, data.length - used);
    }

    private int readVersion(byte[] data) {
        String text = new String(data, StandardCharsets.US_ASCII);
        int end = text.indexOf('\n');
        if (end < 0) return 0;

        versionRequested = false;
        DeviceProperties deviceProperties = new DeviceProperties();
        deviceProperties.setPath(bluetoothDeviceAddress);
        deviceProperties.setDescription(text.substring(0, end).trim());
        Matcher version = VERSION_NUMBER.matcher(text.substring(0, end));
        if (version.find()) {
            int major = Integer.parseInt(version.group(1));
            deviceProperties.setFwVersion(major << 8 | Integer.parseInt(version.group(2)));
            isBITalino2 = major >= 5;
        }

        Intent intent = new Intent("info.telvavo.api.ACTION_COMMAND_REPLY");
        intent.putExtra("info.telvavo.api.IDENTIFIER", bluetoothDeviceAddress);
        intent.putExtra("info.telvavo.api.EXTRA_COMMAND_REPLY", deviceProperties);
        context.sendBroadcast(intent);
        return data.length;
    }

    private int readFrames(byte[] data) {
        int size = frameSize(Integer.bitCount(channelMask));
        int used = 0;
        while (data.length - used >= size) {
            BITalinoFrame frame = decodeFrame(bluetoothDeviceAddress, channelMask, Arrays.copyOfRange(data, used, used + size));
            // A frame that fails its check is looked for again one byte further.
            if (frame == null) {
                Logger.d(TAG, "CRC PROBLEM");
                used++;
                continue;
            }
            used += size;

            lastSampleTimeStamp = Calendar.getInstance().getTimeInMillis();
            if (currentState == States.ACQUISITION_TRYING) {
                setState(States.ACQUISITION_OK);
            }
            if (callback != null) {
                callback.onDataAvailable(frame);
            }
        }
        return used;
    }

    static int frameSize(int nChannels) {
        int bits = 12 + 10 * Math.min(nChannels, 4) + 6 * Math.max(nChannels - 4, 0);
        return (bits + 7) / 8;
    }

    /**
     * Decodes one frame of the channels in channelMask (A1 in bit 0); null if its CRC does not
     * match.
     */
    static BITalinoFrame decodeFrame(String identifier, int channelMask, byte[] frame) {
        if (crc4(frame) != (frame[frame.length - 1] & 0x0F)) return null;

        int[] analog = new int[6];
        int position = 12;
        int slot = 0;
        for (int channel = 0; channel < 6; channel++) {
            if ((channelMask >> channel & 1) == 0) continue;
            int bits = slot++ < 4 ? 10 : 6;
            analog[channel] = readBits(frame, position, bits);
            position += bits;
        }
        int digital = readBits(frame, 8, 4);
        return new BITalinoFrame(identifier, readBits(frame, 0, 4), analog,
                new int[]{digital >> 3 & 1, digital >> 2 & 1, digital >> 1 & 1, digital & 1});
    }

    /**
     * Reads bits from a position of the frame taken last byte first, most significant bit first.
     */
    private static int readBits(byte[] frame, int position, int bits) {
        int value = 0;
        for (int i = position; i < position + bits; i++) {
            value = value << 1 | frame[frame.length - 1 - i / 8] >> (7 - i % 8) & 1;
        }
        return value;
    }

    /**
     * CRC-4 of a frame: the remainder of its bits (byte 0 first, most significant bit first, the
     * frame's own four CRC bits taken as 0) divided by x^4 + x + 1.
     */
    public static int crc4(byte[] frame) {
        int nBits = frame.length * 8;
        int crc = 0;
        for (int i = 0; i < nBits; i++) {
            int bit = i < nBits - 4 ? frame[i / 8] >> (7 - i % 8) & 1 : 0;
            crc = crc << 1 | bit;
            if ((crc & 0x10) != 0) crc ^= 0x13;
        }
        return crc;
    }
}
