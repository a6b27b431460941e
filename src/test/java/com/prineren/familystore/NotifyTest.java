/*
 * Checks the library's notifications and background work under Robolectric. It covers the update
 * notices MainActivity posts, message notifications whose tap opens an app's details, the messages
 * and log screens, and UpdateJob run by hand from the job the app scheduled. Each test gets its
 * own library server and notification permission before anything launches. posted() finds a
 * notification by its title through the NotificationManager shadow, so a cancelled notice shows up
 * as null.
 */
package com.prineren.familystore;

import static com.prineren.familystore.TestLibrary.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PersistableBundle;

import librarystub.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    LibraryServer server;

    @Before public void start() throws Exception {
        server = server(LibraryAccess.TOKEN);
        // Granted in start(), before any activity exists, so the notices posted at launch are not
        // refused.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void stop() { server.close(); }

    /**
     * Returns the first active notification whose EXTRA_TITLE equals the title, or null when none
     * does.
     */
    static Notification posted(String title) {
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    @Test public void updateNotifiedOnceAndCancelledWhenInstalled() {
        installPackage("org.kidsapps.numbers", 4);
        MainActivity activity = launch();
        Notification first = posted("تحديث متاح: أرقام وألعاب");
        assertNotNull(first);
        tap(activity, "تحديث قائمة التطبيقات ↻");
        // Polls for the header with the app count, which shows the refreshed catalog has been
        // handled.
        until(() -> texts(activity).contains("مكتبة حياة · 4 تطبيقات"));
        // The same Notification object shows that the second refresh did not post the notice
        // again.
        assertSame(first, posted("تحديث متاح: أرقام وألعاب"));
        installPackage("org.kidsapps.numbers", 5);
        tap(activity, "تحديث قائمة التطبيقات ↻");
        // Once version 5 is installed, the next refresh is expected to cancel the notice.
        until(() -> posted("تحديث متاح: أرقام وألعاب") == null);
        assertNotNull(posted("تحديث متاح: مكتبة حياة"));
    }

    @Test public void messageTapOpensTheNamedAppsDetails() throws Exception {
        // The controller is kept so that newIntent() can deliver the tap to the running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> texts(controller.get()).contains("مكتبة حياة · 4 تطبيقات"));
        // getSavedIntent() gives the intent wrapped in the notification's contentIntent. It is
        // then delivered through newIntent(), as a tap would.
        Intent tap = shadowOf(posted("حكايات جديدة").contentIntent).getSavedIntent();
        controller.newIntent(tap);
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The app extra carries the app's JSON entry, checked here by its package field.
        assertTrue(details.getStringExtra("app").contains("\"package\":\"org.kidsapps.stories\""));
    }

    @Test public void messagesAndLogScreensFromTheirButtons() {
        MainActivity activity = launch();
        tap(activity, "إشعارات المكتبة ✦");
        RecordsActivity messages = Robolectric.buildActivity(RecordsActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        assertTrue(texts(messages).contains("ثلاث حكايات جديدة في حكايات المساء."));
        // Closing the server makes the next refresh fail, which adds a connection failure line to
        // the log.
        server.close();
        tap(activity, "تحديث قائمة التطبيقات ↻");
        until(() -> !texts(activity).contains("جارٍ تحديث المكتبة…"));
        tap(activity, "الإعدادات");
        tap(activity, "سجل التنزيل والتثبيت");
        RecordsActivity log = Robolectric.buildActivity(RecordsActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // The third visible text on the log screen is expected to be the failed refresh's line.
        assertTrue(texts(log).get(2).endsWith(" · تعذر الاتصال بالمكتبة"));
    }

    static UpdateJob runJob() throws Exception {
        // Takes the first pending job, so launch() must already have scheduled it.
        JobInfo scheduled = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertTrue(scheduled.isPeriodic() && scheduled.isPersisted());
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        // Only the scheduled job's id matters here; the other JobParameters arguments are left
        // empty or null.
        job.onStartJob(new JobParameters(null, null, scheduled.getId(), new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
        // Waits up to 10 seconds for the job's worker thread before its results are read.
        job.worker.join(10_000);
        return job;
    }

    @Test public void backgroundJobSendsUpdates() throws Exception {
        installPackage("org.kidsapps.numbers", 4);
        installPackage("org.kidsapps.letters", 3);
        launch();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateJob job = runJob();
        // Letters at version 3 matches the catalog and numbers at 4 is behind it, so exactly one
        // update is sent.
        assertTrue(Store.prefs(app()).getString("records", "").contains("أُرسلت 1 تحديثات للتثبيت · جارٍ تحديث المكتبة"));
        assertEquals(20172, Transfer.get(app(), "org.kidsapps.numbers").optLong("total"));
        assertEquals("{}", Transfer.get(app(), "org.kidsapps.letters").toString());
        // A run that succeeded finishes without asking to be rescheduled.
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
    }

    @Test public void backgroundJobRetriesWhenServerIsDown() throws Exception {
        launch();
        server.close();
        UpdateJob job = runJob();
        // With the server down, the job asks to be rescheduled and the record keeps the exception
        // message.
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(Store.prefs(app()).getString("records", "").contains("Connection refused"));
    }
}
