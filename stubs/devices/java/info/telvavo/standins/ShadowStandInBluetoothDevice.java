/*
 * Stand-in test support, not part of the app: Robolectric hands one shared socket to every
 * Bluetooth device; this shadow gives each device stand-in a socket of its own, and hands the GATT
 * clients opened to a BLE stand-in to that stand-in.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInDevice standIn = StandIns.get(device.getAddress());
        if (standIn == null)
            return super.createRfcommSocketToServiceRecord(uuid);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowStandInBluetoothSocket) Shadow.extract(socket)).attach(standIn);
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        StandInDevice standIn = StandIns.get(device.getAddress());
        if (standIn != null)
            standIn.acceptGatt(gatt);
        return gatt;
    }
}
