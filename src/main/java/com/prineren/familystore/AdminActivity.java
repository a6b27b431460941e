/*
 * Collects an app's details and an APK picked through the system document picker, then streams the
 * file to the library server's upload endpoint on one background thread. onCreate builds the form
 * from FIELDS, onActivityResult keeps the chosen document in apk, and upload checks both before
 * posting. The details travel as URL query parameters, the admin password as a request header and
 * the APK bytes as the request body. On HTTP 200 the upload is logged through Store.record,
 * RESULT_OK is returned and the panel closes; otherwise the reason is shown and the button is
 * enabled again.
 */
package com.prineren.familystore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** The publisher's panel: uploads an app's APK with its details to the library server. */
public class AdminActivity extends Activity {
    /**
     * Each row is {query parameter name, hint}; the order matters, because index 0 is sent as a
     * header instead of a parameter, index 3 gets a numeric keyboard and index 2 names the app in
     * the log line.
     */
    static final String[][] FIELDS = {{"password", "كلمة مرور الإدارة"}, {"package", "اسم الحزمة"}, {"name", "اسم التطبيق"},
            {"version_code", "رمز الإصدار"}, {"version_name", "اسم الإصدار"}, {"description", "الوصف"}, {"notes", "ملاحظات الإصدار"}};
    /**
     * A single thread, so uploads never overlap and never block the UI thread; it is shut down in
     * onDestroy.
     */
    ExecutorService uploads = Executors.newSingleThreadExecutor();
    EditText[] fields = new EditText[FIELDS.length];
    /**
     * Null until the picker returns a document, and upload refuses to start while it is null.
     */
    Uri apk;
    TextView file, message;
    Button upload;

    /**
     * Converts dp to pixels for this screen; at density 2.0, dp(22) gives 44.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView text(String value, int sizeSp) { TextView view=new TextView(this); view.setText(value); view.setTextColor(0xFF244754); view.setTextSize(sizeSp); view.setPadding(0,dp(8),0,dp(8)); return view; }
    Button button(String value, Runnable run) { Button b=new Button(this); b.setText(value); b.setAllCaps(false); b.setTextColor(0xFFFFFFFF); GradientDrawable d=new GradientDrawable(); d.setColor(0xFF2C8E79); d.setCornerRadius(dp(18)); b.setBackground(d); b.setPadding(dp(12),dp(8),dp(12),dp(8)); b.setOnClickListener(v -> run.run()); return b; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFFFFFAF0); getWindow().setNavigationBarColor(0xFFFFFAF0);
        ScrollView root = new ScrollView(this); root.setBackgroundColor(0xFFFFFAF0);
        // Right-to-left layout so the form reads from the right.
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.setPadding(dp(22),dp(28),dp(22),dp(28)); root.addView(content); setContentView(root);
        content.addView(button("← العودة إلى المكتبة", this::finish));
        TextView title = text("لوحة الإدارة", 24); title.setTypeface(null, android.graphics.Typeface.BOLD); content.addView(title);
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = new EditText(this); fields[i].setHint(FIELDS[i][1]);
            // Index 0 is the password, so its text is masked.
            if (i == 0) fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (i == 3) fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
            content.addView(fields[i]);
        }
        file = text("لم يُختر ملف APK", 14); content.addView(file);
        // Request code 1 is the one onActivityResult checks, and the MIME type limits the picker
        // to APK files.
        content.addView(button("اختيار ملف APK", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.android.package-archive"), 1)));
        upload = button("رفع التطبيق", this::upload); content.addView(upload);
        message = text("", 15); content.addView(message);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled or empty pick leaves any earlier choice in apk untouched.
        if (request == 1 && result == RESULT_OK && data != null && data.getData() != null) { apk = data.getData(); file.setText("الملف: " + apk.getLastPathSegment()); }
    }

    private void upload() {
        // Stops at the first blank field in FIELDS order, so a fully empty form names the password
        // field; trimming makes whitespace-only input count as blank.
        for (int i = 0; i < FIELDS.length; i++) if (fields[i].getText().toString().trim().isEmpty()) { message.setText("املأ حقل «" + FIELDS[i][1] + "»"); return; }
        if (apk == null) { message.setText("اختر ملف APK أولًا"); return; }
        // Disabling the button keeps a second tap from queueing a duplicate upload while this one
        // runs.
        upload.setEnabled(false); message.setText("جارٍ الرفع…");
        uploads.submit(() -> {
            String result; HttpsURLConnection c = null;
            try {
                StringBuilder query = new StringBuilder();
                // Starts at 1 so the password never enters the URL; the first pair gets "?" and
                // the rest "&", e.g. "?package=org.x&name=...". Values are trimmed and UTF-8
                // encoded so spaces and Arabic text survive.
                for (int i = 1; i < FIELDS.length; i++) query.append(i == 1 ? "?" : "&").append(FIELDS[i][0]).append('=').append(URLEncoder.encode(fields[i].getText().toString().trim(), "UTF-8"));
                c = Store.connection(this, Store.libraryUrl(this) + "/api/upload" + query);
                c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/vnd.android.package-archive");
                // Unlike the query values, the password is sent untrimmed.
                c.setRequestProperty("X-Admin-Password", fields[0].getText().toString());
                // Copies in 8 KB blocks so the whole APK is never held in memory; a null stream
                // from the resolver is turned into an IOException and reported like a connection
                // failure.
                try (InputStream in = getContentResolver().openInputStream(apk); OutputStream out = c.getOutputStream()) { if (in == null) throw new IOException(); byte[] b = new byte[8192]; for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n); }
                int code = c.getResponseCode();
                // On success the early return skips the message update below, and finish runs on
                // the UI thread.
                if (code == 200) { Store.record(this, "رُفع " + fields[2].getText().toString().trim() + " إلى المكتبة"); runOnUiThread(() -> { setResult(RESULT_OK); finish(); }); return; }
                // 403 is read as a wrong password; any other code is shown with its number.
                result = code == 403 ? "كلمة مرور الإدارة غير صحيحة" : "رفض الخادم الرفع (" + code + ")";
            } catch (Exception e) { result = "تعذر الاتصال بالخادم؛ تحقق من الإنترنت"; } finally { if (c != null) c.disconnect(); }
            String shown = result;
            // The panel may have been closed while the upload ran, so its views are left alone
            // once it is destroyed.
            runOnUiThread(() -> { if (isDestroyed()) return; message.setText(shown); upload.setEnabled(true); });
        });
    }

    /**
     * shutdown lets a running upload complete but accepts no new tasks.
     */
    @Override public void onDestroy() { uploads.shutdown(); super.onDestroy(); }
}
