/*
 * Shared helpers behind the screens and background jobs: one private preferences file,
 * authenticated HTTPS connections to the configured library, catalog fetching, APK download and
 * install, the activity log, notifications and periodic update checks. catalog saves the reply
 * under the keys other classes read, then passes the apps to Updates and the announcements to
 * Messages. install reports each stage through Transfer and leaves the final result to
 * InstallReceiver through the session's pending intent. record is synchronized because it rewrites
 * the whole log and is called from background threads as well.
 */
package com.prineren.familystore;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final String DEFAULT_URL = "https://apps.kids-library.example";
    /**
     * Job id used both to look up and to schedule the periodic check, so the two calls stay
     * matched.
     */
    private static final int UPDATE_JOB = 6;

    /**
     * Every key in the app lives in this single file, including catalog, records, status and the
     * transfer_ and approval_ entries.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("library", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to DEFAULT_URL until a library_url has been saved.
     */
    static String libraryUrl(Context context) {
        return prefs(context).getString("library_url", DEFAULT_URL);
    }

    /**
     * Connect waits up to 15 s, reads up to 30 s, and every request carries the bearer token.
     */
    static HttpsURLConnection connection(Context context, String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Authorization", "Bearer " + LibraryAccess.TOKEN);
        return connection;
    }

    /**
     * Fetches the catalog, saves the reply's parts under the keys the screens read, and returns the
     * apps. A refusal throws with the HTTP code in the message.
     */
    static JSONArray catalog(Context context) throws Exception {
        HttpsURLConnection connection = connection(context, libraryUrl(context) + "/api/catalog");
        try {
            // A non-200 reply throws before anything is saved, so the previous catalog stays in
            // place.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] part = new byte[8192];
                for (int read; (read = input.read(part)) != -1; ) buffer.write(part, 0, read);
            }
            JSONObject reply = new JSONObject(buffer.toString("UTF-8"));
            // getJSONArray throws when "apps" is missing, so a reply without it saves nothing; the
            // other parts are optional and default to empty.
            JSONArray apps = reply.getJSONArray("apps");
            JSONArray announcements = reply.optJSONArray("announcements");
            if (announcements == null) announcements = new JSONArray();
            JSONObject library = reply.optJSONObject("library");
            JSONObject firebase = reply.optJSONObject("firebase");
            // Saved in one edit before the syncs run, so anything they read from the preferences
            // already sees this reply.
            prefs(context).edit().putString("catalog", apps.toString())
                    .putString("library_release", library == null ? "{}" : library.toString())
                    .putString("announcements", announcements.toString())
                    .putString("firebase", firebase == null ? "{}" : firebase.toString()).apply();
            Updates.sync(context, apps);
            Messages.sync(context, announcements);
            return apps;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Two lowercase hex digits per byte, negative bytes included; {0x0a, -1} gives "0aff".
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b));
        return result.toString();
    }

    /**
     * 0 means not installed, so any positive catalog version counts as newer.
     */
    static long installed(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    static String versionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The saved release of this app when it is newer than the one running, else null. */
    static JSONObject libraryUpdate(Context context) {
        try {
            JSONObject release = new JSONObject(prefs(context).getString("library_release", "{}"));
            // With nothing saved the release is "{}" and its version code 0 never beats the
            // running version, so the result is null.
            return release.optLong("version_code") > installed(context, context.getPackageName()) ? release : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Sets the last result and keeps the newest 100 lines of the log that RecordsActivity lists. */
    static synchronized void record(Context context, String text) {
        // valueOf turns a null text into "null" instead of failing.
        String line = String.valueOf(text);
        JSONArray log;
        try { log = new JSONArray(prefs(context).getString("records", "[]")); } catch (JSONException e) { log = new JSONArray(); }
        log.put(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()) + " · " + line);
        while (log.length() > 100) log.remove(0);
        // "status" always holds the last line on its own, without the timestamp.
        prefs(context).edit().putString("status", line).putString("records", log.toString()).apply();
    }

    /**
     * Downloads the app's APK, checks its SHA-256 and commits it to a PackageInstaller session
     * whose result InstallReceiver gets.
     */
    static void install(Context context, JSONObject app, boolean background) throws Exception {
        String packageName = app.getString("package");
        String name = app.optString("name", packageName);
        // Marked as downloading before connecting, so screens show the stage at once even if the
        // request fails.
        Transfer.save(context, packageName, "downloading", 0, app.optLong("size"), null);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // -1 means no session yet; the catch abandons only a session that was created.
        int session = -1;
        HttpsURLConnection connection = null;
        try {
            try {
                connection = connection(context, app.getString("apk_url"));
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            } catch (IOException e) {
                throw new IOException("تعذر تنزيل " + name + "؛ تحقق من الإنترنت", e);
            }
            // Prefers the server's Content-Length and falls back to the catalog's size; if both
            // are 0 the write size is left unknown (-1) and progress stays at 0%.
            long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : app.optLong("size");
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            // Only for background installs and only on Android 12 or later does it ask to skip the
            // user prompt.
            if (background && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            session = installer.createSession(params);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (PackageInstaller.Session writer = installer.openSession(session);
                 InputStream input = connection.getInputStream();
                 OutputStream output = writer.openWrite("base.apk", 0, total > 0 ? total : -1)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                int shown = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    bytes += read;
                    // Saved when the percentage moves, so listeners are not woken for every block.
                    int percent = total > 0 ? (int) (bytes * 100 / total) : 0;
                    if (percent != shown) { shown = percent; Transfer.save(context, packageName, "downloading", bytes, total, null); }
                }
            } catch (IOException e) {
                throw new IOException("تعذر تنزيل " + name + "؛ تحقق من الإنترنت", e);
            }
            // The hash covers exactly the bytes written to the session; a missing apk_sha256 is ""
            // and never equals the 64-character hex, so such an app is never committed.
            if (!hex(digest.digest()).equals(app.optString("apk_sha256"))) throw new IOException("ملف " + name + " لا يطابق بصمة المكتبة؛ لم يُثبَّت");
            Transfer.save(context, packageName, "installing", total, total, null);
            Intent result = new Intent(context, InstallReceiver.class).putExtra("package", packageName)
                    .putExtra("label", name).putExtra("session", session).putExtra("background", background);
            // Mutable, so the system can add the install status to the intent it sends.
            PendingIntent sender = PendingIntent.getBroadcast(context, session, result, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The writer was closed above, so the session is opened again just to commit it.
            try (PackageInstaller.Session commit = installer.openSession(session)) {
                commit.commit(sender.getIntentSender());
            }
            // The log says "sent for install" because the outcome arrives later in
            // InstallReceiver.
            record(context, "أُرسل " + name + " " + app.optString("version_name") + " للتثبيت");
        } catch (Exception e) {
            // Any failure, including a hash mismatch, leaves a failed stage with the message for
            // the screens before being rethrown to the caller.
            Transfer.save(context, packageName, "failed", 0, 0, e.getMessage());
            if (session >= 0) installer.abandonSession(session);
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Posts on the library's channel; false when notifications are not allowed. */
    static boolean notify(Context context, int id, String title, String text, PendingIntent open) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // On Android 13 and later the runtime permission is checked first; without it nothing is
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        if (!manager.areNotificationsEnabled()) return false;
        // Called on every post so the channel exists before the first notification.
        manager.createNotificationChannel(new NotificationChannel("library", "مكتبة حياة", NotificationManager.IMPORTANCE_DEFAULT));
        // Without a target the notification opens MainActivity with request code 0.
        if (open == null) open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new Notification.Builder(context, "library").setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title).setContentText(text).setContentIntent(open).setAutoCancel(true).build());
        return true;
    }

    /** Schedules UpdateJob about every 6 hours on an unmetered network, unless it is already. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An existing job is left alone, so repeated calls do not restart its 6-hour period.
        if (scheduler.getPendingJob(UPDATE_JOB) != null) return;
        // 6 × 60 × 60 × 1000 = 21,600,000 ms; persisted so the job outlives a reboot.
        scheduler.schedule(new JobInfo.Builder(UPDATE_JOB, new ComponentName(context, UpdateJob.class))
                .setPeriodic(6 * 60 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true).build());
    }
}
