/*
 * Stand-in test support, not part of the app: Robolectric's Bluetooth adapter starts no discovery
 * by itself; this one reports every installed device stand-in as found when discovery starts.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowStandInBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        for (StandInDevice device : StandIns.all()) {
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress()));
            RuntimeEnvironment.getApplication().sendBroadcast(found);
        }
        return started;
    }

    @Resetter
    public static void reset() {
        StandIns.clear();
        ShadowBluetoothAdapter.reset();
    }
}
