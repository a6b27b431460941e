/*
 * Robolectric tests of the admin panel against the library stub server: each test opens the panel
 * from MainActivity's settings, starting AdminActivity with the very intent MainActivity sent.
 * fill enters the seven fields, answers the document picker with a registered in-memory file and
 * taps upload; the tests then check a successful upload, an empty form and a wrong password.
 */
package com.prineren.familystore;

import static com.prineren.familystore.TestLibrary.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;

import librarystub.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    LibraryServer server;
    MainActivity main;
    Intent opened;
    AdminActivity admin;

    @Before public void openPanel() throws Exception {
        // The stub accepts the app's own token, so catalog and upload requests are answered.
        server = server(LibraryAccess.TOKEN);
        main = launch();
        tap(main, "الإعدادات");
        tap(main, "فتح لوحة الإدارة");
        // Kept so the test can later hand the panel's result back to MainActivity as the reply to
        // this request.
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        admin = Robolectric.buildActivity(AdminActivity.class, opened).setup().get();
    }

    @After public void stop() { server.close(); }

    void fill(String password) {
        // In FIELDS order, so index 0 is the password.
        String[] values = {password, "org.kidsapps.puzzles", "ألغاز", "1", "1.0", "ألغاز صور للأطفال.", "الإصدار الأول."};
        for (int i = 0; i < values.length; i++) admin.fields[i].setText(values[i]);
        tap(admin, "اختيار ملف APK");
        Intent picker = shadowOf(admin).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://documents/puzzles.apk");
        // The resolver returns these five bytes when upload opens the chosen document.
        shadowOf(admin.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(new byte[]{80, 75, 3, 4, 9}));
        // Delivers the picker result to the panel, which stores the URI as its APK.
        shadowOf(admin).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        tap(admin, "رفع التطبيق");
    }

    @Test public void uploadedAppShowsOnTheMainScreen() {
        fill(ADMIN);
        // A successful upload ends with the panel finishing itself.
        until(admin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(admin).getResultCode());
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        // The catalog count rising to 5 shows that MainActivity reloaded after the RESULT_OK and
        // that the stub now lists the upload.
        until(() -> texts(main).contains("مكتبة حياة · 5 تطبيقات"));
        assertTrue(texts(main).contains("ألغاز"));
    }

    @Test public void emptyFieldSendsNothing() {
        // Tapped with every field blank, so the check stops at the first one.
        tap(admin, "رفع التطبيق");
        assertTrue(texts(admin).contains("املأ حقل «كلمة مرور الإدارة»"));
    }

    @Test public void wrongPasswordIsShown() {
        fill("wrong");
        until(() -> texts(admin).contains("كلمة مرور الإدارة غير صحيحة"));
        // On a refused password the panel stays open for another try.
        assertFalse(admin.isFinishing());
    }
}
