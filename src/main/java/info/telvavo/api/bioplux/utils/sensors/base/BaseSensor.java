package info.telvavo.api.bioplux.utils.sensors.base;

import android.os.Parcelable;

/**
 * A sensor plugged into a device port, identified by its address (uid). Ports start at 1.
 */
public abstract class BaseSensor implements Parcelable {

    protected byte[] uid;
    protected int port;

    protected BaseSensor() {
    }

    public BaseSensor(byte[] uid, int port) {
        this.uid = uid;
        this.port = port;
    }

    public int getPort() {
        return port;
    }
}
