/*
 * Converts dp to whole pixels using the system display density, rounding.
 */
package info.telvavo.opensignalsmobile.utils;

import android.content.res.Resources;

public class DesignTools {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
