/*
 * Shared helpers that act for the user, the device and the system in the Robolectric tests.
 * server() starts a local library server and points the app at it. launch(), drain() and until()
 * keep pace with the app's background executor and the main looper, since Robolectric runs posted
 * work only when that looper is idled. texts() and tap() walk the visible view tree to read and
 * click by shown text. installPackage() and answer() act as the package manager and as the
 * installer's result broadcast.
 */
package com.prineren.familystore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import librarystub.LibraryServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a user would, against the stand-in library server. */
final class TestLibrary {
    static final String ADMIN = "admin-secret";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in with the given token and points library_url at it. Install permission is
     * not granted, whatever an earlier test set. The package installer is made here, before any
     * background install asks for it, as two threads asking first may each make one.
     */
    static LibraryServer server(String token) throws Exception {
        app().getPackageManager().getPackageInstaller();
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        LibraryServer server = new LibraryServer(token, ADMIN);
        // commit(), not apply(), so the values are written before the activity reads them.
        Store.prefs(app()).edit().putString("library_url", server.url()).putBoolean("setup_seen", true).commit();
        return server;
    }

    /**
     * Launches the library and waits until the catalog fetch has ended and the update check that
     * follows it has run, so that an install permission given next does not race with it.
     */
    static MainActivity launch() {
        // setup() runs create, start and resume; the catalog fetch it starts ends later on other
        // threads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> !texts(activity).contains("جارٍ تحديث المكتبة…"));
        drain(activity);
        return activity;
    }

    /** Waits until MainActivity's executor has run the work given to it so far. */
    static void drain(MainActivity activity) {
        try {
            Field executor = MainActivity.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((ExecutorService) executor.get(activity)).submit(() -> {}).get();
        } catch (Exception e) {
            // Reflection or execution failures become test failures.
            throw new AssertionError(e);
        }
    }

    static void until(BooleanSupplier done) {
        // Polls for up to 20 seconds. Each round idles the main looper so work posted from
        // background threads runs, checks the condition, then sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    /** How many files the cache folder keeps under their SHA-256. */
    static int cached(String folder) {
        String[] files = new File(app().getCacheDir(), folder).list();
        // list() gives null when the folder does not exist, counted as 0. Only names that start
        // with 64 lowercase hex characters count.
        return files == null ? 0 : (int) Arrays.stream(files).filter(name -> name.matches("[a-f0-9]{64}.*")).count();
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Only the activity's window is walked, so a dialog's texts are not included.
        collect(activity.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Taps the n-th (from 0) view that shows this text. */
    static void tap(Activity activity, String text, int n) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), new ArrayList<>(), views);
        // n counts down on each match, and the view matched when n was 0 is clicked; with n = 1
        // the first match is skipped. Every collected view is a TextView, so the cast holds.
        for (View view : views) if (((TextView) view).getText().toString().equals(text) && n-- == 0) {
            view.performClick();
            // Idles so that work posted by the click runs before the test goes on.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        fail("no view shows " + text);
    }

    static void tap(Activity activity, String text) {
        tap(activity, text, 0);
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        // A view that is not visible is skipped with its whole subtree, so hidden buttons can be
        // neither read nor tapped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so they are collected with their text.
        if (view instanceof TextView) { texts.add(((TextView) view).getText().toString()); if (views != null) views.add(view); }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, views);
    }

    /** Stands for the device: the package is installed at this version. */
    static void installPackage(String packageName, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        // The shadow keys packages by name, so a later call for the same package replaces its
        // version, as the 4-then-5 tests rely on.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Stands for the system: answers the committed session of this package with a status. */
    static void answer(String packageName, Intent fillIn) throws Exception {
        PendingIntent[] sender = new PendingIntent[1];
        until(() -> {
            // FLAG_NO_CREATE returns non-null only if the app has already made a broadcast
            // PendingIntent with this session id as request code and a matching intent, which is
            // taken as the sign that it committed.
            for (PackageInstaller.SessionInfo session : app().getPackageManager().getPackageInstaller().getAllSessions())
                if (packageName.equals(session.getAppPackageName())) sender[0] = PendingIntent.getBroadcast(app(), session.getSessionId(),
                        new Intent(app(), InstallReceiver.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
            return sender[0] != null;
        });
        // The fill-in intent adds the status extras to the app's intent, as the installer's reply
        // would.
        sender[0].send(app(), 0, fillIn);
        // Idling runs InstallReceiver and what it posts before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent status(int status) {
        // Just the status extra, to which callers may add more, such as EXTRA_INTENT.
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }
}
