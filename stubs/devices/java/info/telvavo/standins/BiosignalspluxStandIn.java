/*
 * Stand-in for a biosignalsplux device, for tests and the start only: not the device, and not
 * its firmware; it lets the app's code run. It speaks the app's own protocol over classic
 * Bluetooth (RFCOMM): it reads the host's commands ("AA L payload crc8", codes as in
 * info.telvavo.api.bioplux.enums.Bioplux), answers them in the layouts CommandDecoder reads, and
 * while started streams data frames of its configured channels at the rate and divisor asked.
 * It keeps the little state the other device commands need: a clock, a battery level, BioBrux
 * flags, a list of schedules, an SD card on which each acquisition it runs is recorded as a
 * session (a header block, then its frames), and an update mode, in which every write is a piece
 * of new firmware and is acknowledged with one byte.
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
    /**
     * An SD card block is 512 bytes; the app reads the recorded stream from its first 507
     * (CommandDecoder.parseReceivedSDCardBlock), so the rest stays zero.
     */
    private static final int BLOCK = 512, BLOCK_STREAM = 507, CARD_BLOCKS = 1 << 21;
    private static final byte FIRMWARE_PIECE_OK = 0x11;

    private final byte[] version = {2, 1, 0x03, 0x10, 0x00, 0x02};
    private String description = "biosignalsplux stand-in";
    private final byte[] uid;
    private final Map<Integer, byte[]> sensors = new TreeMap<>();
    private final List<byte[]> parameters = new ArrayList<>();

    private volatile CommandError startError;
    private volatile boolean corruptNextReply;
    private volatile int batteryLevel = 3000;
    private final byte[] bioBrux = new byte[5];
    private volatile long clockOffset; // seconds the unit's clock is ahead of the phone's
    protected volatile boolean updating;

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

    // schedules, SD card and the session being recorded, owned by the worker thread
    private final List<byte[]> schedules = new ArrayList<>(); // ADD_SCHEDULE records, as GET_SCHEDULES lists them
    private final TreeMap<Integer, byte[]> card = new TreeMap<>(); // written blocks by address; the others read as zeros
    private ByteArrayOutputStream recording; // the frames of the running acquisition, as on the card
    private int recordedFrames;
    private long recordStart;
    private byte[] recordSources;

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

    /**
     * The battery reading, 12 bits.
     */
    public BiosignalspluxStandIn setBatteryLevel(int level) {
        batteryLevel = level;
        return this;
    }

    /**
     * The five BioBrux flags, in the order the GET_BIOBRUX_STATE reply carries them.
     */
    public BiosignalspluxStandIn setBioBruxState(boolean... flags) {
        for (int i = 0; i < bioBrux.length; i++) {
            bioBrux[i] = (byte) (flags[i] ? 1 : 0);
        }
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
        updating = false; // a new connection finds the unit restarted, out of update mode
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
        if (updating) { // every write is a piece of new firmware
            send(new byte[]{FIRMWARE_PIECE_OK});
            return new ByteArrayOutputStream();
        }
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
        } else if (group == 3 && sub == 4) {
            reply(new byte[]{(byte) batteryLevel, (byte) (batteryLevel >> 8)});
        } else if (group == 3 && sub == 5) {
            replySensors();
        } else if (group == 3 && sub == 6) {
            reply(bioBrux.clone());
        } else if (group == 2 && sub == 3) {
            reply(le32(clock()));
        } else if (group == 2 && sub == 4) {
            clockOffset = (le(c).getInt(2) & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
            reply(new byte[0]);
        } else if (group == 7 && sub == 1) {
            schedules.add(Arrays.copyOfRange(c, 2, c.length - 1));
            reply(new byte[0]);
        } else if (group == 7 && sub == 2) {
            replySchedules();
        } else if (group == 7 && sub == 3) {
            schedules.clear();
            reply(new byte[0]);
        } else if (group == 7 && sub == 4) {
            schedules.removeIf(schedule -> Arrays.equals(Arrays.copyOf(schedule, 4), Arrays.copyOfRange(c, 2, 6)));
            reply(new byte[0]);
        } else if (group == 1 && sub == 5) {
            synchronized (parameters) {
                parameters.add(Arrays.copyOfRange(c, 2, c.length));
            }
            reply(new byte[0]);
        } else if (group == 8 && sub == 1) {
            start(c);
        } else if (group == 9) {
            streaming = false;
            if (recording != null)
                storeSession();
            reply(new byte[0]);
        } else if (group == 11 && sub == 1) {
            updating = true;
            reply(new byte[0]);
        } else if (group == 13 && sub == 1) {
            replyBlocks(le(c).getInt(2), le(c).getShort(6) & 0xFFFF);
        } else if (group == 13 && sub == 2) {
            int first = le(c).getInt(2), last = le(c).getInt(6); // last -1: to the end of the card
            card.keySet().removeIf(address -> address >= first && Integer.compareUnsigned(address, last) <= 0);
            reply(new byte[0]);
        } else if (group == 13 && sub == 3) {
            reply(le32(CARD_BLOCKS));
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
        recording = new ByteArrayOutputStream();
        recordedFrames = 0;
        recordStart = clock();
        recordSources = Arrays.copyOfRange(c, 21, 21 + 8 * nSources);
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
            if (recording != null) {
                byte[] onCard = cardFrame(sequence);
                recording.write(onCard, 0, onCard.length);
                recordedFrames++;
            }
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
        return withCrc(cardFrame(seq));
    }

    /**
     * A frame as the SD card keeps it: the classic frame without its CRC.
     */
    private byte[] cardFrame(int seq) {
        byte[] samples = samples(seq);
        byte[] frame = new byte[3 + samples.length];
        frame[0] = (byte) (0x80 | (seq >> 8));
        frame[1] = (byte) seq;
        frame[2] = (byte) samples.length;
        System.arraycopy(samples, 0, frame, 3, samples.length);
        return frame;
    }
    //endregion

    //region clock, schedules and SD card
    private long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    /**
     * GET_SCHEDULES: the running schedule (none), the count, then each schedule as ADD_SCHEDULE
     * gave it (start, duration, repeats, period, base frequency, sources).
     */
    private void replySchedules() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(schedules.size());
        for (byte[] schedule : schedules) {
            out.write(schedule, 0, schedule.length);
        }
        reply(out.toByteArray());
    }

    /**
     * Writes the acquisition that just ended after the last session on the card: a header block,
     * then data blocks holding its frames and at least one 0x00 that ends them.
     */
    private void storeSession() {
        byte[] stream = recording.toByteArray();
        recording = null;
        int nSources = recordSources.length / 8;
        int dataBlocks = stream.length / BLOCK_STREAM + 1;
        int address = card.isEmpty() ? 0 : card.lastKey() + 1;
        ByteBuffer header = le(new byte[BLOCK]);
        header.put((byte) 1).put((byte) 1).put(version).put(uid).position(16); // header version 1, one header block
        header.putFloat(baseFrequency).putInt((int) recordStart).putInt(recordedFrames).putInt(0).putInt(dataBlocks);
        header.put((byte) 0).put((byte) 0).put((byte) nSources); // no text, no optional data
        for (int s = 0; s < nSources; s++) {
            byte[] source = Arrays.copyOfRange(recordSources, 8 * s, 8 * s + 8);
            int resolution = new int[]{8, 24, 16, 32}[(source[0] >> 6) & 0x03];
            // port, resolution, divisor (2 bytes), channel mask, no sensor id
            header.put((byte) (source[0] & 0x0F)).put((byte) resolution).put(source[1]).put(source[2]).put(source[3]).put((byte) 0);
        }
        card.put(address, header.array());
        for (int b = 0; b < dataBlocks; b++) {
            card.put(address + 1 + b, Arrays.copyOf(Arrays.copyOfRange(stream, b * BLOCK_STREAM, (b + 1) * BLOCK_STREAM), BLOCK));
        }
    }

    /**
     * READ_BLOCKS: an OK reply, then each block followed by its CRC-16 (high byte first).
     */
    private void replyBlocks(int address, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(withCrc(new byte[]{0, 0}), 0, 3);
        for (int b = 0; b < count; b++) {
            byte[] block = card.getOrDefault(address + b, new byte[BLOCK]);
            short crc = BiopluxCRC.getCRC16SDCard(block);
            out.write(block, 0, BLOCK);
            out.write(crc >> 8);
            out.write(crc);
        }
        send(out.toByteArray());
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] le32(long value) {
        return le(new byte[4]).putInt((int) value).array();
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
