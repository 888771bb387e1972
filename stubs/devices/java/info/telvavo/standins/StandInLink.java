/*
 * Stand-in test support, not part of the app: the byte streams of one RFCOMM connection between
 * the app and a device stand-in, in place of a Bluetooth socket's streams.
 */
package info.telvavo.standins;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

final class StandInLink {

    private static final byte[] END = new byte[0];

    private final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private final Consumer<byte[]> toDevice;
    private volatile boolean closedByApp;

    StandInLink(Consumer<byte[]> toDevice) {
        this.toDevice = toDevice;
    }

    /**
     * What the app reads: blocks until the device sends, and fails once the link has ended.
     */
    final InputStream appInput = new InputStream() {
        private byte[] chunk = new byte[0];
        private int position;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            read(one, 0, 1);
            return one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (position == chunk.length) {
                try {
                    chunk = toApp.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("read interrupted");
                }
                position = 0;
                if (chunk == END) {
                    toApp.offer(END);
                    throw new IOException("connection ended");
                }
            }
            int count = Math.min(length, chunk.length - position);
            System.arraycopy(chunk, position, buffer, offset, count);
            position += count;
            return count;
        }
    };

    /**
     * What the app writes goes straight to the device.
     */
    final OutputStream appOutput = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            if (closedByApp)
                throw new IOException("socket closed");
            toDevice.accept(Arrays.copyOfRange(bytes, offset, offset + length));
        }
    };

    void sendToApp(byte[] bytes) {
        toApp.offer(bytes);
    }

    /**
     * The device went away: the app's next read fails.
     */
    void end() {
        toApp.offer(END);
    }

    void closeByApp() {
        closedByApp = true;
        end();
    }

    boolean isClosedByApp() {
        return closedByApp;
    }
}
