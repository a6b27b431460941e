/*
 * Exercises the library's install flow end to end under Robolectric. Each test launches
 * MainActivity against its own local library server and taps buttons by their shown text. It then
 * acts as the device and the system: it registers package versions with the package manager and
 * answers the committed installer session with a status broadcast. Assertions read what the flow
 * left behind: screen texts, the per-package Transfer record, the records and status strings in
 * Store.prefs, and started activities and dialogs. Tests that need install permission get it only
 * after launch() has let the startup fetch and update check finish.
 */
package com.prineren.familystore;

import static com.prineren.familystore.TestLibrary.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import librarystub.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * A new server is made in start() and closed in stop(), so each test has its own port and its
     * own files.
     */
    LibraryServer server;

    /**
     * server() also sets install permission to refused and writes the server's address to
     * library_url, so every test starts from that state.
     */
    @Before public void start() throws Exception { server = server(LibraryAccess.TOKEN); }

    @After public void stop() { server.close(); }

    /** Launches the library, then grants install permission, so no update starts by itself. */
    MainActivity launchAllowed() {
        MainActivity activity = launch();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        return activity;
    }

    @Test public void addsAnAppFromItsCard() throws Exception {
        MainActivity activity = launchAllowed();
        tap(activity, "أضف إلى مكتبتي");
        // Registers version 3 as installed, as the device would, before answer() reports success
        // for the session.
        installPackage("org.kidsapps.letters", 3);
        // answer() waits until the app has committed a session for this package, then sends the
        // status to InstallReceiver.
        answer("org.kidsapps.letters", status(PackageInstaller.STATUS_SUCCESS));
        assertEquals(20172, Transfer.get(app(), "org.kidsapps.letters").getLong("total"));
        assertTrue(Store.prefs(app()).getString("records", "").contains("أُرسل حروفي 1.2 للتثبيت"));
        assertTrue(texts(activity).contains("تم التثبيت ✓"));
        assertTrue(texts(activity).contains("افتح التطبيق"));
        assertEquals("تم تثبيت حروفي", Store.prefs(app()).getString("status", ""));
    }

    @Test public void opensAnInstalledApp() {
        installPackage("org.kidsapps.numbers", 5);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "org.kidsapps.numbers";
        launcher.activityInfo.name = "org.kidsapps.numbers.Start";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.kidsapps.numbers"), launcher);
        MainActivity activity = launch();
        tap(activity, "افتح التطبيق");
        // The ResolveInfo added above is what lets the launcher intent for the package resolve, so
        // the button has an activity to start.
        assertEquals("org.kidsapps.numbers", shadowOf(app()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void resumesAWaitingApproval() throws Exception {
        MainActivity activity = launchAllowed();
        // Index 1 taps the second add button, the one whose session is answered next, for the
        // numbers app.
        tap(activity, "أضف إلى مكتبتي", 1);
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status carries the system's confirmation intent under
        // EXTRA_INTENT, and the app is expected to start it.
        answer("org.kidsapps.numbers", status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, prompt));
        // A tap in the app (background false) opens the prompt at once.
        assertEquals(prompt.getAction(), shadowOf(app()).getNextStartedActivity().getAction());
        // The resume button starts the same prompt again, so the test expects the app to keep that
        // intent after the first start.
        tap(activity, "إكمال التثبيت");
        assertEquals(prompt.getAction(), shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test public void updatesFromTheUpdatesPanel() throws Exception {
        // Version 4 is below the catalog's version for this app, so the app appears in the updates
        // panel.
        installPackage("org.kidsapps.numbers", 4);
        MainActivity activity = launchAllowed();
        assertTrue(texts(activity).contains("أرقام وألعاب · الإصدار 2.0"));
        assertTrue(texts(activity).contains("حدّث التطبيق"));
        tap(activity, "تحديث الآن");
        // Version 5 is registered before success is answered, so the panel's check finds the app
        // current and drops the row.
        installPackage("org.kidsapps.numbers", 5);
        answer("org.kidsapps.numbers", status(PackageInstaller.STATUS_SUCCESS));
        assertFalse(texts(activity).contains("أرقام وألعاب · الإصدار 2.0"));
    }

    @Test public void detailsScreenShowsAndAddsTheApp() throws Exception {
        MainActivity activity = launchAllowed();
        tap(activity, "التفاصيل والصور");
        // The details screen is built from the intent that MainActivity started, so it gets the
        // same app extra the main screen sent.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        assertTrue(texts(details).contains("الإصدار 1.2 · 0.0 م.ب"));
        assertTrue(texts(details).contains("حروف جديدة وأصوات أوضح."));
        // Polls because screenshots are fetched off the main thread. Two files named by their
        // SHA-256 in the media cache means both were stored.
        until(() -> cached("media") == 2);
        tap(details, "أضف إلى مكتبتي");
        installPackage("org.kidsapps.letters", 3);
        answer("org.kidsapps.letters", status(PackageInstaller.STATUS_SUCCESS));
        // Polls because the details screen updates only after the success broadcast has been
        // handled.
        until(() -> texts(details).contains("افتح التطبيق"));
    }

    @Test public void updatesTheLibraryFromSettings() throws Exception {
        MainActivity activity = launchAllowed();
        tap(activity, "الإعدادات");
        tap(activity, "تحديث المكتبة الآن");
        // Here success is answered before the library's own version 13 is registered, the reverse
        // of the order in the other tests.
        answer(app().getPackageName(), status(PackageInstaller.STATUS_SUCCESS));
        installPackage(app().getPackageName(), 13);
        // Leaving settings and opening them again rebuilds the panel, which should then offer the
        // check again.
        tap(activity, "← العودة إلى مكتبتي");
        tap(activity, "الإعدادات");
        assertTrue(texts(activity).contains("التحقق من تحديث المكتبة"));
    }

    @Test public void refusesAFileThatDoesNotMatchItsHash() {
        MainActivity activity = launchAllowed();
        // Replacing the file after launch() has read the catalog makes its bytes differ from the
        // apk_sha256 that the catalog already gave.
        server.put("letters.apk", new byte[]{1, 2, 3});
        tap(activity, "أضف إلى مكتبتي");
        // The download and hash check run off the main thread, so the test polls for the failure
        // dialog.
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("failed", Transfer.get(app(), "org.kidsapps.letters").optString("stage"));
        assertTrue(texts(activity).contains("تعذر التثبيت: ملف حروفي لا يطابق بصمة المكتبة؛ لم يُثبَّت"));
        // No installer session is left for the refused file.
        assertTrue(app().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    /** Work that ends after the screen is destroyed shows nothing on it. */
    @Test public void showsNoFailureOnADestroyedScreen() {
        MainActivity activity = launchAllowed();
        server.put("letters.apk", new byte[]{1, 2, 3});
        tap(activity, "أضف إلى مكتبتي");
        // drain() lets the download finish and post its result first. Destroying the activity and
        // then idling runs that result against a destroyed screen.
        drain(activity);
        new Instrumentation().callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void startsNoLibraryUpdateOnADestroyedScreen() {
        MainActivity activity = launchAllowed();
        tap(activity, "الإعدادات");
        tap(activity, "تحديث المكتبة الآن");
        drain(activity);
        new Instrumentation().callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // An empty Transfer record for the app's own package shows that no download of it began.
        assertEquals("{}", Transfer.get(app(), app().getPackageName()).toString());
    }

    @Test public void asksForInstallPermissionFirst() {
        // Uses launch(), not launchAllowed(), so install permission stays refused as server() left
        // it.
        MainActivity activity = launch();
        tap(activity, "أضف إلى مكتبتي");
        assertNotNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was saved for the package, so the download never began while permission was
        // missing.
        assertEquals("{}", Transfer.get(app(), "org.kidsapps.letters").toString());
    }

    @Test public void restartEndsADownloadCutOff() {
        // Leaves a record in the downloading stage, as a process that died during a download
        // would.
        Transfer.save(app(), "org.kidsapps.letters", "downloading", 100, 20172, null);
        // Calling onCreate again acts as a restart, which is expected to turn that record into a
        // cut-off failure shown on the card.
        app().onCreate();
        MainActivity activity = launchAllowed();
        assertTrue(texts(activity).contains("تعذر التثبيت: انقطع التنزيل"));
        assertTrue(texts(activity).contains("أضف إلى مكتبتي"));
    }
}
