/*
 * Maps the state byte reported by a BioBrux device to a named state, with UNKNOWN_STATE as the
 * catch-all.
 */
package info.telvavo.api.bioplux.enums;

/**
 * This enum represents the BioBrux states events.
 * 
 */

public enum BioBruxStateEvent {
	//@formatter:off
	
	POWER_DOWN(((byte) 0x00)),
	SENSOR_UNPLUGGED(((byte) 0x01)),
	SENSOR_PLUGGED(((byte) 0x02)),
	LEADS_ON(((byte) 0x03)),
	BIOCAL(((byte) 0x04)),
	READY(((byte) 0x05)),
	ACQUIRING(((byte) 0x06)),
	STOP(((byte) 0x07)),
	BIOCAL_ENDED(((byte) 0x08)),
	UNKNOWN_STATE(((byte) 0xFF));
	//@formatter:on

	private final byte state;

	BioBruxStateEvent(final byte state) {
		this.state = state;
	}

	/**
	 * Linear search over all constants; any byte with no match, such as 0x09, falls back to
	 * UNKNOWN_STATE, which 0xFF also matches directly.
	 */
	public static BioBruxStateEvent getState(final byte state) {
		for (BioBruxStateEvent es : values()) {
			if (es.state == state) {
				return es;
			}
		}
		return UNKNOWN_STATE;
	}
}
