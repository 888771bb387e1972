/*
 * Translates a textual disconnect code from a device into a named cause, defaulting to
 * DISCONNECT_UNKNOWN_CAUSE.
 */
package info.telvavo.api.bioplux.enums;

public enum BiopluxDisconnectEvents {
	DISCONNECT_TIMEOUT(1),
	DISCONNECT_BUTTON(2),
	DISCONNECT_CMD(3),
	DISCONNECT_DISCHARGED_BAT(4),
	DISCONNECT_USB(5),
	DISCONNECT_CHARGER_PLUGGED(6),
	DISCONNECT_UNKNOWN_CAUSE(Integer.MAX_VALUE); //Int Max Value

	private final int value;

	BiopluxDisconnectEvents(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}

	/**
	 * Spaces are removed before parsing, so " 2 " yields DISCONNECT_BUTTON. Any unmatched number
	 * falls back to the unknown cause, and text that is not an integer makes parseInt throw
	 * NumberFormatException.
	 */
	public static BiopluxDisconnectEvents fromValue(String value) {

		Integer val = Integer.parseInt(value.replaceAll(" ",""));

		for (BiopluxDisconnectEvents type : BiopluxDisconnectEvents.values()) {
			if (val == type.getValue()) return type;
		}
		return DISCONNECT_UNKNOWN_CAUSE;
	}
}
