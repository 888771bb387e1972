/*
 * Stand-in for a biosignalsplux device, for tests and the start only: not the device, and not
 * its firmware; it lets the app's code run. It speaks the app's own protocol over classic
 * Bluetooth (RFCOMM): it reads the host's commands ("AA L payload crc8", codes as in
 * info.telvavo.api.bioplux.enums.Bioplux), answers them in the layouts CommandDecoder reads, and
 * while started streams data frames of its configured channels at the rate and divisor asked.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothDevice;

import info.telvavo.api.bioplux.BiopluxCRC;
import info.telvavo.api.bioplux.enums.CommandError;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BiosignalspluxStandIn extends StandInDevice {

    /**
     * Replies wait this long, so the app has recorded the command it sent before the reply comes.
     */
    private static final long REPLY_DELAY_MS = 20;
    private static final int SENSOR_DESCRIPTOR_BYTES = 48, SENSOR_SLOTS = 10;

    private final byte[] version = {2, 1, 0x03, 0x10, 0x00, 0x02};
    private String description = "biosignalsplux stand-in";
    private final byte[] uid;
    private final Map<Integer, byte[]> sensors = new TreeMap<>();
    private final List<byte[]> parameters = new ArrayList<>();

    private volatile CommandError startError;
    private volatile boolean corruptNextReply;

    private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private volatile StandInLink link;
    private Thread worker;

    // acquisition, owned by the worker thread
    private final List<int[]> channels = new ArrayList<>(); // {resolution bits} per channel
    protected volatile boolean streaming;
    private float baseFrequency;
    private int divisor;
    private long streamStart;
    private long framesSent;
    private int sequence;

    public BiosignalspluxStandIn(String address, String name) {
        this(address, name, BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    protected BiosignalspluxStandIn(String address, String name, int bluetoothType) {
        super(address, name, bluetoothType);
        uid = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            uid[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    //region what a test sets and reads

    /**
     * Product major/minor (e.g. 2,1 for an 8-channel unit) and firmware version.
     */
    public BiosignalspluxStandIn setVersion(int majorProduct, int minorProduct, int firmwareVersion) {
        version[0] = (byte) majorProduct;
        version[1] = (byte) minorProduct;
        version[2] = (byte) (firmwareVersion >> 8);
        version[3] = (byte) firmwareVersion;
        return this;
    }

    public BiosignalspluxStandIn setDescription(String description) {
        this.description = description;
        return this;
    }

    public int getFirmwareVersion() {
        return ((version[2] & 0xFF) << 8) | (version[3] & 0xFF);
    }

    public String getDescription() {
        return description;
    }

    /**
     * The unique identifier as the app formats it, e.g. "00:07:80:4D:2E:76".
     */
    public String getUid() {
        return getAddress();
    }

    /**
     * Plugs a sensor into a port (1 to 10). typeFlags is the capability byte as the app decodes it
     * (api.bioplux.enums.sensors.SensorType): 0 for an analog sensor, 0x02 for a digital one.
     */
    public BiosignalspluxStandIn plugSensor(int port, SensorClass sensorClass, SensorSleeveColor color, int typeFlags) {
        byte[] descriptor = new byte[SENSOR_DESCRIPTOR_BYTES];
        descriptor[0] = 1;
        System.arraycopy(new byte[]{0x10, 0x20, 0x30, 0x40, 0x50, (byte) port}, 0, descriptor, 1, 6);
        descriptor[9] = classCode(sensorClass);
        descriptor[10] = (byte) 0xE8; // 1000 Hz
        descriptor[11] = 0x03;
        descriptor[13] = 1;
        descriptor[14] = (byte) typeFlags;
        descriptor[20] = colorCode(color);
        sensors.put(port, descriptor);
        return this;
    }

    /**
     * The next START is refused with this error instead of starting.
     */
    public void answerStartWith(CommandError error) {
        startError = error;
    }

    public void corruptNextReplyCrc() {
        corruptNextReply = true;
    }

    /**
     * The device goes away while connected, as when it is switched off or out of reach.
     */
    public void dropConnection() {
        StandInLink current = link;
        if (current != null)
            current.end();
        stopWorker();
    }

    public boolean isConnected() {
        return link != null && !link.isClosedByApp();
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Parameters set with SET_PARAMETER, each {port, address, values...}.
     */
    public List<byte[]> getParameters() {
        synchronized (parameters) {
            return new ArrayList<>(parameters);
        }
    }

    /**
     * The value the stand-in samples on a channel (0-based, in the order the app's sources give
     * them) for a frame sequence number: a slow sine around mid-scale, a different phase each.
     */
    public int sample(int channel, int sequence, int resolution) {
        double full = Math.pow(2, resolution) - 1;
        return (int) Math.round(full / 2 + full / 4 * Math.sin(2 * Math.PI * sequence / 250.0 + channel));
    }

    /**
     * Reports a change of the digital input as a DIGITAL_INPUT_CHANGE event.
     */
    public void setDigitalInput(int state) {
        event(3, new byte[]{1, 0, 0, 0, 0, (byte) state});
    }
    //endregion

    //region connection
    @Override
    StandInLink acceptConnection() throws IOException {
        if (link != null && !link.isClosedByApp())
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
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        try {
            while (!Thread.currentThread().isInterrupted() && !servedLink.isClosedByApp()) {
                byte[] bytes = fromApp.poll(streaming ? 10 : 50, TimeUnit.MILLISECONDS);
                if (bytes != null) {
                    pending.write(bytes, 0, bytes.length);
                    pending = handleCommands(pending.toByteArray());
                }
                if (streaming)
                    streamDueFrames();
            }
        } catch (InterruptedException e) {
            // switched off
        }
        streaming = false;
    }

    /**
     * Handles every complete command; stray bytes before a 0xAA (the host's keep-alive) are
     * skipped. Returns the incomplete rest.
     */
    protected ByteArrayOutputStream handleCommands(byte[] bytes) throws InterruptedException {
        int i = 0;
        while (i < bytes.length) {
            if (bytes[i] != (byte) 0xAA) {
                i++;
                continue;
            }
            if (i + 2 > bytes.length || i + 3 + (bytes[i + 1] & 0xFF) > bytes.length)
                break;
            int length = bytes[i + 1] & 0xFF;
            byte[] payload = Arrays.copyOfRange(bytes, i + 2, i + 2 + length);
            if (bytes[i + 2 + length] == BiopluxCRC.getCrc8(payload)) {
                waitBeforeReplying();
                handleCommand(payload);
            }
            i += 3 + length;
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(bytes, i, bytes.length - i);
        return rest;
    }

    protected void waitBeforeReplying() throws InterruptedException {
        Thread.sleep(REPLY_DELAY_MS);
    }

    protected void handleCommand(byte[] c) {
        int group = c.length > 0 ? c[0] : -1, sub = c.length > 1 ? c[1] : -1;
        if (group == 3 && sub == 1) {
            reply(version);
        } else if (group == 3 && sub == 2) {
            replyDescription(description.getBytes(StandardCharsets.UTF_8));
        } else if (group == 3 && sub == 3) {
            reply(uid);
        } else if (group == 3 && sub == 5) {
            replySensors();
        } else if (group == 1 && sub == 5) {
            synchronized (parameters) {
                parameters.add(Arrays.copyOfRange(c, 2, c.length));
            }
            reply(new byte[0]);
        } else if (group == 8 && sub == 1) {
            start(c);
        } else if (group == 9) {
            streaming = false;
            reply(new byte[0]);
        } else {
            error(CommandError.EBADCOMMAND);
        }
    }
    //endregion

    //region acquisition
    protected void start(byte[] c) {
        CommandError refusal = startError;
        if (refusal != null) {
            startError = null;
            error(refusal);
            return;
        }
        baseFrequency = ByteBuffer.wrap(c, 16, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
        int nSources = c[20] & 0xFF;
        channels.clear();
        divisor = 1;
        for (int s = 0; s < nSources; s++) {
            int offset = 21 + 8 * s;
            int resolution = new int[]{8, 24, 16, 32}[(c[offset] >> 6) & 0x03];
            if (s == 0)
                divisor = Math.max(1, (c[offset + 1] & 0xFF) | (c[offset + 2] & 0xFF) << 8);
            for (int bit = 0; bit < 8; bit++) {
                if ((c[offset + 3] >> bit & 1) == 1)
                    channels.add(new int[]{resolution});
            }
        }
        reply(new byte[0]);
        sequence = 0;
        framesSent = 0;
        streamStart = nowNanos();
        streaming = true;
        streamDueFrames();
    }

    protected void streamDueFrames() {
        double framesPerSecond = baseFrequency / divisor;
        long due = (long) ((nowNanos() - streamStart) / 1e9 * framesPerSecond) + 1;
        List<byte[]> frames = new ArrayList<>();
        while (framesSent < due && frames.size() < 500) {
            frames.add(frame(sequence));
            framesSent++;
            sequence = (sequence + divisor) & 0x7FFF;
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
     * The channel samples of a frame, each little-endian in as many bytes as its resolution needs.
     */
    protected byte[] samples(int seq) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < channels.size(); k++) {
            int resolution = channels.get(k)[0];
            int value = sample(k, seq, resolution);
            for (int b = 0; b < (resolution + 7) / 8; b++) {
                out.write(value >> (8 * b));
            }
        }
        return out.toByteArray();
    }

    /**
     * Classic frame: marker and sequence, sample length, samples, CRC-8.
     */
    protected byte[] frame(int seq) {
        byte[] samples = samples(seq);
        byte[] frame = new byte[3 + samples.length];
        frame[0] = (byte) (0x80 | (seq >> 8));
        frame[1] = (byte) seq;
        frame[2] = (byte) samples.length;
        System.arraycopy(samples, 0, frame, 3, samples.length);
        return withCrc(frame);
    }
    //endregion

    //region replies
    protected void reply(byte[] payload) {
        byte[] message = new byte[2 + payload.length];
        message[1] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 2, payload.length);
        send(withCrc(message));
    }

    protected void replyDescription(byte[] text) {
        reply(text);
    }

    /**
     * Event: code, data length, data, CRC-8.
     */
    protected void event(int code, byte[] data) {
        byte[] message = new byte[2 + data.length];
        message[0] = (byte) code;
        message[1] = (byte) data.length;
        System.arraycopy(data, 0, message, 2, data.length);
        send(withCrc(message));
    }

    protected void error(CommandError error) {
        send(withCrc(new byte[]{1, 1, errorCode(error)}));
    }

    /**
     * GET_SENSORS: ten 48-byte descriptors, byte j of slot i at i + 10 * j, in an extended reply
     * "00 FF length(2, little-endian) payload crc8".
     */
    protected void replySensors() {
        byte[] payload = new byte[SENSOR_SLOTS * SENSOR_DESCRIPTOR_BYTES];
        for (Map.Entry<Integer, byte[]> entry : sensors.entrySet()) {
            int slot = entry.getKey() - 1;
            for (int j = 0; j < SENSOR_DESCRIPTOR_BYTES; j++) {
                payload[slot + SENSOR_SLOTS * j] = entry.getValue()[j];
            }
        }
        byte[] message = new byte[4 + payload.length];
        message[1] = (byte) 0xFF;
        message[2] = (byte) payload.length;
        message[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, message, 4, payload.length);
        send(withCrc(message));
    }

    protected byte[] withCrc(byte[] message) {
        byte[] out = Arrays.copyOf(message, message.length + 1);
        out[message.length] = BiopluxCRC.getCrc8(message);
        if (corruptNextReply && message[0] == 0) {
            corruptNextReply = false;
            out[message.length] ^= 0x5A;
        }
        return out;
    }

    protected void send(byte[] bytes) {
        StandInLink current = link;
        if (current != null)
            current.sendToApp(bytes);
    }
    //endregion

    /**
     * The wire codes are the ones the app's enums decode.
     */
    protected static byte errorCode(CommandError error) {
        int code = 0;
        while (CommandError.getByCommandAnswer((byte) code) != error)
            code++;
        return (byte) code;
    }

    private static byte classCode(SensorClass sensorClass) {
        int code = 0;
        while (SensorClass.getSensorClass((byte) code) != sensorClass)
            code++;
        return (byte) code;
    }

    private static byte colorCode(SensorSleeveColor color) {
        int code = 0;
        while (SensorSleeveColor.getSensorSleeveColor((byte) code) != color)
            code++;
        return (byte) code;
    }
}
