/*
 * Turns the catalog's announcements into system notifications that open MainActivity at the
 * announced app's details. Store.catalog calls sync after saving the announcements, and a per-id
 * flag in the shared preferences keeps each announcement from being notified more than once.
 */
package com.prineren.familystore;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

final class Messages {
    /** Notifies each announcement once; its id is stored only when the notification was posted. */
    static synchronized void sync(Context context, JSONArray announcements) {
        for (int i = 0; i < announcements.length(); i++) {
            JSONObject item = announcements.optJSONObject(i);
            // Without an id no flag could be stored, so such items are skipped rather than
            // notified on every sync.
            if (item == null || item.optString("id").isEmpty()) continue;
            String key = "message_notified_" + item.optString("id");
            if (Store.prefs(context).getBoolean(key, false)) continue;
            // Keeps ids in 300000–399999; a hash of -123456789 gives remainder -56789, abs 56789,
            // id 356789. Taking the remainder first avoids Math.abs of Integer.MIN_VALUE.
            int id = 300000 + Math.abs(item.optString("id").hashCode() % 100000);
            // When notify returns false the flag stays unset, so the same announcement is tried
            // again on the next sync.
            if (Store.notify(context, id, item.optString("title"), item.optString("text"), open(context, item.optString("package"))))
                Store.prefs(context).edit().putBoolean(key, true).apply();
        }
    }

    /** Brings MainActivity to the front with detail_package, which opens that app's details. */
    static PendingIntent open(Context context, String packageName) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("detail_package", packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The package's hash as request code gives each package its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getActivity(context, packageName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
