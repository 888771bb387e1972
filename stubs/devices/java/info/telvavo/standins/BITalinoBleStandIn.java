/*
 * Stand-in for a BITalino over BLE, for tests and the start only: not the device. It offers the
 * service and characteristic of info.telvavo.api.bitalino.ble.BLECommunication, reads the commands
 * the app writes there, and sends the version text and each frame as a change of that
 * characteristic, in the same byte format as the classic stand-in. Time runs on the main looper's
 * clock.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.SystemClock;

import info.telvavo.api.bitalino.ble.BLECommunication;

import java.io.IOException;
import java.util.List;

public class BITalinoBleStandIn extends BITalinoStandIn {

    private static final long FRAME_INTERVAL_MS = 10;

    private StandInGatt gatt;

    public BITalinoBleStandIn(String address, String name) {
        super(address, name, BluetoothDevice.DEVICE_TYPE_LE);
    }

    @Override
    void acceptGatt(BluetoothGatt bluetoothGatt) {
        gatt = new StandInGatt(bluetoothGatt, getAddress(), BLECommunication.SERVICE, BLECommunication.CHARACTERISTIC,
                this::handleCommands, () -> streaming = false);
    }

    @Override
    StandInLink acceptConnection() throws IOException {
        throw new IOException(getName() + " has no RFCOMM service");
    }

    @Override
    protected void start(int channelMask) {
        super.start(channelMask);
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
}
