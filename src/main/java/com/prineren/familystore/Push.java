/*
 * Initialises Firebase from the config object the library server sends and subscribes this device
 * to the "library" topic, recording in push_state that instant notifications are on.
 */
package com.prineren.familystore;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

final class Push {
    /** Starts Firebase from the server's config and subscribes to the library's topic. */
    static void configure(Context context, JSONObject config) {
        // Both keys are required; if either is missing nothing is initialised and push_state keeps
        // its earlier value.
        if (config.optString("api_key").isEmpty() || config.optString("app_id").isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder().setApiKey(config.optString("api_key"))
                .setApplicationId(config.optString("app_id")).setProjectId(config.optString("project_id"))
                .setGcmSenderId(config.optString("sender_id")).build());
        FirebaseMessaging.getInstance().subscribeToTopic("library");
        // The settings screen shows this saved text, so it is written only after a successful
        // setup.
        Store.prefs(context).edit().putString("push_state", "الإشعارات الفورية مفعّلة ✓").apply();
    }
}
