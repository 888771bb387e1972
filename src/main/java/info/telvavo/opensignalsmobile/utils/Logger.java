/*
 * Passes debug, error, info, verbose and warning messages on to Android's Log, with MAIN_TAG put
 * in front of each caller's tag, and drops every call while LOG_ENABLED is false. Both fields are
 * static and not final, so a change to either one applies to every caller at once.
 */
package info.telvavo.opensignalsmobile.utils;

import android.util.Log;

/**
 * This class can be used as a Wrapper of the native Android {@link Log} class and help to disable some log messages.
 *
 *
 */
public class Logger {


    /**
     * Joined to the caller's tag with no separator, so tag "Scan" is logged as "[Logger]Scan".
     */
    protected static String MAIN_TAG="[Logger]";

    /**
     * Not set in this class, so it starts false and nothing is logged until a subclass or
     * same-package code sets it to true.
     */
    protected static boolean LOG_ENABLED;


    public static void d(String tag,String msg) {
        if (LOG_ENABLED)
            Log.d(MAIN_TAG+tag,msg);
    }


    public static void d(String tag,String msg, Throwable tr) {
        if (LOG_ENABLED)
            Log.d(MAIN_TAG+tag,msg, tr);
    }


    public static void e(String tag,String msg) {
        if (LOG_ENABLED)
            Log.e(MAIN_TAG+tag,msg);
    }


    public static void e(String tag,String msg, Throwable tr) {
        if (LOG_ENABLED)
            Log.e(MAIN_TAG+tag,msg, tr);
    }


    public static void i(String tag,String msg) {
        if (LOG_ENABLED)
            Log.i(MAIN_TAG+tag,msg);
    }


    public static void i(String tag,String msg, Throwable tr) {
        if (LOG_ENABLED)
            Log.i(MAIN_TAG+tag,msg, tr);
    }


    public static void v(String tag,String msg) {
        if (LOG_ENABLED)
            Log.v(MAIN_TAG+tag,msg);
    }


    public static void v(String tag,String msg, Throwable tr) {
        if (LOG_ENABLED)
            Log.v(MAIN_TAG+tag,msg, tr);
    }


    /**
     * Logs only the throwable, with no message text.
     */
    public static void w(String tag,Throwable tr) {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG+tag,tr);
    }


    public static void w(String tag,String msg, Throwable tr) {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG+tag,msg, tr);
    }


    public static void w(String tag,String msg) {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG+tag,msg);
    }

}
