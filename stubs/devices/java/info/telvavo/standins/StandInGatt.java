/*
 * Stand-in test support, not part of the app: the GATT side of a BLE device stand-in. It offers
 * one service with one characteristic (written by the app, notified by the device) and its client
 * configuration descriptor, connects asynchronously like a real device, hands the app's writes to
 * the stand-in and delivers the stand-in's messages as characteristic changes, on the main looper.
 */
package info.telvavo.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.function.Consumer;

final class StandInGatt {

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGatt gatt;
    private final String address;
    private final BluetoothGattCallback appCallback;
    private final BluetoothGattCharacteristic characteristic;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    StandInGatt(BluetoothGatt gatt, String address, UUID service, UUID characteristicUuid,
                Consumer<byte[]> onWrite, Runnable onDisconnect) {
        this.gatt = gatt;
        this.address = address;
        this.appCallback = shadowOf(gatt).getGattCallback();
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        gattService.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                connected = newState == BluetoothProfile.STATE_CONNECTED;
                if (!connected)
                    onDisconnect.run();
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                onWrite.accept(c.getValue().clone());
                appCallback.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }
        });
        // A real device answers the connection request later, not inside connectGatt.
        handler.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Delivers one message to the app as a change of the characteristic.
     */
    void notifyApp(byte[] value) {
        handler.post(() -> {
            if (!connected)
                return;
            characteristic.setValue(value);
            appCallback.onCharacteristicChanged(gatt, characteristic);
        });
    }

    void post(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    void drop() {
        handler.post(() -> {
            if (connected)
                shadowOf(gatt).notifyDisconnection(address);
        });
    }
}
