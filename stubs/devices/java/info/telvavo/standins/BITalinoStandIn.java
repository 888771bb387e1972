/*
 * Stand-in for a BITalino, for tests and the start only: not the device, and not its firmware; it
 * lets the app's code run. Over classic Bluetooth (RFCOMM) it reads the one-byte commands of
 * info.telvavo.api.bitalino.BITalinoCommunication (version, sampling rate, start, stop, digital
 * outputs, PWM), answers the version request with a version text, and while started streams
 * frames of the channels asked at the rate asked, in that class's layout, with the digital outputs
 * O1 and O2 it was last set to. A name starting with "BIT" makes it a BITalino 2 (version 5.2),
 * any other a BITalino (version 4.2).
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothDevice;

import info.telvavo.api.bitalino.BITalinoCommunication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

public class BITalinoStandIn extends StandInDevice {

    private static final int[] SAMPLING_RATES = {1, 10, 100, 1000};

    private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private volatile StandInLink link;
    private Thread worker;

    // state, owned by the worker thread (the main looper for BLE)
    protected volatile boolean streaming;
    private volatile int outputs; // O1 in bit 0
    private volatile int pwm;
    private boolean pwmValueNext;
    private int samplingRate = 1000;
    private int[] channels = new int[0];
    private long streamStart;
    private volatile long framesSent;

    public BITalinoStandIn(String address, String name) {
        this(address, name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    protected BITalinoStandIn(String address, String name, int bluetoothType) {
        super(address, name, bluetoothType);
    }

    //region what a test reads

    /**
     * The version text it answers, without its line feed.
     */
    public String getVersion() {
        return getName().startsWith("BIT") ? "BITalino_v5.2" : "BITalino_v4.2";
    }

    /**
     * The value it samples on a hardware channel (0 for A1) in the n-th frame since the start: a
     * slow sine around mid-scale, 10 bits on A1 to A4 and 6 bits on A5 and A6.
     */
    public int sample(int channel, long n) {
        double full = channel < 4 ? 1023 : 63;
        return (int) Math.round(full / 2 + full / 4 * Math.sin(2 * Math.PI * n / 100.0 + channel));
    }

    /**
     * The digital outputs it was last set to, O1 first: two on a BITalino 2, four on a BITalino.
     */
    public int[] getOutputs() {
        int current = outputs;
        return IntStream.range(0, getName().startsWith("BIT") ? 2 : 4).map(i -> current >> i & 1).toArray();
    }

    public int getPwm() {
        return pwm;
    }

    public boolean isConnected() {
        return link != null && !link.isClosedByApp();
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * The frames it sent since its last start.
     */
    public long getFramesSent() {
        return framesSent;
    }

    /**
     * The device goes away while connected, as when it is switched off or out of reach: it stops
     * streaming, then the link ends after the frames already sent.
     */
    public void dropConnection() {
        Thread stopped = worker;
        stopWorker();
        try {
            if (stopped != null)
                stopped.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        StandInLink current = link;
        if (current != null)
            current.end();
    }
    //endregion

    //region connection
    @Override
    StandInLink acceptConnection() throws IOException {
        if (isConnected())
            throw new IOException(getName() + " is already connected");
        stopWorker();
        fromApp.clear();
        StandInLink newLink = new StandInLink(fromApp::offer);
        link = newLink;
        worker = new Thread(() -> serve(newLink), getName() + " stand-in");
        worker.setDaemon(true);
        worker.start();
        return newLink;
    }

    @Override
    void switchOff() {
        dropConnection();
    }

    private void stopWorker() {
        streaming = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void serve(StandInLink servedLink) {
        try {
            while (!Thread.currentThread().isInterrupted() && !servedLink.isClosedByApp()) {
                byte[] bytes = fromApp.poll(streaming ? 5 : 50, TimeUnit.MILLISECONDS);
                if (bytes != null)
                    handleCommands(bytes);
                if (streaming)
                    streamDueFrames();
            }
        } catch (InterruptedException e) {
            // switched off
        }
        streaming = false;
    }

    /**
     * Each byte is a command, except the value byte that follows a PWM command.
     */
    protected void handleCommands(byte[] bytes) {
        for (byte b : bytes) {
            int c = b & 0xFF;
            if (pwmValueNext) {
                pwm = c;
                pwmValueNext = false;
            } else if (c == 0xA3) {
                pwmValueNext = true;
            } else if ((c & 0xF3) == 0xB3) {
                outputs = c >> 2 & 0x03;
            } else if (streaming) {
                if (c == 0x00)
                    streaming = false;
                else if ((c & 0xC3) == 0xC3)
                    outputs = c >> 2 & 0x0F;
            } else if (c == 0x07) {
                send((getVersion() + "\n").getBytes(StandardCharsets.US_ASCII));
            } else if ((c & 0x3F) == 0x03) {
                samplingRate = SAMPLING_RATES[c >> 6];
            } else if ((c & 0x03) == 0x01) {
                start(c >> 2);
            }
        }
    }
    //endregion

    //region acquisition
    protected void start(int channelMask) {
        channels = IntStream.range(0, 6).filter(channel -> (channelMask >> channel & 1) == 1).toArray();
        framesSent = 0;
        streamStart = nowNanos();
        streaming = true;
        streamDueFrames();
    }

    protected void streamDueFrames() {
        long due = (long) ((nowNanos() - streamStart) / 1e9 * samplingRate) + 1;
        List<byte[]> frames = new ArrayList<>();
        while (framesSent < due && frames.size() < 500) {
            frames.add(frame(framesSent));
            framesSent++;
        }
        if (!frames.isEmpty())
            sendFrames(frames);
    }

    protected long nowNanos() {
        return System.nanoTime();
    }

    /**
     * A classic link carries a batch of frames in one write.
     */
    protected void sendFrames(List<byte[]> frames) {
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            batch.write(frame, 0, frame.length);
        }
        send(batch.toByteArray());
    }

    /**
     * The n-th frame: read last byte first, the sequence number (n mod 16), the CRC, I1 I2 (both
     * 0) O1 O2, then each channel asked, in 10 bits in the first four places and 6 bits after.
     */
    private byte[] frame(long n) {
        int bits = 12 + 10 * Math.min(channels.length, 4) + 6 * Math.max(channels.length - 4, 0);
        byte[] frame = new byte[(bits + 7) / 8];
        put(frame, 0, 4, (int) (n % 16));
        put(frame, 8, 4, (outputs & 1) << 1 | outputs >> 1 & 1);
        int position = 12;
        for (int k = 0; k < channels.length; k++) {
            int width = k < 4 ? 10 : 6;
            put(frame, position, width, sample(channels[k], n));
            position += width;
        }
        frame[frame.length - 1] |= (byte) BITalinoCommunication.crc4(frame);
        return frame;
    }

    private static void put(byte[] frame, int position, int bits, int value) {
        for (int i = 0; i < bits; i++) {
            if ((value >> (bits - 1 - i) & 1) == 1)
                frame[frame.length - 1 - (position + i) / 8] |= (byte) (0x80 >> (position + i) % 8);
        }
    }
    //endregion

    protected void send(byte[] bytes) {
        StandInLink current = link;
        if (current != null)
            current.sendToApp(bytes);
    }
}
