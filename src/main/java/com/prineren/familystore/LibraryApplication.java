/*
 * At startup, restores transfer state, then configures Push from the stored "firebase" JSON,
 * ignoring failures.
 */
package com.prineren.familystore;

import android.app.Application;

import org.json.JSONObject;

public class LibraryApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Transfer.recover(this);
        try { Push.configure(this,new JSONObject(Store.prefs(this).getString("firebase","{}"))); } catch (Exception ignored) {}
    }
}
