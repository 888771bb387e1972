/*
 * Stand-in test support, not part of the app: Play services' LocationServices hands out a fused
 * location client that cannot reach a Play-services app here; this one hands out the phone's one
 * StandInFusedLocationProvider instead.
 */
package info.telvavo.standins;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(LocationServices.class)
public class ShadowStandInLocationServices {

    private static StandInFusedLocationProvider provider;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return provider();
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return provider();
    }

    private static synchronized StandInFusedLocationProvider provider() {
        if (provider == null) {
            provider = new StandInFusedLocationProvider();
        }
        return provider;
    }

    @Resetter
    public static synchronized void reset() {
        provider = null;
    }
}
