/*
 * Stand-in for Firebase's FirebaseApp, which this plain Maven build can't use: it keeps the
 * default app's options in this process. Not Firebase; it connects nowhere.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    /**
     * Here the context is ignored and a second call replaces the default app, whereas Firebase
     * throws IllegalStateException.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }

    /** Called by the FirebaseMessaging stand-in. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }
}
