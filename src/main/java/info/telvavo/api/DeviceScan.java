/*
 * Forwards Bluetooth discovery results as app broadcasts. doDiscovery registers the found-device
 * receiver once and then starts a fresh discovery. Each ACTION_FOUND the receiver sees is re-sent
 * under the library's own action. stopScan only cancels discovery and leaves the receiver
 * registered. closeScanReceiver unregisters it, and the shared flag keeps registering and
 * unregistering paired.
 */
package info.telvavo.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Bluetooth discovery. Each device found is broadcast as "info.telvavo.api.ACTION_MESSAGE_SCAN"
 * with the BluetoothDevice in "info.telvavo.api.EXTRA_DEVICE_SCAN".
 */
public class DeviceScan {

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Guards both registerReceiver and unregisterReceiver, so repeated doDiscovery or
     * closeScanReceiver calls do not register or unregister twice.
     */
    private boolean isScanReceiverRegistered = false;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Intent scanIntent = new Intent("info.telvavo.api.ACTION_MESSAGE_SCAN");
                scanIntent.putExtra("info.telvavo.api.EXTRA_DEVICE_SCAN", device);
                // Sent through the context handed to onReceive, so listeners get one broadcast per
                // found device.
                context.sendBroadcast(scanIntent);
            }
        }
    };

    public DeviceScan(Context context) {
        this.context = context;
    }

    public void doDiscovery() {
        if (!isScanReceiverRegistered) {
            context.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            isScanReceiverRegistered = true;
        }
        // A running discovery is cancelled first, so each call starts discovery over.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    public void stopScan() {
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * After this no more devices are forwarded until doDiscovery registers the receiver again.
     */
    public void closeScanReceiver() {
        if (isScanReceiverRegistered) {
            context.unregisterReceiver(scanReceiver);
            isScanReceiverRegistered = false;
        }
    }
}
