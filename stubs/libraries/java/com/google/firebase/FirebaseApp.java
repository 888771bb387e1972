// Stand-in for Firebase Remote Config: a small working replacement written for this project, not the
// real library; only the members this app calls.
package com.google.firebase;

import android.content.Context;

/**
 * Keeps the application context for the Firebase stand-ins. The Application calls initializeApp in
 * onCreate.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /**
     * @throws IllegalStateException when initializeApp was not called.
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
