package info.telvavo.api.bioplux;

/**
 * Checksums of the bioplux protocol: a CRC-8 closes every command, reply and event, and a CRC-16
 * closes every SD card block. Both are computed bit by bit, most significant bit first, from a
 * zero initial value: the CRC-8 with polynomial 0x07 and the CRC-16 with polynomial 0x1021.
 */
public class BiopluxCRC {

    private static final int CRC8_POLYNOMIAL = 0x07;
    private static final int CRC16_POLYNOMIAL = 0x1021;

    public static byte getCrc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ CRC8_POLYNOMIAL : crc << 1;
            }
            crc &= 0xFF;
        }
        return (byte) crc;
    }

    /**
     * Returned as a signed short, the way the two CRC bytes of a block are read back.
     */
    public static short getCRC16SDCard(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ CRC16_POLYNOMIAL : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return (short) crc;
    }
}
