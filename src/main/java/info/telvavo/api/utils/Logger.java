/*
 * Wraps android.util.Log, dropping every call unless LOG_ENABLED is true and prefixing each tag
 * with MAIN_TAG. Each method forwards to the Log method of the same name and level.
 */
package info.telvavo.api.utils;

import android.util.Log;

public class Logger
{
    /**
     * Defaults to false, so nothing is logged until code in this package or a subclass sets it.
     */
    protected static boolean LOG_ENABLED;

    /**
     * Prepended to every tag, so the tag "BTH" is logged as "[Logger]BTH". It is protected, so a
     * subclass or a class in this package can change it.
     */
    protected static String MAIN_TAG = "[Logger]";

    public static void d(String tag, String msg)
    {
        if (LOG_ENABLED)
            Log.d(MAIN_TAG + tag, msg);
    }


    public static void d(String tag, String msg, Throwable t)
    {
        if (LOG_ENABLED)
            Log.d(MAIN_TAG + tag, msg, t);
    }

    public static void e(String tag, String msg)
    {
        if (LOG_ENABLED)
            Log.e(MAIN_TAG + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t)
    {
        if (LOG_ENABLED)
            Log.e(MAIN_TAG + tag, msg, t);
    }

    public static void i(String tag, String msg)
    {
        if (LOG_ENABLED)
            Log.i(MAIN_TAG + tag, msg);
    }

    public static void i(String tag, String msg, Throwable t)
    {
        if (LOG_ENABLED)
            Log.i(MAIN_TAG + tag, msg, t);
    }

    public static void v(String tag, String msg)
    {
        if (LOG_ENABLED)
            Log.v(MAIN_TAG + tag, msg);
    }

    public static void v(String tag, String msg, Throwable t)
    {
        if (LOG_ENABLED)
            Log.v(MAIN_TAG + tag, msg, t);
    }

    public static void w(String tag, Throwable t)
    {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG + tag, t);
    }

    public static void w(String tag, String msg, Throwable t)
    {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG + tag, msg, t);
    }

    public static void w(String tag, String msg)
    {
        if (LOG_ENABLED)
            Log.w(MAIN_TAG + tag, msg);
    }
}
