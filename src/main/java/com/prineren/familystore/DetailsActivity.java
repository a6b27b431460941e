/*
 * Shows one catalog app's details page and lets the user install, update or open it. onCreate
 * parses the app JSON passed in the launching intent and builds the whole layout in code. update()
 * maps the stored transfer state and the installed version onto the progress bar, status text and
 * action button. install() runs Store.install on a single background thread. image() fetches icons
 * and screenshots into a hash-named cache on a two-thread pool. The page refreshes through a
 * preferences listener that is active only between onResume and onPause.
 */
package com.prineren.familystore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class DetailsActivity extends Activity {
    /**
     * A single thread runs installs one after another, so a second tap cannot start a parallel
     * install for this screen.
     */
    ExecutorService downloads = Executors.newSingleThreadExecutor();
    ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * Reacts only to the key "transfer_" plus this app's package, so changes to other apps'
     * transfers do not redraw this page.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener =
            (sharedPreferences, key) -> { if (key != null && this.app != null && key.equals("transfer_" + this.app.optString("package"))) runOnUiThread(this::update); };
    boolean resumed;
    JSONObject app;
    Button action;
    ProgressBar bar;
    TextView progress;
    LinearLayout content;

    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 2.0, dp(8) gives 16 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView text(String value, int sizeSp) { TextView view=new TextView(this); view.setText(value); view.setTextColor(0xFF244754); view.setTextSize(sizeSp); view.setPadding(0,dp(8),0,dp(8)); return view; }
    Button button(String value, Runnable run) { Button b=new Button(this); b.setText(value); b.setAllCaps(false); b.setTextColor(0xFFFFFFFF); GradientDrawable d=new GradientDrawable(); d.setColor(0xFF2C8E79); d.setCornerRadius(dp(18)); b.setBackground(d); b.setPadding(dp(12),dp(8),dp(12),dp(8)); b.setOnClickListener(v -> run.run()); return b; }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(0xFFFFFAF0); getWindow().setNavigationBarColor(0xFFFFFAF0);
        ScrollView root = new ScrollView(this); root.setBackgroundColor(0xFFFFFAF0);
        // Right-to-left direction puts the header icon and text on the right side of each row.
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); content.setPadding(dp(22),dp(28),dp(22),dp(28)); root.addView(content); setContentView(root);
        content.addView(button("← العودة إلى المكتبة", this::finish));
        try {
            // A malformed or absent "app" extra throws here and falls through to the catch, which
            // shows only the error text under the back button.
            app = new JSONObject(getIntent().getStringExtra("app"));
            // Fails early when the entry has no package name
            app.getString("package");
            LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this); icon.setContentDescription("أيقونة " + app.getString("name")); icon.setImageResource(android.R.drawable.ic_menu_agenda); header.addView(icon, new LinearLayout.LayoutParams(dp(80),dp(80)));
            // When icon_sha256 is present, getString throws if icon_url is missing, and the catch
            // replaces the rest of the page.
            if (app.has("icon_sha256")) image(app.getString("icon_url"), app.getString("icon_sha256"), icon);
            TextView title = text(app.getString("name"), 26); title.setTypeface(null, android.graphics.Typeface.BOLD); header.addView(title, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); content.addView(header);
            // Size is stored in bytes and shown in MiB with one decimal, e.g. 15,728,640 /
            // 1,048,576 = 15.0; Locale.ROOT keeps the decimal point a dot.
            content.addView(text("الإصدار " + app.optString("version_name") + " · " + String.format(Locale.ROOT, "%.1f م.ب", app.optLong("size") / 1048576.0), 14));
            progress = text("", 14); content.addView(progress);
            bar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); content.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT,dp(8)));
            action = button("إضافة التطبيق", this::install); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(54)); p.topMargin=dp(14); content.addView(action, p);
            content.addView(text("عن التطبيق", 21));
            content.addView(text(app.optString("description", "اكتشف وتعلّم مع مكتبة حياة"), 16));
            JSONArray screenshots = app.optJSONArray("screenshots");
            if (screenshots != null && screenshots.length() > 0) {
                content.addView(text("صور التطبيق", 21));
                HorizontalScrollView gallery=new HorizontalScrollView(this); LinearLayout row=new LinearLayout(this); gallery.addView(row);
                // Each screenshot must carry url and sha256, because getString throws without
                // them; a caption line is added only when the caption is non-empty.
                for (int i=0; i<screenshots.length(); i++) { JSONObject screenshot=screenshots.getJSONObject(i); LinearLayout block=new LinearLayout(this); block.setOrientation(LinearLayout.VERTICAL); ImageView photo=new ImageView(this); photo.setScaleType(ImageView.ScaleType.FIT_CENTER); photo.setContentDescription(screenshot.optString("caption", "صورة من التطبيق")); block.addView(photo,new LinearLayout.LayoutParams(dp(210),dp(360))); if (!screenshot.optString("caption").isEmpty()) block.addView(text(screenshot.optString("caption"), 13)); LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(dp(220),WRAP_CONTENT); p2.setMarginEnd(dp(12)); row.addView(block,p2); image(screenshot.getString("url"), screenshot.getString("sha256"), photo); }
                content.addView(gallery);
            }
            content.addView(text("سجل التحديثات", 21));
            JSONArray history = app.optJSONArray("history");
            // With no history array, the single "notes" field stands in; otherwise each entry
            // shows version and date in bold, then its notes or a default line.
            if (history == null || history.length() == 0) content.addView(text(app.optString("notes", "تحسينات وتحديثات التطبيق"), 15));
            else for (int i=0;i<history.length();i++){JSONObject h=history.getJSONObject(i); TextView v=text(h.optString("version_name")+" · "+h.optString("date"),16); v.setTypeface(null,android.graphics.Typeface.BOLD); content.addView(v); content.addView(text(h.optString("notes").isEmpty()?"تحسينات وتحديثات التطبيق":h.optString("notes"),15));}
            // Sets the initial button and progress state from data that is already stored.
            update();
        } catch (Exception ex) { content.addView(text("تعذر عرض التفاصيل. حدّث قائمة المكتبة وحاول مجددًا.", 16)); }
    }
    private void update() {
        // If onCreate failed before the button was built, calls from onResume or the listener stop
        // here.
        if (app == null || action == null) return;
        String pkg=app.optString("package"); JSONObject transfer=Transfer.get(this,pkg); progress.setText(Transfer.label(transfer));
        // The bar is indeterminate unless the stage is "downloading", and the percentage is
        // bytes*100/total; e.g. 5,242,880 of 10,485,760 bytes gives 50. A total of 0 shows 0%.
        boolean working=Transfer.busy(transfer); bar.setVisibility(working?View.VISIBLE:View.GONE); bar.setIndeterminate(!transfer.optString("stage").equals("downloading")); bar.setProgress(transfer.optLong("total")>0?(int)(transfer.optLong("bytes")*100/transfer.optLong("total")):0); action.setEnabled(!working);
        // Label precedence: working, then waiting approval, then installed at or above the catalog
        // version_code (open), then an older install (update), otherwise add; e.g. installed 3
        // with version_code 5 gives update.
        long installed=Store.installed(this,pkg); action.setText(working?"جارٍ التجهيز…":transfer.optString("stage").equals("waiting")?"إكمال التثبيت":installed>=app.optLong("version_code")?"افتح التطبيق":installed>0?"تحديث التطبيق":"أضف إلى مكتبتي");
    }
    private void install() {
        // A pending approval is resumed first; if the installed version is already current, the
        // app is launched when it has a launcher intent and nothing is downloaded.
        String pkg=app.optString("package"); if (Transfer.continueApproval(this,pkg)) return; if (Store.installed(this,pkg)>=app.optLong("version_code")) { Intent launch=getPackageManager().getLaunchIntentForPackage(pkg); if (launch!=null) startActivity(launch); return; }
        // Without permission to request installs, the user is sent to this app's unknown-sources
        // settings and no download starts.
        if (!getPackageManager().canRequestPackageInstalls()) { new AlertDialog.Builder(this).setTitle("السماح بالتثبيت").setMessage("اسمح لمكتبة حياة بتثبيت التطبيقات بمساعدة الوالد، ثم عد لإكمال الإضافة.").setPositiveButton("الإعدادات", (dialog,which)->startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName())))).setNegativeButton("لاحقًا",null).show(); return; }
        // Disabled at once so repeated taps cannot queue more installs before update() runs again.
        action.setEnabled(false);
        // Errors appear as a dialog with the exception message unless the activity is gone; the
        // finally block refreshes the button either way.
        downloads.submit(() -> { try { Store.install(this,app,false); } catch (Exception ex) { runOnUiThread(()->{ if (!isDestroyed()) new AlertDialog.Builder(this).setTitle("تعذر تجهيز التطبيق").setMessage(ex.getMessage()).setPositiveButton("حسنًا",null).show(); }); } finally { runOnUiThread(this::update);} });
    }
    private void image(String url, String sha, ImageView view) {
        // Only a 64-character lowercase hex hash is accepted; any other value leaves the
        // placeholder image.
        if (!sha.matches("[a-f0-9]{64}")) return;
        images.submit(() -> {
            HttpsURLConnection c=null; File temp=null;
            // Files are named by their hash, so a file already in the cache is decoded without any
            // network request.
            try { File cache=new File(getCacheDir(),"media"); cache.mkdirs(); File file=new File(cache,sha);
                // Downloads go to a temp file capped at 2 MiB (2,097,152 bytes). A digest mismatch
                // or a failed rename throws. Clearing temp after the rename stops the finally
                // block from deleting the stored file.
                if (!file.isFile()) { temp=File.createTempFile("photo-",".tmp",cache); c=Store.connection(this,url); MessageDigest md=MessageDigest.getInstance("SHA-256"); try (InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(temp)) { byte[] b=new byte[8192]; int n,total=0; while((n=in.read(b))!=-1){total+=n; if(total>2*1024*1024) throw new IOException(); out.write(b,0,n); md.update(b,0,n);} } if(!sha.equals(Store.hex(md.digest())) || !temp.renameTo(file)) throw new IOException(); temp=null; }
                // Images wider or taller than 2200 px are rejected. A side over 1100 px decodes at
                // half size, e.g. 1600×900 becomes 800×450.
                BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeFile(file.getPath(),bounds); if (bounds.outWidth<1 || bounds.outWidth>2200 || bounds.outHeight>2200) throw new IOException(); BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=bounds.outWidth>1100||bounds.outHeight>1100?2:1; Bitmap bitmap=BitmapFactory.decodeFile(file.getPath(),options); if(bitmap!=null) runOnUiThread(()->{ if(!isDestroyed()) view.setImageBitmap(bitmap); });
            } catch (Exception ignored) { runOnUiThread(()->{ if(!isDestroyed()) view.setContentDescription("تعذر تحميل الصورة؛ تحقق من الإنترنت"); }); } finally { if(c!=null)c.disconnect(); if(temp!=null)temp.delete(); }
        });
    }
    /**
     * Calling update here picks up transfer changes made while the listener was off.
     */
    @Override public void onResume() { super.onResume(); resumed=true; Store.prefs(this).registerOnSharedPreferenceChangeListener(listener); update(); }
    @Override public void onPause() { resumed=false; Store.prefs(this).unregisterOnSharedPreferenceChangeListener(listener); super.onPause(); }
    /**
     * shutdownNow interrupts image loads, while shutdown lets an install that is already running
     * finish.
     */
    @Override public void onDestroy() { images.shutdownNow(); downloads.shutdown(); super.onDestroy(); }
}
