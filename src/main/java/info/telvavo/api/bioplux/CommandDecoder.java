/*
 * Turns raw bytes from a biosignal acquisition device into frames and typed results.
 * parseReceivedData and parseReceivedSDCardBlock cut a byte stream into frames whose length comes
 * from header bytes, keeping any trailing partial frame in incompleteByteArray so getDataArray can
 * prepend it to the next call's input. decodeCommandReply checks a reply's CRC, strips its header
 * and dispatches on the requested Bioplux command to a decoder that builds a Parcelable result.
 * SD-card reads flow through decodeSDCardData, which gathers 514-byte blocks across reads, checks
 * the CRC16 of each full block and passes the parsed frames to the callback; setSDCardSessionInfo
 * resets the per-transfer counters this path relies on.
 */
package info.telvavo.api.bioplux;

import android.os.Parcelable;

import info.telvavo.api.PLUXDevice;
import info.telvavo.api.bioplux.enums.BioBruxStateEvent;
import info.telvavo.api.bioplux.enums.Bioplux;
import info.telvavo.api.bioplux.enums.sensors.SensorClass;
import info.telvavo.api.bioplux.utils.AcquisitionScheduled;
import info.telvavo.api.bioplux.utils.BioBruxState;
import info.telvavo.api.bioplux.utils.CommandReplyString;
import info.telvavo.api.bioplux.utils.DeviceSensorsProperties;
import info.telvavo.api.bioplux.utils.DeviceUniqueIdentifier;
import info.telvavo.api.bioplux.utils.DigitalInputChange;
import info.telvavo.api.bioplux.utils.EventData;
import info.telvavo.api.bioplux.utils.Schedules;
import info.telvavo.api.bioplux.utils.SensorFactory;
import info.telvavo.api.bioplux.utils.Source;
import info.telvavo.api.bioplux.utils.sdCard.SensorConfiguration;
import info.telvavo.api.bioplux.utils.sdCard.SensorsInfo;
import info.telvavo.api.bioplux.utils.sdCard.Session;
import info.telvavo.api.bioplux.utils.sdCard.SessionInfo;
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed;
import info.telvavo.api.utils.BitwiseOperations;
import info.telvavo.api.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One instance holds parsing state across calls, so the reads of one stream must go through the
 * same decoder in the order they arrive.
 */
public class CommandDecoder {

    private static final String TAG = "CommandDecoder";
    /**
     * Trailing bytes of a frame that did not fit in the last input; shared by the live-stream and
     * SD-card parsers and consumed once by getDataArray.
     */
    private byte[] incompleteByteArray;
    /**
     * Tail of an SD-card chunk split across reads, prepended to the next read in
     * splitSDCardDataIntoBlocks.
     */
    private byte[] incompleteBlock;
    /**
     * Block address given to the next decoded session header; each session moves it past its
     * header and data blocks.
     */
    private int currentBlockAddress = 0;
    /**
     * Complete chunks split out in this transfer; while it is 0 the next chunk is taken as the
     * 3-byte reply, afterwards as a 514-byte block.
     */
    private int nReceivedBlocks = 0;
    /**
     * Chunks gathered across reads until the transfer's full byte count has arrived.
     */
    private byte[][] dataReceived;
    private OnSDCardBlockDataParsed callback;
    /**
     * nFramesToReplay is how many data frames are parsed before a 0x00 byte ends the SD data;
     * nReceivedBytesFromBlocks totals the bytes of the current transfer; parsedFrames counts data
     * frames across blocks.
     */
    private int nFramesToReplay = 0, nReceivedBytesFromBlocks = 0, parsedFrames;
    /**
     * When set, the expected transfer total leaves out the 3 reply bytes.
     */
    private boolean receivedOkCommand = false;
    /**
     * Length of the leftover saved by the last SD block, which widens the next block's parse limit
     * by the same amount.
     */
    private int nOfUnparsedBytes = 0;

    /**
     * Each SD-card block arrives as 512 data bytes plus a 2-byte CRC, 514 bytes in all.
     */
    private static final int SDCARD_BLOCK_SIZE = 512, CRC_BYTES = 2;
    private static final byte COMMAND_REPLY_BYTE = 0x00, COMMAND_ERROR_BYTE = 0x01;

    /**
     * The callback receives each parsed SD-card block, or null when a block fails its CRC.
     */
    public CommandDecoder(OnSDCardBlockDataParsed callback) {
        parsedFrames = 0;
        this.callback = callback;
    }

    /**
     * The first byte decides the kind: 0x00 is a reply, 0x01 an error, 0x02 to 0x7F events, and
     * since Java bytes are signed, 0x80 to 0xFF compare below zero and become data frames, e.g.
     * 0x85 is -123.
     */
    public static CommandType getTypeOfCommand(byte firstByte) {
        return Byte.compare(firstByte, COMMAND_REPLY_BYTE) == 0 ? CommandType.COMMAND_REPLY : Byte.compare(firstByte, COMMAND_ERROR_BYTE) == 0 ? CommandType.COMMAND_ERROR : firstByte > 1 ? CommandType.EVENTS : CommandType.DATA_FRAMES;
    }

    /**
     * Frames are cut one after another from the joined input into 1000 slots; unused slots and the
     * slot of an incomplete frame stay null, so callers must skip nulls. A trailing partial frame
     * is saved for the next call instead of being returned.
     */
    public byte[][] parseReceivedData(byte[] data, int length, Bioplux bioplux) {
        // Copies only the first length bytes, so anything in data past length is ignored.
        byte[] obtainedData = new byte[length];
        System.arraycopy(data, 0, obtainedData, 0, length);
        obtainedData = getDataArray(obtainedData);
        byte[][] frame = new byte[1000][];
        int frameIdx = 0;
        int dataLength;
        for (int i = 0; i < obtainedData.length; i = i + dataLength) {
            if (bioplux != null && bioplux.equals(Bioplux.READ_HEADER_BLOCK)) {
                // A header block reply has a fixed size: 3 reply bytes, 512 block bytes and 2 CRC
                // bytes, 517 in all.
                dataLength = SDCARD_BLOCK_SIZE + CRC_BYTES + 3; // 2 BYTES FOR THE hCRC + 3 FOR THE FIRST 0x00 command reply
            } else if (bioplux != null && bioplux.equals(Bioplux.GET_SENSORS)) { // TO AVOID ERRORS
                // The 12-bit length needs bytes i+2 and i+3, so with fewer than 4 bytes left they
                // are kept and the call ends early.
                if (i + 4 > obtainedData.length) { // NOT ENOUGH BYTES TO PARSE
                    incompleteByteArray = Arrays.copyOfRange(obtainedData, i, obtainedData.length);
                    return frame;
                }
                // The low byte at i+2 and the low nibble of i+3 give a 12-bit length: 0x2C and
                // 0x01 give 0x12C, 300 bytes.
                short payloadLength = (short) ((obtainedData[i + 3] & 0x0F) << 8 | (obtainedData[i + 2] & 0xFF));
                // Adds five bytes around the payload, so a 300-byte payload makes a 305-byte
                // frame.
                dataLength = payloadLength + 1 + 3 + 1;
            } else {
                // e.g., a reply whose second byte is 4 spans 2 + 4 + 1 = 7 bytes, the last being
                // the CRC8.
                dataLength = getDataLengthFromPayload(getTypeOfCommand(obtainedData[i]), i, obtainedData, false);
            }

            // A frame running past the input end can only be the last one, since the loop then
            // steps beyond the array and ends.
            if (i + dataLength > obtainedData.length) {
                incompleteByteArray = Arrays.copyOfRange(obtainedData, i, obtainedData.length);
            } else {
                frame[frameIdx] = Arrays.copyOfRange(obtainedData, i, i + dataLength);
                incompleteByteArray = null;
            }
            frameIdx++;
        }
        return frame;
    }

    /**
     * A transfer may come in several reads; each read is split into chunks and appended to
     * dataReceived, and nothing is reported until the byte total matches the request.
     */
    public void decodeSDCardData(byte[] receivedBytes, int bytesTransferred, int nBlocksToReceive) {
        // True when this read starts a new transfer.
        boolean firstLengthByte = nReceivedBytesFromBlocks == 0;
        nReceivedBytesFromBlocks += bytesTransferred; // UPDATE TOTAL NUMBER OF RECEIVED BYTES
        // On a new transfer after earlier chunks were already counted, the first 3 bytes of the
        // read are dropped before splitting, though the total above still counts them.
        byte[][] receivedBlocks = firstLengthByte && nReceivedBlocks != 0 ? splitSDCardDataIntoBlocks(Arrays.copyOfRange(receivedBytes, 3, receivedBytes.length), bytesTransferred - 3, nBlocksToReceive) : splitSDCardDataIntoBlocks(receivedBytes, bytesTransferred, nBlocksToReceive);
        if (dataReceived == null)
            dataReceived = receivedBlocks;
        else {
            // CONCATENATES ALL DATA FROM ALL BLOCKS TRANSFERRED HERE
            byte[][] newArray = new byte[dataReceived.length + receivedBlocks.length][];
            System.arraycopy(dataReceived, 0, newArray, 0, dataReceived.length);
            System.arraycopy(receivedBlocks, 0, newArray, dataReceived.length, receivedBlocks.length);
            dataReceived = newArray;
        }
        // WAIT UNTIL THE BYTES OF ALL REQUESTED BLOCKS HAVE BEEN RECEIVED
        if ((!receivedOkCommand && (nBlocksToReceive * (SDCARD_BLOCK_SIZE + CRC_BYTES) + 3) != nReceivedBytesFromBlocks) || (receivedOkCommand && (nBlocksToReceive * (SDCARD_BLOCK_SIZE + CRC_BYTES)) != nReceivedBytesFromBlocks))
            return;
        // AFTER GETTING ALL REPLIES FOR EACH BLOCK, UNSTUFF AND VALIDATE CRC
        for (byte[] block : dataReceived) {
            if (block != null) {
                // The 3-byte chunk is the command reply; it has no CRC16, so it goes straight to
                // the frame parser.
                if (block.length == 3) {
                    receivedOkCommand = true;
                    callback.OnSDCardBlockDataReceived(parseReceivedSDCardBlock(block, nFramesToReplay));
                } else {
                    // A block failing its CRC is reported as null instead of parsed frames.
                    if (testSDCardBlockCRC(block))
                        callback.OnSDCardBlockDataReceived(parseReceivedSDCardBlock(block, nFramesToReplay));
                    else
                        callback.OnSDCardBlockDataReceived(null);
                }
                // Transfer state is cleared after each reported chunk, so the next read starts a
                // new byte total.
                nReceivedBytesFromBlocks = 0;
                dataReceived = null;
                receivedOkCommand = false;
            }
        }
    }

    /**
     * Frames may cross block boundaries: the leftover from the previous block is joined in front,
     * and a frame ending past dataOffset is kept as leftover for the next block.
     */
    private byte[][] parseReceivedSDCardBlock(byte[] block, int nFramesFirstBlock) {
        byte[][] frame = new byte[1000][];
        // PREPEND ANY BYTES LEFT OVER FROM THE PREVIOUS BLOCK
        byte[] unstuffedArray = getDataArray(block);
        int frameIndex = 0;
        // The limit is 506 plus the leftover length; with no leftover, a frame at index 500 with
        // length 10 ends past 506, so bytes 500 to 506 (7 bytes) are kept and the next block's
        // limit is 513.
        int dataOffset = nOfUnparsedBytes + SDCARD_BLOCK_SIZE - 5 - 1;
        int dataLength;
        for (int i = 0; i < unstuffedArray.length; i += dataLength) {
            // After the expected number of data frames, a 0x00 byte marks the end of the recorded
            // data, so parsing stops and the frame counter and leftover are cleared.
            if (parsedFrames == nFramesFirstBlock && unstuffedArray[i] == 0x00) {
                Logger.d(TAG, String.format("TOTAL of %d parsed frames", parsedFrames));
                incompleteByteArray = null;
                parsedFrames = 0;
                return frame;
            }
            // Chunks shorter than a block, such as the 3-byte reply, count a trailing CRC byte and
            // use the frame's own length as the limit; full blocks are parsed without adding that
            // byte.
            if (block.length < SDCARD_BLOCK_SIZE)
                dataLength = dataOffset = getDataLengthFromPayload(getTypeOfCommand(unstuffedArray[i]), i, unstuffedArray, false);
            else
                dataLength = getDataLengthFromPayload(getTypeOfCommand(unstuffedArray[i]), i, unstuffedArray, true);
            if (i + dataLength > dataOffset) {
                incompleteByteArray = Arrays.copyOfRange(unstuffedArray, i, dataOffset + 1);
                nOfUnparsedBytes = incompleteByteArray.length;
                return frame;
            } else {
                frame[frameIndex] = Arrays.copyOfRange(unstuffedArray, i, i + dataLength);
                // Only data frames count toward nFramesToReplay; replies and events do not.
                if (getTypeOfCommand(frame[frameIndex][0]).equals(CommandType.DATA_FRAMES))
                    parsedFrames++;
                incompleteByteArray = null;
            }
            frameIndex++;
        }
        return frame;
    }


    /**
     * Header size is 3, or 5 when the second byte is 0xFF or for a header block reply whose second
     * byte is 0x00; the payload is the message minus that many bytes.
     */
    public Parcelable decodeCommandReply(String deviceMAC, Bioplux bioplux, byte[] data) {
        int cmdSizeByte = 3;
        if (data[1] == (byte) 0xFF || (data[1] == 0x00 && bioplux != null && bioplux.equals(Bioplux.READ_HEADER_BLOCK))) {
            cmdSizeByte = 5;
        }
        // Clamped at zero so a message shorter than its header yields an empty payload rather than
        // a negative array size.
        int payloadSize = Math.max(data.length - cmdSizeByte, 0);
        // A failing header block returns a message string so the caller still gets a reply; other
        // commands return null.
        if (!testCommandReplyCRC(bioplux, data, cmdSizeByte)) {
            if (bioplux != null && bioplux.equals(Bioplux.READ_HEADER_BLOCK))
                return new CommandReplyString("SOMETHING WENT WRONG");
            return null;
        }

        byte[] payload = new byte[payloadSize];
        // The copy starts one before the header size for CRC8 replies, two before for header
        // blocks: a 7-byte reply with length byte 4 copies bytes 2 to 5, dropping the CRC8 at 6; a
        // 517-byte header block copies from 3 the 512 block bytes, dropping the 2 CRC bytes.
        if (bioplux != null && bioplux.equals(Bioplux.READ_HEADER_BLOCK))
            cmdSizeByte -= 2;
        else cmdSizeByte--;
        System.arraycopy(data, cmdSizeByte, payload, 0, payloadSize);

        return decodeCommandReply(payload, deviceMAC, bioplux, data, false);
    }

    /**
     * BLE replies are decoded without a CRC check; only the first byte is removed.
     */
    public Parcelable decodeCommandReplyBLE(String deviceMAC, Bioplux bioplux, byte[] data) {
        byte[] payload = new byte[data.length - 1];
        System.arraycopy(data, 1, payload, 0, data.length - 1);
        return decodeCommandReply(payload, deviceMAC, bioplux, data, true);
    }

    /**
     * data is the whole message, used only where a decoder needs header bytes, as DESCRIPTION
     * does.
     */
    private Parcelable decodeCommandReply(byte[] payload, String deviceMAC, Bioplux bioplux, byte[] data, boolean usingBLE) {
        if (bioplux != null)
            switch (bioplux) {
                case VERSION:
                    return getVersionFromCommandReply(payload);
                case DESCRIPTION:
                    // data[1] is signed, so only lengths 1 to 127 take this branch; other values
                    // fall through to the empty-payload check below.
                    if (data[1] > 0)
                        return getDescriptionFromCommandReply(data, usingBLE);
                    break;
                case BATTERY:
                    return getBatteryFromCommandReply(deviceMAC, payload);
                case GET_TIME:
                    return getTimeFromCommandReply(payload);
                case GET_UID:
                    return getUIDFromCommandReply(payload);
                case GET_SENSORS:
                    return getSensorsFromCommandReply(payload);
                case GET_SCHEDULES:
                    // A payload too short to hold the schedule count is reported as no schedules.
                    if (payload.length > 1)
                        return decodeGetSchedules(payload);
                    return new CommandReplyString("NO SCHEDULES");
                case GET_BIOBRUX_STATE:
                    return getBioBruxStateFromCommandReply(payload);
                case GET_SD_SIZE:
                    return getSDSizeFromCommandReply(payload);
                case READ_HEADER_BLOCK:
                    return getSessionInfoFromCommandReply(payload);
            }
        // A command without its own decoder, or a null command, counts as success only when the
        // payload is empty.
        if (payload.length == 0)
            return new CommandReplyString("OK");
        else {
            Logger.e(TAG, "unknown command reply...");
        }
        return null;
    }

    /**
     * Header layout: version, header block count, 6 version bytes, 6 address bytes, 2 unread
     * bytes, then base frequency, start time and three 4-byte counts up to index 35, then two
     * length-prefixed text fields and the sensor list. Any length that runs past the array returns
     * null.
     */
    private Session getSessionInfoFromCommandReply(byte[] data) {
        byte headerVersion = data[0];
        // Versions 0x7F and 0x00 mean no session at this address, so null is returned and the
        // block address is not advanced.
        if (headerVersion != 0x7F && headerVersion != 0x00) { // FOUND A SESSION!
            if (data.length < 37)
                return null;
            Session session = new Session();
            session.setFirstBlockAddress(currentBlockAddress);
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.setHeaderVersion(data[0]);
            sessionInfo.setnHeaderBlocks(data[1]);
            sessionInfo.setDevice((PLUXDevice) getVersionFromCommandReply(Arrays.copyOfRange(data, 2, 8)));
            sessionInfo.setMacAddress((DeviceUniqueIdentifier) getUIDFromCommandReply(Arrays.copyOfRange(data, 8, 14)));
            // Bytes 16 to 19 form a little-endian IEEE float.
            sessionInfo.setBaseFreq(ByteBuffer.wrap(new byte[]{data[16], data[17], data[18], data[19]}).order(ByteOrder.LITTLE_ENDIAN).getFloat());
            // Reversing bytes 20 to 23 into the low half of a big-endian long reads them as an
            // unsigned little-endian 32-bit value, never negative.
            sessionInfo.setStartTime(ByteBuffer.wrap(new byte[]{0x00, 0x00, 0x00, 0x00, data[23], data[22], data[21], data[20]}).getLong());
            sessionInfo.setnFrames(BitwiseOperations.mergeBytes(data[24], data[25], data[26], data[27]));
            sessionInfo.setScheduleID(BitwiseOperations.mergeBytes(data[28], data[29], data[30], data[31]));
            sessionInfo.setnDataBlocks(BitwiseOperations.mergeBytes(data[32], data[33], data[34], data[35]));
            session.setSessionInfo(sessionInfo);

            // Only the lengths of the two text fields are used, to step past them; both texts are
            // set empty.
            int sessionTxtFileSize = data[36] & 0xFF; // IF 0 -> THERE IS NO TXT FILE DESCRIPTION
            session.setSessionText("");
            // e.g., a 10-byte text puts the second length byte at 36 + 10 + 1 = 47.
            int textOffset = 36 + sessionTxtFileSize + 1;
            if (textOffset >= data.length)
                return null;
            int nodTxtFileSize = data[textOffset] & 0xFF; // IF 0 -> THERE IS NO TXT FILE DESCRIPTION
            session.setOptionalData("");
            int offset = textOffset + nodTxtFileSize + 1;
            if (offset >= data.length)
                return null;
            SensorsInfo sensorsInfo = new SensorsInfo();

            int nOfConnectedSensors = data[offset] & 0xFF;
            ArrayList<SensorConfiguration> sensorsConfiguration = new ArrayList<>();
            sensorsInfo.setnSensors(nOfConnectedSensors);
            offset++;
            for (int j = 0; j < sensorsInfo.getnSensors(); j++) {
                // Fewer than 7 remaining bytes for a sensor record ends decoding with null.
                if (offset + 7 > data.length)
                    return null;
                int chNr = data[offset] & 0x0F;
                int sensorTypeCode = data[offset + 1] & 0xFF;
                int physicsUnitCode = BitwiseOperations.mergeBytes(data[offset + 2], data[offset + 3]);
                int offsetBytesCount;
                int encodingCode;
                if (headerVersion == 0x01) { // HEADER VERSION 1 USES A SINGLE ENCODING BYTE
                    offsetBytesCount = 1;
                    encodingCode = data[offset + 4];
                } else {
                    offsetBytesCount = 2;
                    encodingCode = BitwiseOperations.mergeBytes(data[offset + 4], data[offset + 5]);
                }
                // Each record is channel, type, 2 unit bytes, 1 or 2 encoding bytes, a precision
                // size and that many calibration bytes: version 2 with precision 4 takes 5 + 2 + 4
                // = 11 bytes.
                byte precisionSize = data[offset + offsetBytesCount + 4];
                // A negative size (bytes 0x80 to 0xFF) or calibration data past the end returns
                // null.
                if (precisionSize < 0 || offset + offsetBytesCount + 5 + precisionSize > data.length)
                    return null;
                byte[] calibrationParams = Arrays.copyOfRange(data, offset + offsetBytesCount + 5, offset + offsetBytesCount + 5 + precisionSize);
                offset += 5 + offsetBytesCount + precisionSize;
                sensorsConfiguration.add(j, new SensorConfiguration(chNr, sensorTypeCode, physicsUnitCode, encodingCode, precisionSize, calibrationParams));
            }
            sensorsInfo.setSensorsConfiguration(sensorsConfiguration);
            session.setSensorsInfo(sensorsInfo);
            Logger.d(TAG, session.toString());
            // Moves the address past one header block and the session's data blocks: address 0
            // with 40 data blocks becomes 41.
            currentBlockAddress = currentBlockAddress + 1 + sessionInfo.getnDataBlocks();
            return session;
        }
        return null;
    }

    private Parcelable getBatteryFromCommandReply(String deviceID, byte[] data) {
        EventData eventData = new EventData(deviceID, "info.telvavo.api.BATTERY_EVENT");
        // The low byte plus the low nibble of the second byte give a 12-bit level: 0x34 and 0x02
        // give 0x234, 564.
        eventData.setBatteryLevel((short) ((data[1] & 0x0F) << 8 | (data[0] & 0xFF)));
        return eventData;
    }

    private Parcelable getTimeFromCommandReply(byte[] data) {
        // Formats in the default time zone of the machine running the code.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Masks drop the sign extension of each shifted byte, building a little-endian 32-bit
        // count of seconds since the epoch.
        int lowBytes = (data[0] & 0xFF) | (data[1] << 8 & 0xFFFF) | (data[2] << 16 & 0xFFFFFF);
        int seconds = lowBytes | (data[3] << 24 & 0xFFFFFFFF);
        // Widened to long before multiplying, since seconds such as 1,700,000,000 times 1000 would
        // overflow an int.
        long millis = (long) seconds * 1000;
        String time = timeFormatter.format(new Date(millis));
        return new CommandReplyString(time);
    }

    private Parcelable getSDSizeFromCommandReply(byte[] data) {
        // Same little-endian read as the time reply: 00 10 00 00 gives 4096, returned as decimal
        // text.
        int lowBytes = (data[0] & 0xFF) | (data[1] << 8 & 0xFFFF) | (data[2] << 16 & 0xFFFFFF);
        int size = lowBytes | (data[3] << 24 & 0xFFFFFFFF);
        return new CommandReplyString(Integer.toString(size));
    }

    private Parcelable getVersionFromCommandReply(byte[] data) {
        // Bytes 0 and 1 go to the constructor; firmware and hardware versions are each built from
        // a byte pair passed higher index first.
        PLUXDevice deviceInfo = new PLUXDevice(data[0], data[1]);
        deviceInfo.setFirmwareVersion(BitwiseOperations.mergeBytes(data[3], data[2]));
        deviceInfo.setHardwareVersion(BitwiseOperations.mergeBytes(data[5], data[4]));
        return deviceInfo;
    }

    private Parcelable getUIDFromCommandReply(byte[] data) {
        StringBuilder deviceAddress = new StringBuilder();
        int idx = 0;
        for (byte b : data) {
            // Each byte becomes two uppercase hex digits with colons between, e.g. 00 07 80
            // becomes 00:07:80; %X prints negative bytes unsigned, so 0x80 gives 80.
            deviceAddress.append(idx == 0 ? "" : ":").append(String.format("%02X", b));
            idx++;
        }
        return new DeviceUniqueIdentifier(deviceAddress.toString());
    }

    private Parcelable getDescriptionFromCommandReply(byte[] msg, boolean usingBLE) {
        // Length comes from msg[1] read unsigned; the copy is capped at the bytes present, leaving
        // any shortfall as zero bytes. Over BLE everything after the 2 header bytes is text;
        // otherwise the last byte, the CRC8, is left out.
        byte[] data = new byte[msg[1] & 0xFF];
        if (usingBLE)
            System.arraycopy(msg, 2, data, 0, Math.min(data.length, Math.max(msg.length - 2, 0)));
        else
            System.arraycopy(msg, 2, data, 0, Math.min(data.length, Math.max(msg.length - 3, 0)));
        return new CommandReplyString(new String(data, StandardCharsets.UTF_8));
    }

    // SENSOR BYTES ARE INTERLEAVED: BYTE j OF SENSOR i IS AT INDEX i + 10 * j
    private Parcelable getSensorsFromCommandReply(byte[] data) {
        // The payload must hold 10 sensors of 48 bytes, 480 in all; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        DeviceSensorsProperties deviceSensorsProperties = new DeviceSensorsProperties();
        byte[] sensor = new byte[48];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 48; j++) {
                sensor[j] = data[i + 10 * j];
            }
            // Byte 9 selects the sensor class; a zero byte 0 marks an empty port, which is
            // skipped, and ports are numbered from 1.
            SensorClass sensorClass = SensorClass.getSensorClass(sensor[9]);
            if (sensor[0] != (byte) 0x00) {
                deviceSensorsProperties.addSensorProperties(new SensorFactory().getSensor(sensorClass, sensor, i + 1));
            }
        }
        return deviceSensorsProperties;
    }

    private Parcelable getBioBruxStateFromCommandReply(byte[] data) {
        // Each flag is true only for exactly 0x01; any other value reads as false.
        boolean isBatteryLowBool = data[0] == 0x01, isThereErrorToReport = data[1] == 0x01, triggerFlag = data[2] == 0x01;
        boolean newClientFlag = data[3] == 0x01, usbDataTransferFlag = data[4] == 0x01; // USB data transfer
        return new BioBruxState(isBatteryLowBool, isThereErrorToReport, triggerFlag, newClientFlag, usbDataTransferFlag);
    }

    /**
     * Layout: running schedule, schedule count, then per schedule 19 fixed bytes (start, duration,
     * 2-byte repeats, period, float base frequency, source count) and 8 bytes per source; one
     * schedule with 2 sources makes 2 + 19 + 16 = 37 bytes.
     */
    private Schedules decodeGetSchedules(byte[] data) {
        Schedules schedules = new Schedules();
        int nOfSchedules = data[1] & 0xFF;
        int offset = 0;
        schedules.setRunningSchedule(data[offset] & 0xFF);
        offset += 2; // the records follow the running schedule and the count
        List<AcquisitionScheduled> acquisitionScheduledList = new ArrayList<>();
        for (int i = 0; i < nOfSchedules; i++) {
            AcquisitionScheduled acquisitionScheduled = new AcquisitionScheduled();
            acquisitionScheduled.setStartTime(BitwiseOperations.mergeBytes(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]));
            offset += 4;
            acquisitionScheduled.setDuration(BitwiseOperations.mergeBytes(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]));
            offset += 4;
            // The repeat count is a little-endian 16-bit value read unsigned.
            acquisitionScheduled.setnRepeats(data[offset] & 0xFF | data[offset + 1] << 8 & 0xFFFF);
            offset += 2;
            acquisitionScheduled.setRepeatPeriod(BitwiseOperations.mergeBytes(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]));
            offset += 4;
            // The merged 32 bits are reinterpreted as a float, not converted numerically.
            acquisitionScheduled.setBaseFreq(Float.intBitsToFloat(BitwiseOperations.mergeBytes(data[offset], data[offset + 1], data[offset + 2], data[offset + 3])));
            offset += 4;
            acquisitionScheduled.setnSensors(data[offset] & 0xFF);
            offset++;
            List<Source> sourceList = new ArrayList<>();
            for (int j = 0; j < acquisitionScheduled.getnSensors(); j++) {
                int nrCH = data[offset] & 0x0F;
                // Bit 7 of the source byte selects 16-bit resolution, else 8; the low nibble is
                // the channel.
                int resBits = (data[offset] & 0x80) >> 7 == 1 ? 16 : 8;
                int freqDiv = BitwiseOperations.mergeBytes(data[offset + 1], data[offset + 2]);
                // Bytes 4 to 7 of each source record are not read.
                byte mask = data[offset + 3];
                offset += 8; // EACH SOURCE TAKES 8 BYTES
                sourceList.add(j, new Source(nrCH, resBits, mask, freqDiv));
            }
            acquisitionScheduled.setSources(sourceList);
            acquisitionScheduledList.add(acquisitionScheduled);
        }
        schedules.setAcquisitionScheduledList(acquisitionScheduledList);
        return schedules;
    }

    /**
     * Over BLE the fields start at index 1, otherwise at 2: channel byte, 4-byte timestamp, status
     * byte.
     */
    public DigitalInputChange decodeDigitalInputChange(byte[] data, boolean usingBLE) {
        int idx = usingBLE ? 1 : 2;
        int dINchannel = data[idx] & 0xFF;
        idx++;
        long timestamp = BitwiseOperations.mergeBytes(data[idx], data[idx + 1], data[idx + 2], data[idx + 3]);
        idx += 4;
        int dINstatus = data[idx] & 0xFF;
        return new DigitalInputChange(dINchannel, timestamp, dINstatus);
    }

    public BioBruxStateEvent decodeBioBruxState(byte[] data, boolean usingBLE) {
        // Reads the state byte from the same position as the digital input channel above.
        return BioBruxStateEvent.getState(data[usingBLE ? 1 : 2]);
    }

    /**
     * Only drops the leftover partial frame; SD-card counters and incompleteBlock are untouched.
     */
    public void reset() {
        this.incompleteByteArray = null;
    }

    /**
     * The leftover is cleared once joined, so it is never prepended twice.
     */
    private byte[] getDataArray(byte[] obtainedData) {
        if (this.incompleteByteArray != null) {
            byte[] newData = new byte[this.incompleteByteArray.length + obtainedData.length];
            System.arraycopy(this.incompleteByteArray, 0, newData, 0, this.incompleteByteArray.length);
            System.arraycopy(obtainedData, 0, newData, this.incompleteByteArray.length, obtainedData.length);
            obtainedData = newData;
            this.incompleteByteArray = null;
        }
        return obtainedData;
    }

    /**
     * A data frame keeps its payload length in its third byte, other kinds in the second; if that
     * byte lies beyond the array the length defaults to 0, giving the shortest frame for that
     * kind. Non-SD frames add one CRC8 byte: a data frame with length byte 0x10 spans 3 + 16 + 1 =
     * 20 bytes.
     */
    private int getDataLengthFromPayload(CommandType command, int byteIdx, byte[] fullPayload, boolean sdCardTransfer) {
        int payloadLength = 0, length;
        if (command.equals(CommandType.DATA_FRAMES)) {
            // DETECT DATA FRAME
            if (byteIdx + 2 < fullPayload.length) // third byte holds the payload length
                payloadLength = fullPayload[byteIdx + 2] & 0xFF;
            length = 3 + payloadLength;
        } else {
            // DETECT COMMAND_REPLY
            if (byteIdx + 1 < fullPayload.length) // second byte holds the payload length
                payloadLength = fullPayload[byteIdx + 1] & 0xFF;
            length = 2/*(CMD+STATUS)*/ + payloadLength;
        }
        if (!sdCardTransfer)
            length += CRC_BYTES - 1;
        return length;
    }

    private boolean testCommandReplyCRC(Bioplux bioplux, byte[] data, int offset) {
        // For a header block the check starts 2 bytes before the header size, at index 3, covering
        // the 512 block bytes and their 2-byte CRC; other replies use a trailing CRC8 over the
        // whole message.
        return bioplux != null && bioplux.equals(Bioplux.READ_HEADER_BLOCK) ? testSDCardBlockCRC(Arrays.copyOfRange(data, offset - 2, data.length)) : testCRC8(data);
    }

    private boolean testCRC8(byte[] data) {
        // The last byte must equal the CRC8 of all bytes before it.
        byte lastByteReceived = data[data.length - 1];
        byte[] dataToFindCRC = Arrays.copyOfRange(data, 0, data.length - 1);
        return lastByteReceived == BiopluxCRC.getCrc8(dataToFindCRC);
    }

    /**
     * Prepares an SD-card replay: sets the frame count that ends parsing and clears the block
     * count, leftover length, leftover frame and reply flag; parsedFrames, the byte total and
     * incompleteBlock are not reset here.
     */
    public void setSDCardSessionInfo(int nFramesToReplay) {
        this.nFramesToReplay = nFramesToReplay;
        nReceivedBlocks = 0;
        nOfUnparsedBytes = 0;
        incompleteByteArray = null;
        receivedOkCommand = false;
    }

    public void resetBlockCounter() {
        // Makes the next decoded session header take address 0.
        this.currentBlockAddress = 0;
    }

    /**
     * Returns nBlocks + 1 slots, one for the reply chunk and one per block; slots for incomplete
     * tails stay null. e.g., with 2 blocks, a first read of 520 bytes yields the 3-byte reply and
     * one 514-byte block, and the last 3 bytes wait in incompleteBlock.
     */
    private byte[][] splitSDCardDataIntoBlocks(byte[] data, int obtained_bytes, int nBlocks) {
        byte[][] frame = new byte[nBlocks + 1][];
        int frameIdx = 0;
        byte[] obtainedData = new byte[obtained_bytes];
        System.arraycopy(data, 0, obtainedData, 0, obtained_bytes);
        if (this.incompleteBlock != null) {
            byte[] newData = new byte[this.incompleteBlock.length + obtainedData.length];
            System.arraycopy(this.incompleteBlock, 0, newData, 0, this.incompleteBlock.length);
            System.arraycopy(obtainedData, 0, newData, this.incompleteBlock.length, obtainedData.length);
            obtainedData = newData;
            this.incompleteBlock = null;
        }
        int i = 0;
        while (i < obtainedData.length) {
            // Only the first chunk of a transfer is the 3-byte reply; every later chunk is a full
            // block with its CRC.
            int dataLength = nReceivedBlocks == 0 ? 3 : SDCARD_BLOCK_SIZE + CRC_BYTES;
            int indexOffset = i + dataLength;
            if (indexOffset > obtainedData.length) {
                incompleteBlock = Arrays.copyOfRange(obtainedData, i, obtainedData.length);
            } else {
                frame[frameIdx] = Arrays.copyOfRange(obtainedData, i, indexOffset);
                nReceivedBlocks++;
                incompleteBlock = null;
            }
            frameIdx++;
            i += dataLength;
        }
        return frame;
    }

    private boolean testSDCardBlockCRC(byte[] frame) {
        // 2 BYTES FOR THE CRC
        short crc = (short) (((frame[frame.length - 1] & 0xFF) | (frame[frame.length - 2] & 0xFF) << 8));
        int crcBytesLen = 1/*CMD*/ + frame.length - CRC_BYTES;
        byte[] dataToFindCRC = Arrays.copyOfRange(frame, 0, crcBytesLen - 1);
        return BiopluxCRC.getCRC16SDCard(dataToFindCRC) == crc;
    }

    /**
     * Ids match the first-byte codes; fromFirstByte returns the type with an equal id, or null for
     * any other value such as 0x80.
     */
    public enum CommandType {
        COMMAND_REPLY(0x00), COMMAND_ERROR(0x01), EVENTS(0x02), DATA_FRAMES(0x03);

        private int id;

        CommandType(int value) {
            id = value;
        }

        public static CommandType fromFirstByte(int value) {
            CommandType cmdType = null;
            for (CommandType type : values()) {
                if (type.id == value)
                    cmdType = type;
            }
            return cmdType;
        }
    }

    /**
     * fromFirstByte returns the type whose code equals the byte, or null for any byte outside 0x01
     * to 0x06.
     */
    public enum DisconnectEventType {
        DISCONNECT_TIMEOUT((byte) 0x01), DISCONNECT_BUTTON((byte) 0x02), DISCONNECT_CMD((byte) 0x03), DISCONNECT_DISCHARGED_BAT((byte) 0x04), DISCONNECT_USB((byte) 0x05), DISCONNECT_CHARGER_PLUGGED((byte) 0x06);

        private byte firstByte;

        DisconnectEventType(byte value) {
            firstByte = value;
        }

        public static DisconnectEventType fromFirstByte(byte value) {
            DisconnectEventType disconnectEventType = null;
            for (DisconnectEventType type : values()) {
                if (type.firstByte == value)
                    disconnectEventType = type;
            }
            return disconnectEventType;
        }
    }
}
