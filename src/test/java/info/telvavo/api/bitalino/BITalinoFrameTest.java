/*
 * Checks that BITalinoCommunication.decodeFrame reads frames from the last byte backwards, fills
 * only the channels set in the bit mask, and returns null when the frame's CRC does not match.
 */
package info.telvavo.api.bitalino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BITalinoFrameTest {

    private static final String MAC = "20:16:07:18:14:05";

    @Test
    public void framesAreReadLastByteFirstAndCheckedAgainstTheirCrc() {
        // A1 and A3: sequence 9, CRC 7, I1 I2 O1 O2 = 1 0 1 1, A1 = 0x2AB, A3 = 0x155
        byte[] two = {0x55, (byte) 0xAD, (byte) 0xBA, (byte) 0x97};
        // Mask 0b000101 selects A1 and A3, so the unselected slots of the six-channel array stay
        // 0.
        BITalinoFrame decoded = BITalinoCommunication.decodeFrame(MAC, 0b000101, two);
        assertEquals(9, decoded.getSequence());
        assertArrayEquals(new int[]{0x2AB, 0, 0x155, 0, 0, 0}, decoded.getAnalog());
        assertArrayEquals(new int[]{1, 0, 1, 1}, decoded.getDigital());

        // all six: sequence 15, CRC 6, 0 1 0 1, four 10-bit then two 6-bit values
        byte[] six = {0x52, (byte) 0x88, 0x04, 0x21, 0x02, 0x05, 0x58, (byte) 0xF6};
        decoded = BITalinoCommunication.decodeFrame(MAC, 0b111111, six);
        assertEquals(15, decoded.getSequence());
        // With all six selected, the last two channels are the 6-bit ones.
        assertArrayEquals(new int[]{0x201, 0x102, 0x084, 0x048, 0x21, 0x12}, decoded.getAnalog());
        assertArrayEquals(new int[]{0, 1, 0, 1}, decoded.getDigital());

        two[1] ^= 0x10;
        // A bad CRC gives null here, not an exception as in the Bioplux decoder.
        assertNull(BITalinoCommunication.decodeFrame(MAC, 0b000101, two));
    }
}
