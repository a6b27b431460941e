/*
 * Builds one of two read-only lists from the shared preferences: the download and install log that
 * Store.record writes, or the announcements that Store.catalog saves. The "messages" extra chooses
 * the title, the preference key, the empty-list text and how each entry is drawn. Nothing is
 * fetched here; the screen shows only what was saved before it opened.
 */
package com.prineren.familystore;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The download and install log, or with the extra "messages" the library's announcements. */
public class RecordsActivity extends Activity {
    /**
     * Converts dp to pixels; at density 3.0, dp(8) gives 24.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView text(String value, int sizeSp) { TextView view=new TextView(this); view.setText(value); view.setTextColor(0xFF244754); view.setTextSize(sizeSp); view.setPadding(0,dp(8),0,dp(8)); return view; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFFFFFAF0); getWindow().setNavigationBarColor(0xFFFFFAF0);
        ScrollView root = new ScrollView(this); root.setBackgroundColor(0xFFFFFAF0);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.setPadding(dp(22),dp(28),dp(22),dp(28)); root.addView(content); setContentView(root);
        Button back=new Button(this); back.setText("← العودة إلى المكتبة"); back.setAllCaps(false); back.setTextColor(0xFFFFFFFF); GradientDrawable d=new GradientDrawable(); d.setColor(0xFF2C8E79); d.setCornerRadius(dp(18)); back.setBackground(d); back.setOnClickListener(v -> finish()); content.addView(back);
        // Absent extra means the log.
        boolean messages = getIntent().getBooleanExtra("messages", false);
        TextView title = text(messages ? "إشعارات المكتبة" : "سجل التنزيل والتثبيت", 24); title.setTypeface(null, android.graphics.Typeface.BOLD); content.addView(title);
        JSONArray items;
        // A missing or corrupt saved value falls back to an empty list, which then shows the
        // empty-list text.
        try { items = new JSONArray(Store.prefs(this).getString(messages ? "announcements" : "records", "[]")); } catch (Exception e) { items = new JSONArray(); }
        if (items.length() == 0) content.addView(text(messages ? "لا توجد إشعارات من المكتبة بعد" : "لا يوجد شيء في السجل بعد", 16));
        // The log is kept oldest first, so it is listed from its end.
        for (int i = 0; i < items.length(); i++) {
            // Log entries are plain strings; with 3 entries, i = 0 shows index 2, the newest.
            if (!messages) { content.addView(text(items.optString(items.length() - 1 - i), 15)); continue; }
            // Announcements keep server order, each an object with title and text.
            JSONObject item = items.optJSONObject(i);
            // Non-object entries are skipped without a row.
            if (item == null) continue;
            TextView head = text(item.optString("title"), 17); head.setTypeface(null, android.graphics.Typeface.BOLD); content.addView(head);
            content.addView(text(item.optString("text"), 15));
        }
    }
}
