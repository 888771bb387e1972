/*
 * Stand-in test support, not part of the app: Robolectric hands one shared socket to every
 * Bluetooth device; this shadow gives each device stand-in a socket of its own.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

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
}
