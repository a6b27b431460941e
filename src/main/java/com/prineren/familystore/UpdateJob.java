/*
 * Checks for app updates on a worker thread each time the job starts. It fetches the catalog and
 * stops early with a recorded message if the app may not request package installs. Otherwise it
 * sends every installed app that is older than the catalog to Store.install, then installs any
 * library update and records a summary. onStopJob interrupts the worker, and a failure records its
 * message and asks for a retry.
 */
package com.prineren.familystore;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateJob extends JobService {
    Thread worker;

    /**
     * Returning true keeps the job running after this method returns; it ends only when the worker
     * calls jobFinished.
     */
    @Override public boolean onStartJob(JobParameters params) {
        worker = new Thread(() -> {
            // عند فشل الجلب تُطلب إعادة جدولة المهمة
            boolean retry = false;
            try {
                JSONArray catalog = Store.catalog(this);
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Store.record(this, "يحتاج المتجر السماح بتثبيت التطبيقات");
                    // This return still passes through finally, so the job finishes with retry
                    // false and is not rescheduled.
                    return;
                }
                int sent = 0;
                for (int i = 0; i < catalog.length(); i++) {
                    if (Thread.currentThread().isInterrupted()) return;
                    JSONObject app = catalog.getJSONObject(i);
                    long installed = Store.installed(this, app.getString("package"));
                    // A package is sent only if its installed version is positive and lower than
                    // the catalog's, e.g. installed 5 and catalog 7; an installed value of 0 is
                    // skipped.
                    if (installed > 0 && installed < app.getLong("version_code")) {
                        Store.install(this, app, true);
                        sent++;
                    }
                }
                JSONObject library = Store.libraryUpdate(this);
                Store.record(this, sent == 0 && library == null ? "التطبيقات والمكتبة محدثة" : "أُرسلت " + sent + " تحديثات للتثبيت" + (library == null ? "" : " · جارٍ تحديث المكتبة"));
                if (library != null) Store.install(this, library, true);
            } catch (Exception e) {
                Store.record(this, e.getMessage());
                retry = true;
            } finally {
                // Once interrupted, onStopJob has already returned true to ask for a reschedule,
                // so jobFinished is not called.
                if (!Thread.currentThread().isInterrupted()) jobFinished(params, retry);
            }
        });
        worker.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        if (worker != null) worker.interrupt();
        return true;
    }
}
