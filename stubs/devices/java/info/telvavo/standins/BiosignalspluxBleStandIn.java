/*
 * Stand-in for a biosignalsplux device over BLE, for tests and the start only: not the device.
 * It offers the data service and commands characteristic of info.telvavo.api.PLUXGattAttributes,
 * reads the commands the app writes there, and sends replies ("00 payload"; the description as
 * "00 length text"), events ("code data") and data frames (marker and sequence, then samples) as
 * characteristic changes, with no length byte or CRC, as the app's BLE transport reads them.
 * Time runs on the main looper's clock.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import info.telvavo.api.PLUXGattAttributes;
import info.telvavo.api.bioplux.enums.CommandError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class BiosignalspluxBleStandIn extends BiosignalspluxStandIn {

    private static final long FRAME_INTERVAL_MS = 10;

    private StandInGatt gatt;
    private ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public BiosignalspluxBleStandIn(String address, String name) {
        super(address, name, BluetoothDevice.DEVICE_TYPE_LE);
    }

    @Override
    void acceptGatt(BluetoothGatt bluetoothGatt) {
        pending = new ByteArrayOutputStream();
        updating = false;
        gatt = new StandInGatt(bluetoothGatt, getAddress(), UUID.fromString(PLUXGattAttributes.DATA_SERVICE),
                UUID.fromString(PLUXGattAttributes.COMMANDS), this::onWrite, () -> streaming = false);
    }

    @Override
    StandInLink acceptConnection() throws IOException {
        throw new IOException(getName() + " has no RFCOMM service");
    }

    private void onWrite(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        try {
            pending = handleCommands(pending.toByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void waitBeforeReplying() {
        // replies are posted to the main looper, so they always come after the write returned
    }

    @Override
    protected void start(byte[] c) {
        super.start(c);
        if (streaming)
            scheduleFrames();
    }

    private void scheduleFrames() {
        gatt.post(() -> {
            if (streaming) {
                streamDueFrames();
                scheduleFrames();
            }
        }, FRAME_INTERVAL_MS);
    }

    @Override
    protected long nowNanos() {
        return SystemClock.uptimeMillis() * 1_000_000L;
    }

    @Override
    public boolean isConnected() {
        return gatt != null && gatt.isConnected();
    }

    @Override
    public void dropConnection() {
        streaming = false;
        if (gatt != null)
            gatt.drop();
    }

    @Override
    void switchOff() {
        streaming = false;
    }

    //region BLE message layouts
    @Override
    protected void reply(byte[] payload) {
        byte[] message = new byte[1 + payload.length];
        System.arraycopy(payload, 0, message, 1, payload.length);
        send(message);
    }

    @Override
    protected void replyDescription(byte[] text) {
        byte[] message = new byte[2 + text.length];
        message[1] = (byte) text.length;
        System.arraycopy(text, 0, message, 2, text.length);
        send(message);
    }

    @Override
    protected void event(int code, byte[] data) {
        byte[] message = new byte[1 + data.length];
        message[0] = (byte) code;
        System.arraycopy(data, 0, message, 1, data.length);
        send(message);
    }

    @Override
    protected void error(CommandError error) {
        send(new byte[]{1, errorCode(error)});
    }

    @Override
    protected byte[] frame(int seq) {
        byte[] samples = samples(seq);
        byte[] frame = new byte[2 + samples.length];
        frame[0] = (byte) (0x80 | (seq >> 8));
        frame[1] = (byte) seq;
        System.arraycopy(samples, 0, frame, 2, samples.length);
        return frame;
    }

    @Override
    protected void sendFrames(List<byte[]> frames) {
        for (byte[] frame : frames) {
            send(frame);
        }
    }

    @Override
    protected void send(byte[] bytes) {
        if (gatt != null)
            gatt.notifyApp(bytes);
    }
    //endregion
}
