package info.telvavo.opensignalsmobile.utils.http.utils.entities;

import info.telvavo.opensignalsmobile.utils.http.utils.Collector;
import info.telvavo.opensignalsmobile.utils.http.utils.OperatingSystem;

/**
 * Where an acquisition ran, for the usage statistics: operating system and its version, locale
 * and kind of device.
 */
public class StartObject {

    private final OperatingSystem os;
    private final String osVersion;
    private final String locale;
    private final Collector collector;

    public StartObject(OperatingSystem os, String osVersion, String locale, Collector collector) {
        this.os = os;
        this.osVersion = osVersion;
        this.locale = locale;
        this.collector = collector;
    }
}
