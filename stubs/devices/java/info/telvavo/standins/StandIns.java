/*
 * Stand-in test support, not part of the app: the device stand-ins within Bluetooth reach of the
 * emulated phone, found by discovery and connected through the shadows of this package.
 */
package info.telvavo.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandIns {

    private static final Map<String, StandInDevice> DEVICES = new ConcurrentHashMap<>();

    private StandIns() {
    }

    /**
     * Puts the stand-in in reach: discovery finds it under its name and Bluetooth type.
     */
    public static <T extends StandInDevice> T install(T device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device.getAddress());
        shadowOf(bluetoothDevice).setName(device.getName());
        shadowOf(bluetoothDevice).setType(device.getBluetoothType());
        DEVICES.put(device.getAddress(), device);
        return device;
    }

    static StandInDevice get(String address) {
        return DEVICES.get(address);
    }

    static Collection<StandInDevice> all() {
        return DEVICES.values();
    }

    /**
     * Switches every stand-in off; called between tests.
     */
    static void clear() {
        for (StandInDevice device : DEVICES.values()) {
            device.switchOff();
        }
        DEVICES.clear();
    }
}
