/*
 * Holds a command byte array with its expected reply length, or frames a raw payload into a
 * command.
 */
package info.telvavo.api;

import info.telvavo.api.bioplux.BiopluxCRC;

public class CommandProperties {
    public byte[] command;
    public int returnLength;

    public CommandProperties(byte[] command, int returnLength) {
        this.command = command;
        this.returnLength = returnLength;
    }

    /**
     * Frame layout is 0xaa, payload length, payload, then the CRC8 of the payload, so a 2-byte
     * payload gives a 5-byte command; returnLength stays 0 here.
     */
    public CommandProperties(byte[] payload) {
        byte size = (byte)payload.length;
        byte checksum = BiopluxCRC.getCrc8(payload);

        byte[] command = new byte[payload.length + 3];

        command[0] = (byte)0xaa;
        command[1] = size;

        for(int i = 0; i < payload.length; i++) {
            command[i+2] = payload[i];
        }
        command[command.length - 1] = checksum;

        this.command = command;
    }
}
