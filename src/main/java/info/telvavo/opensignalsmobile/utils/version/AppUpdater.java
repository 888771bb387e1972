/*
 * Checks whether a newer build of the app exists by reading a version code and a force-update flag
 * from Firebase Remote Config, then reports the answer through an OnAppUpdaterFinished callback.
 * checkAppVersion starts an asynchronous fetch. On success it activates the fetched values,
 * compares them with the installed versionCode, stores the check time through
 * SharedPreferencesManager and calls onVersionChecked. On any failure, versionCheckFailed reads
 * that stored time and reports how many whole days have passed since the last successful check.
 * openGooglePlay opens the app's store page.
 */
package info.telvavo.opensignalsmobile.utils.version;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * @brief Utility class which checks with Firebase if the app needs an update.
 */
public class AppUpdater {

    private final String TAG = this.getClass().getSimpleName();
    private final OnAppUpdaterFinished callback;

    public AppUpdater(OnAppUpdaterFinished callback) {
        this.callback = callback;
    }

    public void checkAppVersion(final Activity activity, int resourceId) {
        final SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(activity);
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        firebaseRemoteConfig.setConfigSettings(settings);
        // resourceId names an XML resource of default values, which are used for keys that have
        // not been fetched.
        firebaseRemoteConfig.setDefaults(resourceId);

        // A cache expiration of zero asks for fresh values on every call instead of reusing cached
        // ones.
        firebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation must come first so that getLong and getBoolean below read the
                    // values just fetched.
                    firebaseRemoteConfig.activateFetched();

                    try {
                        PackageManager pm = activity.getPackageManager();
                        PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                        int appVersionCode = packageInfo.versionCode;
                        // Keys are built from the package name, so "a.b.c" gives
                        // "a_b_c_current_version_code" and "a_b_c_force_update".
                        String versionCodeKey = activity.getPackageName().replace(".", "_").concat("_current_version_code");
                        String forceUpdateKey = activity.getPackageName().replace(".", "_").concat("_force_update");

                        long latestAppVersion = FirebaseRemoteConfig.getInstance().getLong(versionCodeKey);
                        boolean forceUpdate = FirebaseRemoteConfig.getInstance().getBoolean(forceUpdateKey);

                        // The time is stored only after a successful fetch, which lets
                        // versionCheckFailed measure how stale the last good check is.
                        sharedPreferencesManager.setVersionCheckedLastTimestamp(Calendar.getInstance().getTimeInMillis());

                        if (callback != null) {
                            // An update counts as available only when the installed code is
                            // strictly lower: 41 against 42 gives true, and 42 against 42 gives
                            // false.
                            callback.onVersionChecked(appVersionCode < latestAppVersion, forceUpdate);
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        versionCheckFailed(sharedPreferencesManager);
                    }
                } else {
                    versionCheckFailed(sharedPreferencesManager);
                }
            }
        });
    }

    /**
     * A stored value of -1 means no successful check was ever recorded, and it is reported as 0
     * days. toDays truncates, so a gap of 36 hours gives 1.
     */
    private void versionCheckFailed(SharedPreferencesManager sharedPreferencesManager) {
        long timestamp = sharedPreferencesManager.getVersionCheckedLastTimestamp();
        int daysDifference = 0;
        if (timestamp != -1) {
            long diff = Calendar.getInstance().getTimeInMillis() - timestamp;
            daysDifference = (int) (TimeUnit.MILLISECONDS.toDays(diff));
        }

        if (callback != null) {
            callback.onVersionCheckFailed(daysDifference);
        }
    }

    public static void openGooglePlay(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivity(intent);
    }

}
