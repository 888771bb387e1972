/*
 * Checks the Bioplux frame decoders and the sensor factory against hand-built byte arrays. Live
 * frames end in a CRC-8 byte, and decoding fails with PLUXException when that byte does not match
 * or the frame length does not fit the channel count. Replayed frames carry no CRC, and each
 * source's resolution sets how many bytes each of its channels takes. Sensor calibration values
 * are read from fixed offsets in a 48-byte descriptor.
 */
package info.telvavo.api.bioplux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.enums.Bioplux;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.bioplux.utils.SensorFactory;
import info.telvavo.api.bioplux.utils.sensors.AccSensor;
import info.telvavo.api.bioplux.utils.sensors.ForceSensor;
import info.telvavo.api.utils.DeviceSourceInfo;

import java.util.Arrays;

import org.junit.Test;

public class BiopluxFrameDecoderTest {

    @Test
    public void liveFramesAreCheckedAgainstTheirCrc() throws Exception {
        // sequence 0x1234, two 16-bit channels 0x0102 and 0xFFFE
        byte[] frame = {(byte) 0x92, 0x34, 4, 0x02, 0x01, (byte) 0xFE, (byte) 0xFF, 0};
        // The CRC covers the first seven bytes and goes in the last one, so the frame decodes
        // cleanly before it is corrupted below.
        frame[7] = BiopluxCRC.getCrc8(Arrays.copyOf(frame, 7));

        int[][] decoded = BiopluxFrameDecoder.decode(2, frame);
        // Row 0 holds the sequence; row 1 holds the channels, each read low byte first, so 0x02,
        // 0x01 gives 0x0102.
        assertEquals(0x1234, decoded[0][0]);
        assertArrayEquals(new int[]{0x0102, 0xFFFE}, decoded[1]);

        // Flipping one bit of the stored CRC must make the check fail.
        frame[7] ^= 1;
        assertThrows(PLUXException.class, () -> BiopluxFrameDecoder.decode(2, frame));
        // Seven bytes cannot hold the sequence, three 16-bit channels and a CRC, so the length
        // check rejects the frame.
        assertThrows(PLUXException.class, () -> BiopluxFrameDecoder.decode(3, Arrays.copyOf(frame, 7)));
    }

    @Test
    public void replayedFramesHaveNoCrcAndFollowEachSourceResolution() throws Exception {
        // an 8-bit source with two channels, then a 16-bit source with one
        byte[] frame = {(byte) 0x80, 7, 4, 10, (byte) 200, 0x34, 0x12};
        // Nothing follows the last channel, so the decoder must not expect a CRC byte here.
        BiopluxFrame decoded = BiopluxFrameDecoder.decode("00:07:80:4D:2E:76", 3,
                Arrays.asList(new DeviceSourceInfo(1, 8, 2), new DeviceSourceInfo(2, 16, 1)), frame, 1, Bioplux.READ_BLOCKS);
        assertEquals(7, decoded.getSequence());
        // The 200 comes back as 200 only if the 8-bit sample is read unsigned, and 0x34, 0x12
        // joins low byte first into 0x1234.
        assertArrayEquals(new int[]{10, 200, 0x1234}, decoded.getAnalogData());
        assertEquals(1, decoded.getDigitalInput());
    }

    @Test
    public void sensorCalibrationValuesAreLittleEndianWithTheLowByteUnsigned() {
        byte[] descriptor = new byte[48];
        // characteristics bytes 4 and 5: 0x0190, low byte first
        descriptor[28] = (byte) 0x90;
        descriptor[29] = 0x01;

        ForceSensor force = (ForceSensor) new SensorFactory().getSensor(SensorClass.FORCE, descriptor, 1);
        // If the low byte were sign-extended, 0x90 would read as -112 and the result would no
        // longer equal 0x0190.
        assertEquals(0x0190, force.getValueAtZero());
        // The same two descriptor bytes go through the XYZ branch, which must yield a maximum
        // acceleration of 40.0.
        AccSensor acc = (AccSensor) new SensorFactory().getSensor(SensorClass.XYZ, descriptor, 1);
        assertEquals(40.0, acc.getMaxAcceleration(), 0);
    }
}
