package info.telvavo.opensignalsmobile.utils;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The first locale of the user's preferred list.
     */
    public static Locale getCurrentLocale(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }
}
