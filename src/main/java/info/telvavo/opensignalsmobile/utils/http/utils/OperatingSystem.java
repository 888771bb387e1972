/*
 * Lists the two operating systems this enum can take.
 */
package info.telvavo.opensignalsmobile.utils.http.utils;

public enum OperatingSystem {
    ANDROID,
    WINDOWS
}
