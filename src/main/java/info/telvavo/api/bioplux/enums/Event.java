/*
 * Identifies an incoming device event from its first byte. The constants are listed out of numeric
 * order, which the lookup does not depend on.
 */
package info.telvavo.api.bioplux.enums;

public enum Event {

	SENSOR_ID_CHANGE(((byte) 0x02)),
	DIGITAL_INPUT_CHANGE(((byte) 0x03)),
	SCHEDULE_CHANGE(((byte) 0x04)),
	CLOCK_SYNCHRONIZATION(((byte) 0x05)),
	I_2_C_EVENT(((byte) 0x06)),
	GESTURE_FEATURES_EVENT(((byte) 0x07)),
	DISCONNECT(((byte) 0x08)),
	ON_BODY_EVENT(((byte) 0x09)),
	BATTERY_LEVEL_EVENT(((byte) 0x0A)),
	TEST(((byte) 0x70)),
	SESSION_REPLAY_ENDED(((byte) 0x80)),
	BIOBRUX_STATE_CHANGED(((byte) 0x0D)),
	BIOBRUX_CALIBRATION(((byte) 0x0E)),
	UNKNOWN(((byte) 0xFF));

	private byte firstByte;

	Event(byte firstByte) {
		this.firstByte = firstByte;
	}

	/**
	 * Linear search over all constants; bytes with no match, such as 0x00, 0x01 or 0x0B, yield
	 * UNKNOWN.
	 */
	public static Event fromFirstByte(byte parseByte) {
		for (Event event : values()) {
			if (event.firstByte == parseByte) {
				return event;
			}
		}
		return UNKNOWN;
	}

}
