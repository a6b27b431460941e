/*
 * Robolectric tests of browsing the library through MainActivity against the stub server: the
 * starter list when the server is out of reach, the catalog saved after a fetch, the
 * installed-only tab, a refused token, the first-run permission dialogs, the settings screen and
 * instant notifications after a restart. Each test starts its own server and closes it afterwards.
 */
package com.prineren.familystore;

import static com.prineren.familystore.TestLibrary.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import librarystub.LibraryServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    LibraryServer server;

    /**
     * Some tests close the server themselves or start none, hence the null check.
     */
    @After public void stop() { if (server != null) server.close(); }

    @Test public void showsStarterListThenServerCatalog() throws Exception {
        // First start with the server out of reach: the bundled starter list.
        server(LibraryAccess.TOKEN).close();
        MainActivity activity = launch();
        assertTrue(texts(activity).contains("تعذر الاتصال بالمكتبة · نعرض القائمة المحفوظة\nتحقق من الإنترنت ثم اضغط تحديث القائمة"));
        assertTrue(texts(activity).contains("حكايات المساء"));
        // This app appears only in the server's catalog, so its absence shows the starter list is
        // on screen.
        assertFalse(texts(activity).contains("ألوان"));
        server = server(LibraryAccess.TOKEN);
        tap(activity, "تحديث قائمة التطبيقات ↻");
        // After the refresh tap the status shows the server's four apps.
        until(() -> texts(activity).contains("مكتبة حياة · 4 تطبيقات"));
        assertTrue(texts(activity).contains("ألوان"));
        // Waits until the four app icons are cached before closing the server.
        until(() -> cached("icons") == 4);
        // The next start shows the saved catalog, not the starter list.
        server.close();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(texts(again).contains("ألوان"));
    }

    @Test public void myAppsShowsInstalledOnly() throws Exception {
        server = server(LibraryAccess.TOKEN);
        // Only this package is installed, so the second tab lists it and leaves the others out.
        installPackage("org.kidsapps.numbers", 5);
        MainActivity activity = launch();
        tap(activity, "تطبيقاتي");
        assertTrue(texts(activity).contains("أرقام وألعاب"));
        assertFalse(texts(activity).contains("حروفي"));
        assertTrue(texts(activity).contains("تطبيقاتك جاهزة للاكتشاف"));
    }

    @Test public void wrongTokenShowsRefusalAndSavedList() throws Exception {
        // The stub expects a different token, so the catalog request is refused.
        server = server("another-token");
        MainActivity activity = launch();
        String status = texts(activity).stream().filter(t -> t.startsWith("رفض الخادم")).findFirst().orElse("");
        assertTrue(status, status.contains("نعرض القائمة المحفوظة"));
        assertTrue(texts(activity).contains("حروفي"));
        // The refusal also ends up in the saved "status" key that Store.record writes.
        assertTrue(Store.prefs(app()).getString("status", "").startsWith("رفض الخادم"));
    }

    @Test public void welcomeAsksInstallThenNotificationPermission() throws Exception {
        server = server(LibraryAccess.TOKEN);
        // commit writes at once, before launch reads the flag.
        Store.prefs(app()).edit().putBoolean("setup_seen", false).commit();
        MainActivity activity = launch();
        AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertTrue(Store.prefs(app()).getBoolean("setup_seen", false));
        // Accepting the welcome asks first for the install-unknown-apps setting and, once that
        // returns, for the notification permission.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test public void settingsShowVersionAndPermissions() throws Exception {
        server = server(LibraryAccess.TOKEN);
        MainActivity activity = launch();
        tap(activity, "الإعدادات");
        assertTrue(texts(activity).contains("الإصدار المثبت: 1.2"));
        assertTrue(texts(activity).contains("السماح مطلوب لإضافة التطبيقات وتحديثها"));
        assertTrue(texts(activity).contains("متاح إصدار 1.3"));
        // Granting install permission in the shadow, then reopening settings, shows the allowed
        // text.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        tap(activity, "← العودة إلى مكتبتي");
        tap(activity, "الإعدادات");
        assertTrue(texts(activity).contains("مسموح ✓"));
    }

    @Test public void instantNotificationsOnAfterRestartWithSavedConfig() throws Exception {
        server = server(LibraryAccess.TOKEN);
        MainActivity first = launch();
        tap(first, "الإعدادات");
        // The first run has no Firebase config saved yet, so only the periodic-check alerts are
        // ready.
        assertTrue(texts(first).contains("الإشعارات الفورية تنتظر إعداد Firebase؛ تنبيهات الفحص الدوري جاهزة"));
        // Running the application start again lets the Firebase config saved by the first catalog
        // fetch reach Push.configure, which writes the enabled text into push_state.
        app().onCreate();
        MainActivity activity = launch();
        tap(activity, "الإعدادات");
        assertTrue(texts(activity).contains("الإشعارات الفورية مفعّلة ✓"));
    }
}
