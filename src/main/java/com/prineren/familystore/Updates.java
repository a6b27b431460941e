/*
 * Keeps update notifications in step with the catalog. available lists catalog entries whose
 * installed version is positive but below version_code, plus any library update. sync posts one
 * notification per listed package and stores the announced version in Store.prefs under an
 * "update_notified_" key, so each version is announced only once. It then cancels notifications
 * for stored packages that are no longer listed. The method is synchronized, so two calls cannot
 * run their read-compare-write steps at the same time.
 */
package com.prineren.familystore;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Updates {
    static synchronized void sync(Context context, JSONArray catalog) {
        JSONArray updates = available(context, catalog);
        Set<String> pendingPackages = new HashSet<>();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject item = updates.optJSONObject(i);
            String packageName = item.optString("package");
            long version = item.optLong("version_code");
            String key = "update_notified_" + packageName;
            pendingPackages.add(packageName);
            // The stored value is the last version announced; stored 7 with update 7 skips, while
            // update 8 notifies again.
            if (Store.prefs(context).getLong(key, 0) >= version) continue;
            boolean posted = Store.notify(context, notificationId(packageName), "تحديث متاح: " + item.optString("name"), "الإصدار " + item.optString("version_name") + " جاهز. افتح المكتبة لتحديث التطبيق.", Messages.open(context, packageName));
            // The version is stored only after a successful post, so a failed post is tried again
            // on the next sync.
            if (posted) Store.prefs(context).edit().putLong(key, version).apply();
        }
        // إلغاء إشعارات الحزم التي لم يعد لها تحديث متاح.
        for (String key : Store.prefs(context).getAll().keySet()) {
            if (!key.startsWith("update_notified_")) continue;
            String packageName = key.substring("update_notified_".length());
            if (!pendingPackages.contains(packageName)) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId(packageName));
        }
    }

    static JSONArray available(Context context, JSONArray source) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            // Entries that are not JSON objects are ignored.
            if (item == null) continue;
            long installed = Store.installed(context, item.optString("package"));
            if (installed > 0 && installed < item.optLong("version_code")) result.put(item);
        }
        JSONObject library = Store.libraryUpdate(context);
        if (library != null) result.put(library);
        return result;
    }

    private static int notificationId(String packageName) {
        // hashCode % 100000 lies in -99999..99999 and abs maps it to 0..99999, so ids fall in
        // 400000..499999; e.g. a hash of -123456 gives -23456, then 23456, then id 423456.
        return 400000 + Math.abs(packageName.hashCode() % 100000);
    }
}
