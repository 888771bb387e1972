/*
 * Stand-in test support, not part of the app: a Bluetooth socket connected to a device stand-in,
 * whose streams carry the bytes between the app and that stand-in.
 */
package info.telvavo.standins;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowStandInBluetoothSocket extends ShadowBluetoothSocket {

    private StandInDevice standIn;
    private StandInLink link;

    void attach(StandInDevice standIn) {
        this.standIn = standIn;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (standIn == null) {
            super.connect();
            return;
        }
        link = standIn.acceptConnection();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link != null ? link.appInput : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link != null ? link.appOutput : super.getOutputStream();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return link != null ? !link.isClosedByApp() : super.isConnected();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link != null)
            link.closeByApp();
        else
            super.close();
    }
}
