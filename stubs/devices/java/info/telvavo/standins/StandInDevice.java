/*
 * Stand-in test support, not part of the app: what every device stand-in has, an address, a
 * name and a Bluetooth type.
 */
package info.telvavo.standins;

public abstract class StandInDevice {

    private final String address;
    private final String name;
    private final int bluetoothType;

    protected StandInDevice(String address, String name, int bluetoothType) {
        this.address = address;
        this.name = name;
        this.bluetoothType = bluetoothType;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    int getBluetoothType() {
        return bluetoothType;
    }

    /**
     * Accepts an RFCOMM connection from the app; devices that have none refuse it.
     */
    StandInLink acceptConnection() throws java.io.IOException {
        throw new java.io.IOException(name + " has no RFCOMM service");
    }

    /**
     * Takes the GATT client the app opened to this device; devices without BLE never connect.
     */
    void acceptGatt(android.bluetooth.BluetoothGatt gatt) {
    }

    /**
     * Ends whatever the stand-in runs; called when the test ends.
     */
    abstract void switchOff();
}
