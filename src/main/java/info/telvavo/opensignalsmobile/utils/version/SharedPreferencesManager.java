package info.telvavo.opensignalsmobile.utils.version;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @brief Utility class which stores in SharedPreferences data to be used by the app version check library.
 */
public class SharedPreferencesManager {

    private final String PREFS_DEFAULT_NAME = "PLUXUtilsPreferences";
    private static final String VERSION_CHECKED_LAST_TIMESTAMP = "VERSION_CHECKED_LAST_TIMESTAMP";

    private final SharedPreferences sharedPreferences;

    /**
     * Constructor. Creates a shared preference file by using default as the name.
     *
     * @param context context should be used to create the shared preference.
     */
    public SharedPreferencesManager(Context context) {
        // Every instance opens the same private file, so the timestamp persists across AppUpdater
        // instances and app restarts.
        sharedPreferences = context.getSharedPreferences(PREFS_DEFAULT_NAME, Context.MODE_PRIVATE);
    }

    private void saveLongToPreferences(String key, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        // apply() writes to disk asynchronously, but the new value can be read back at once.
        editor.apply();
    }

    private long getLongPreference(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void setVersionCheckedLastTimestamp(long timestamp) {
        saveLongToPreferences(VERSION_CHECKED_LAST_TIMESTAMP, timestamp);
    }

    public long getVersionCheckedLastTimestamp() {
        // -1 means no check has succeeded yet; callers test for it.
        return getLongPreference(VERSION_CHECKED_LAST_TIMESTAMP, -1);
    }
}
