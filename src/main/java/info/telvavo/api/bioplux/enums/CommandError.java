package info.telvavo.api.bioplux.enums;

public enum CommandError {
	CRC_INVALID((byte) 0x00),
	EBADCOMMAND((byte) 0x01), //Bad command
	ENOSENSOR((byte) 0x02), //No sensor
	EREAD((byte) 0x03), //Read error
	ENUM_MAX_SCHEDULES((byte) 0x04), //Max number of schedules already reached
	EBAD_START((byte) 0x05), //Bad start time for scheduling
	EBAD_DURATION((byte) 0x06), //Bad duration for scheduling
	EBAD_NREPEATS((byte) 0x07), //Bad number of repeats value
	EBAD_REPEAT((byte) 0x08), //Bad repetition period for scheduling
	EBAD_CMD_OVERLAP((byte) 0x09), //Command overlaps another command's execution
	EBAD_BASEFREQ((byte) 0x0A), //Bad basefreq for start streaming
	EBAD_NSENSORS((byte) 0x0B), //Bad number of sensors for start streaming
	EBAD_DIVISOR((byte) 0x0C), //Bad sensor divisor for start streaming
	EBAD_CHMASK((byte) 0x0D), //Bad sensor channel mask for start streaming
	ESESSION_RUNNING((byte) 0x0E), //Session already running
	EBAD_PORT((byte) 0x0F), //Bad sensor port
	EBAD_PARAMINDEX((byte) 0x10), //Bad sensor parameters index
	EBAD_PARAMVAL((byte) 0x11), //Bad sensor parameters values
	EBAD_NBLOCKS((byte) 0x12), //Bad number of blocks
	EBAD_CLASS((byte) 0x13), //Bad class
	EBAD_SERIALNUM((byte) 0x14), //Bad serial number
	EBAD_STARTADDR((byte) 0x15), //Bad start address
	EBAD_ENDADDR((byte) 0x16), //Bad end address
	EBAD_TEXTSIZE((byte) 0x17), //Bad text size
	ESESSION_NOT_RUNNING((byte) 0x18), //Session not running
	EBAD_TIME((byte) 0x19), //Bad time
	EINT_MEMORY((byte) 0x80), //Internal memory
	OTHER_ERROR((byte) 0xFF);

	private byte answerByte;

	private CommandError(byte answerByte) {
		this.answerByte = answerByte;
	}

	public static CommandError getByCommandAnswer(byte commandReply) {
		for (CommandError error : values()) {
			if (Byte.compare(error.answerByte, commandReply) == 0) {
				return error;
			}
		}
		return OTHER_ERROR;
	}
}
