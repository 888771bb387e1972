/*
 * Defines the validation errors reported through the ErrorType interface, each with a numeric code
 * from 1000 to 1003 and a user-facing message, and indexes them by code for reverse lookup.
 */
package info.telvavo.api.bioplux.enums;

import info.telvavo.api.interfaces.ErrorType;

import java.util.HashMap;
import java.util.Map;

public enum BiopluxErrorTypes implements ErrorType {

    //@formatter:off
	ERROR_INVALID_BASE_RATE(1000,"The Base Rate chose cannot be set in Bioplux. Choose between 1 and 1000"),
	ERROR_INVALID_FREQUENCY_DIVISOR(1001,"The Frequency Divisor chose cannot be set in Bioplux. Choose 1 and the chosen Base Rate"),
	ERROR_INVALID_CHANNEL_MASK(1002,"The Channel Mask chose cannot be set in Bioplux. Choose 1000,100,10 or 1"),
	ERROR_INVALID_PORT(1003, "The Source port must be a value higher than 0.");


	/**
	 * The static block below fills this once when the class loads; the declaration must stay above
	 * that block so the map exists before it is filled.
	 */
	private static Map<Integer, BiopluxErrorTypes> map = new HashMap<>();

	static {
		for (BiopluxErrorTypes errorType : BiopluxErrorTypes.values()) {
			map.put(errorType.getValue(), errorType);
		}
	}
    private final int value;
    private final String description;

    BiopluxErrorTypes(int value, String description) {
        this.value = value;
        this.description = description;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns null for any code outside 1000-1003, so callers must handle a missing entry.
     */
    public static BiopluxErrorTypes fromValue(int value) {
        return map.get(value);
    }
    //@formatter:on
}
