package info.telvavo.api.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitwiseOperations {

    /**
     * mergeSeqBytes - clears the top bit of the first byte and reads both bytes
     * as a big-endian signed short
     */
    public static int mergeSeqBytes(byte msb, byte lsb) {

        byte[] dst = new byte[]{msb, lsb};

        // Clears bit 7 of the first byte, which is the high byte in the big-endian read, so the
        // result stays in 0..32767.
        dst[0] = (byte) (dst[0] & 0x7F);

        ByteBuffer bbuf = ByteBuffer.wrap(dst);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        return bbuf.getShort();
    }


    /**
     * mergeBytes - 2 bytes (little-endian) to Integer
     */
    public static int mergeBytes(byte lsb, byte msb) {

        // The masks stop sign extension. For example, lsb 0xFF and msb 0x80 give 0x80FF = 33023.
        return ((lsb & 0xFF) | ((msb << 8) & 0xFFFF));
    }

    /**
     * mergeBytes - 3 bytes (little-endian) to Integer
     */
    public static int mergeBytes(byte lsb, byte msb, byte hsb) {

        return ((lsb & 0xFF) | ((msb << 8) & 0xFFFF) | ((hsb << 16) & 0xFFFFFF));
    }


    /**
     * mergeBytes - 4 bytes to Integer
     */
    public static int mergeBytes(byte lsb, byte msb, byte hsb, byte xsb) {

        // A set top bit in xsb yields a negative int.
        return ((lsb & 0xFF) | ((msb << 8) & 0xFFFF) | ((hsb << 16) & 0xFFFFFF) | ((xsb << 24) & 0xFFFFFFFF));
    }


    /**
     * mergeBytesInverted - 2 bytes (big-endian) to Integer
     */
    public static int mergeBytesInverted(byte lsb, byte msb) {

        return (((lsb << 8) & 0xFFFF) | (msb & 0xFF));

    }
}
