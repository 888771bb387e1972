/*
 * Names the four help topics: general, biosignalsplux, BITALINO and internal sensors.
 */
package info.telvavo.opensignalsmobile.enums;

/**
 * Available help topics.
 */
public enum HelpOptions {
    GENERAL,
    BIOSIGNALSPLUX,
    BITALINO,
    INTERNAL_SENSORS
}
