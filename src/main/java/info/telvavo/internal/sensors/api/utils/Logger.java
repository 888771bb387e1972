/*
 * Wraps android.util.Log in static methods that drop every message unless LOG_ENABLED is true, and
 * that prefix each tag with MAIN_TAG.
 */
package info.telvavo.internal.sensors.api.utils;

import android.util.Log;

public class Logger {

    /**
     * Joined with no separator, so the tag "GPSLocationService" is logged as
     * "[Logger]GPSLocationService".
     */
    protected static String MAIN_TAG = "[Logger]";
    /**
     * Off by default, so nothing is written until code that can reach this protected static field
     * sets it to true. Every call reads it, so a change takes effect at once.
     */
    protected static boolean LOG_ENABLED = false;

    public static void d(String tag, String comment) {
        if (LOG_ENABLED)
            Log.d(MAIN_TAG + tag, comment);
    }

    public static void d(String tag, String comment, Throwable t) {
        if (LOG_ENABLED)
            Log.d(MAIN_TAG + tag, comment, t);
    }

    public static void e(String tag, String comment) {
        if (LOG_ENABLED)
            Log.e(MAIN_TAG + tag, comment);

    }

    public static void e(String tag, String comment, Throwable t) {
        if (LOG_ENABLED)
            Log.e(MAIN_TAG + tag, comment, t);

    }

    public static void i(String tag, String comment) {
        if (LOG_ENABLED)
            Log.i(MAIN_TAG + tag, comment);

    }

    public static void i(String tag, String comment, Throwable t) {
        if (LOG_ENABLED)
            Log.i(MAIN_TAG + tag, comment, t);
    }


    public static void v(String tag, String comment) {
        if (LOG_ENABLED)
            Log.v(MAIN_TAG + tag, comment);
    }

    public static void v(String tag, String comment, Throwable t) {
        if (LOG_ENABLED)
            Log.v(MAIN_TAG + tag, comment, t);
    }

    /**
     * Logs the throwable alone, with no message.
     */
    public static void w(String tag, Throwable t) {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG + tag, t);
    }

    public static void w(String tag, String comment, Throwable t) {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG + tag, comment, t);
    }

    public static void w(String tag, String comment) {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG + tag, comment);
    }
}
