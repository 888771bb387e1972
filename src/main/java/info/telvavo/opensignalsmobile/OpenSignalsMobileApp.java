package info.telvavo.opensignalsmobile;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The application: keeps its context for the classes that have none of their own.
 */
public class OpenSignalsMobileApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FirebaseApp.initializeApp(this);
    }

    public static Context getContext() {
        return context;
    }
}
