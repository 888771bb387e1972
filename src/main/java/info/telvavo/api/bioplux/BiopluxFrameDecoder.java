package info.telvavo.api.bioplux;

import info.telvavo.api.PLUXException;
import info.telvavo.api.bioplux.enums.Bioplux;
import info.telvavo.api.bioplux.utils.BiopluxFrame;
import info.telvavo.api.enums.GenericErrorTypes;
import info.telvavo.api.utils.BitwiseOperations;
import info.telvavo.api.utils.DeviceSourceInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes data frames. A classic Bluetooth frame is the 15-bit sequence number in its first two
 * bytes (bit 7 of the first byte marks a frame), the sample length L in the third byte, L bytes of
 * samples and a CRC-8 of everything before it; frames replayed from the SD card carry no CRC. A
 * BLE frame has neither the length nor the CRC. Samples follow the sources in order, channel by
 * channel, each little-endian in as many bytes as its resolution needs.
 */
public class BiopluxFrameDecoder {

    private static final int HEADER_BYTES = 3, BLE_HEADER_BYTES = 2;

    public static BiopluxFrame decode(String identifier, int nChannels, List<DeviceSourceInfo> sources, byte[] frame,
                                      int digitalInput, Bioplux command) throws PLUXException {
        int end = checkFrame(frame, !Bioplux.READ_BLOCKS.equals(command));
        int[] values = new int[nChannels];
        int offset = HEADER_BYTES, channel = 0;
        for (DeviceSourceInfo source : sources) {
            int width = (source.getResolution() + 7) / 8;
            for (int i = 0; i < source.getnChannels(); i++) {
                if (channel == nChannels || offset + width > end)
                    throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
                values[channel++] = readSample(frame, offset, width);
                offset += width;
            }
        }
        if (channel != nChannels || offset != end)
            throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
        return new BiopluxFrame(identifier, BitwiseOperations.mergeSeqBytes(frame[0], frame[1]), values, digitalInput, "");
    }

    /**
     * Every channel has the same width here, L / nChannels.
     *
     * @return the sequence number in [0][0] and the channel values in [1]
     */
    public static int[][] decode(int nChannels, byte[] frame) throws PLUXException {
        int end = checkFrame(frame, true);
        int[] values = readSamples(frame, HEADER_BYTES, end, nChannels);
        if (values == null)
            throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
        return new int[][]{{BitwiseOperations.mergeSeqBytes(frame[0], frame[1])}, values};
    }

    public static BiopluxFrame decodeBLE(String identifier, int nChannels, byte[] value) throws IOException, PLUXException {
        if (nChannels <= 0)
            throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
        int[] values = readSamples(value, BLE_HEADER_BYTES, value.length, nChannels);
        if (values == null)
            throw new IOException("BLE frame of " + value.length + " bytes does not hold " + nChannels + " channels");
        return new BiopluxFrame(identifier, BitwiseOperations.mergeSeqBytes(value[0], value[1]), values, 0, "");
    }

    /**
     * Checks the marker, the length byte and, when present, the CRC.
     *
     * @return the index one past the last sample byte
     */
    private static int checkFrame(byte[] frame, boolean hasCrc) throws PLUXException {
        if (frame == null || frame.length < HEADER_BYTES || (frame[0] & 0x80) == 0)
            throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
        int end = HEADER_BYTES + (frame[2] & 0xFF);
        if (frame.length != end + (hasCrc ? 1 : 0))
            throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
        if (hasCrc && frame[end] != BiopluxCRC.getCrc8(Arrays.copyOfRange(frame, 0, end)))
            throw new PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA);
        return end;
    }

    /**
     * @return nChannels samples of equal width between from and to, or null if they do not fit
     */
    private static int[] readSamples(byte[] frame, int from, int to, int nChannels) {
        int length = to - from;
        if (nChannels <= 0 || length < nChannels || length % nChannels != 0 || length / nChannels > 4)
            return null;
        int width = length / nChannels;
        int[] values = new int[nChannels];
        for (int i = 0; i < nChannels; i++) {
            values[i] = readSample(frame, from + i * width, width);
        }
        return values;
    }

    private static int readSample(byte[] frame, int offset, int width) {
        int value = 0;
        for (int i = width - 1; i >= 0; i--) {
            value = (value << 8) | (frame[offset + i] & 0xFF);
        }
        return value;
    }
}
