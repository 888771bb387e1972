// Stand-in for Firebase Remote Config: a small working replacement written for this project, not the
// real library; only the members this app calls.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Remote Config with a local file standing in for the server: fetch() reads
 * remote_config.properties (key=value lines) from the application's files directory. Fetched values
 * take effect after activateFetched(); a key without an active value falls back to the defaults,
 * then to 0/false.
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final String FILE_NAME = "remote_config.properties";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, String> defaults = new HashMap<>();
    private Properties fetchedValues; // null when nothing waits for activation
    private Properties activeValues = new Properties();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * @throws IllegalStateException when FirebaseApp.initializeApp was not called.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context appContext = FirebaseApp.getInstance().getApplicationContext();
        // one instance per application, like the app's FirebaseApp
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseRemoteConfig(appContext);
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // no setting changes how the local file is read
    }

    /**
     * Replaces the defaults with those of an XML resource of the form
     * {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
     */
    public void setDefaults(int xmlResourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResourceId)) {
            String tag = null;
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key, value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "could not read the defaults resource", e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
    }

    /**
     * Reads remote_config.properties from the files directory. The returned task completes on the
     * main thread: successfully when the file was read, with the exception otherwise (for example
     * when there is no file).
     *
     * @param cacheExpirationSeconds ignored: the file is read on every fetch.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Properties values = new Properties();
                try (InputStream in = new FileInputStream(new File(context.getFilesDir(), FILE_NAME))) {
                    values.load(in);
                } catch (IOException e) {
                    source.setException(e);
                    return;
                }
                synchronized (FirebaseRemoteConfig.this) {
                    fetchedValues = values;
                }
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    /**
     * @return true when fetched values were waiting and are now active.
     */
    public synchronized boolean activateFetched() {
        if (fetchedValues == null) {
            return false;
        }
        activeValues = fetchedValues;
        fetchedValues = null;
        return true;
    }

    /**
     * @return the value as a long, or 0 when there is no value or it is not a whole number.
     */
    public long getLong(String key) {
        String value = getValue(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "not a long: " + key + "=" + value);
            }
        }
        return 0;
    }

    /**
     * @return true when the value is "true" (any case) or "1", otherwise false.
     */
    public boolean getBoolean(String key) {
        String value = getValue(key);
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    private synchronized String getValue(String key) {
        String value = activeValues.getProperty(key);
        return value != null ? value : defaults.get(key);
    }
}
