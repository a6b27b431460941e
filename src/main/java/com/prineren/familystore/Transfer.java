/*
 * Keeps one JSON record per package with stage, bytes, total and an optional error, which
 * Store.install writes during download, InstallReceiver completes through finish and screens read
 * through get, busy and label. Stages run downloading, installing, then waiting, success or
 * failed. recover runs at process start to turn interrupted downloads into failures, and
 * continueApproval reopens a saved approval prompt while a transfer is waiting.
 */
package com.prineren.familystore;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of one package's download and install, saved as transfer_&lt;package&gt; so that
 * every screen shows the same stage.
 */
final class Transfer {
    static JSONObject get(Context context, String packageName) {
        try {
            // A missing or corrupt record reads as an empty object, whose stage is "" so busy is
            // false and label is empty.
            return new JSONObject(Store.prefs(context).getString("transfer_" + packageName, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static void save(Context context, String packageName, String stage, long bytes, long total, String error) {
        try {
            // Each save replaces the whole record, so an earlier error disappears when error is
            // null.
            JSONObject transfer = new JSONObject().put("stage", stage).put("bytes", bytes).put("total", total);
            if (error != null) transfer.put("error", error);
            Store.prefs(context).edit().putString("transfer_" + packageName, transfer.toString()).apply();
        } catch (JSONException ignored) {}
    }

    /**
     * Only these two stages are counted as in progress; waiting is not.
     */
    static boolean busy(JSONObject transfer) {
        String stage = transfer.optString("stage");
        return stage.equals("downloading") || stage.equals("installing");
    }

    static String label(JSONObject transfer) {
        switch (transfer.optString("stage")) {
            case "downloading":
                long total = transfer.optLong("total");
                // Whole percent by integer division; 512,000 of 2,048,000 bytes shows 25; an
                // unknown total shows 0.
                return "جارٍ التنزيل " + (total > 0 ? transfer.optLong("bytes") * 100 / total : 0) + "٪";
            case "installing": return "جارٍ التثبيت…";
            case "waiting": return "بانتظار الموافقة على التثبيت";
            case "success": return "تم التثبيت ✓";
            case "failed": return "تعذر التثبيت" + (transfer.optString("error").isEmpty() ? "" : ": " + transfer.optString("error"));
            default: return "";
        }
    }

    /** InstallReceiver's result for the package named in the intent. */
    static void finish(Context context, Intent intent, String stage, String error) {
        String packageName = intent.getStringExtra("package");
        if (packageName == null) return;
        JSONObject transfer = get(context, packageName);
        // Both bytes and total are set to the saved total, so a later downloading label would read
        // 100%.
        save(context, packageName, stage, transfer.optLong("total"), transfer.optLong("total"), error);
    }

    /** Opens the saved approval prompt again while the transfer waits for it. */
    static boolean continueApproval(Context context, String packageName) {
        String approval = Store.prefs(context).getString("approval_" + packageName, null);
        // The saved prompt is used only while the stage is waiting; otherwise false tells the
        // caller nothing was opened.
        if (approval == null || !get(context, packageName).optString("stage").equals("waiting")) return false;
        try {
            // NEW_TASK lets this start from a context that is not an activity; any parse or start
            // failure returns false.
            context.startActivity(Intent.parseUri(approval, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** At process start no download is running, so one left downloading was cut off. */
    static void recover(Context context) {
        for (String key : Store.prefs(context).getAll().keySet()) {
            if (!key.startsWith("transfer_")) continue;
            String packageName = key.substring("transfer_".length());
            if (get(context, packageName).optString("stage").equals("downloading"))
                save(context, packageName, "failed", 0, 0, "انقطع التنزيل");
        }
    }
}
