/*
 * Builds a library screen entirely in code: a right-to-left scrolling column that shows either a
 * two-column grid of catalog cards or a settings page, rebuilt by library() and settings()
 * respectively. At creation the catalog comes from saved preferences or, failing that, from an
 * embedded starter resource. refresh() then fetches a new catalog on a two-thread pool, with a
 * 15-second timeout guarded by refreshId. Installs and update checks go through Store on a
 * single-thread executor, and icons are downloaded on a separate pool, checked against a SHA-256
 * digest and cached. A preference listener, active between onResume and onPause, repaints
 * per-package progress whenever a "transfer_" key changes.
 */
package com.prineren.familystore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Single worker thread, so install preparation, background update checks and library-update
     * checks run one at a time in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Two threads for icon downloads, kept apart from catalog and install work so slow icons do
     * not delay them.
     */
    private final ExecutorService icons = Executors.newFixedThreadPool(2);
    /**
     * The SynchronousQueue holds no waiting tasks and the pool caps at two threads, so a third
     * fetch submitted while two are still running is rejected rather than queued; refresh()
     * catches that RejectedExecutionException.
     */
    private final ExecutorService catalogs =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<>());
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The most recently submitted catalog fetch, kept so the timeout can cancel it with
     * interruption.
     */
    private Future<?> catalogTask;
    private LinearLayout content;
    private TextView status;
    private LinearLayout grid;
    private LinearLayout updatesPanel;
    /**
     * refresh() calls this on a catalog thread; by default it asks Store for the catalog. The
     * field is not final, so the fetch can be replaced without touching refresh().
     */
    private java.util.concurrent.Callable<JSONArray> catalogSource = () -> Store.catalog(this);
    /**
     * Incremented by each refresh, by a firing timeout and by onDestroy. Each callback posted by a
     * fetch compares the id it captured and drops itself on mismatch, so only the newest live
     * fetch can change the screen.
     */
    private int refreshId = 0;
    /**
     * True from the start of a refresh until success, failure, timeout or rejection; while true,
     * further refresh calls return at once.
     */
    private boolean refreshing = false;
    /**
     * When non-empty, render() shows this text in the status line instead of the catalog summary.
     */
    private String catalogMessage = "";
    /**
     * True while the catalog is the embedded starter list. install(), details() and the update
     * panel refuse to act until a successful network refresh clears it.
     */
    private boolean starter = false;
    private final int ink = 0xff244754;
    private final int green = 0xff2c8e79;
    private final int cream = 0xfffffaf0;
    private final int[] colors = {0xffe9f3d9, 0xffffedd0, 0xffe1ecff, 0xffffe5e9};
    /**
     * Volatile because updateLibrary() replaces this array from the executor thread while the UI
     * thread reads it.
     */
    private volatile JSONArray catalog = new JSONArray();
    private boolean onlyInstalled = false;
    private boolean settingsVisible = false;
    private boolean permissionFlow = false;
    private boolean hasPaused = false;
    /**
     * These three maps are keyed by package name, filled by card() and cleared by every render(),
     * so updateProgress() only reaches views that belong to the current grid.
     */
    private final Map<String, TextView> progressLabels = new HashMap<>();
    private final Map<String, Button> progressButtons = new HashMap<>();
    private final Map<String, ProgressBar> progressBars = new HashMap<>();
    /**
     * The package named by the "detail_package" intent extra; it is null when the extra is absent
     * and is emptied once its details screen has opened.
     */
    private String pendingDetail = "";
    // يحدّث تقدّم التنزيل عند تغيّر حالة أي نقل محفوظة.
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener progressListener = (prefs, key) -> {
        if (key != null && key.startsWith("transfer_")) {
            // Posted to the main looper so the view changes happen on the UI thread; the key
            // suffix is the package name, so "transfer_com.a.b" updates the card for "com.a.b".
            ui.post(() -> {
                updateProgress(key.substring("transfer_".length()));
                // The updates panel is rebuilt only while the library screen is showing, because
                // settings() detaches it from content.
                if (!settingsVisible) renderUpdates();
            });
        }
    };
    /**
     * Incremented by library() and settings(); an icon download captures it and only applies its
     * bitmap if no rebuild has happened since.
     */
    private int screen = 0;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the installed-only filter and any permission chain in progress after the
        // activity is recreated.
        if (state != null) {
            onlyInstalled = state.getBoolean("installed_filter");
            permissionFlow = state.getBoolean("permission_flow");
        }
        getWindow().setStatusBarColor(cream);
        getWindow().setNavigationBarColor(cream);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(cream);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(28));
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        scroll.addView(content);
        setContentView(scroll);
        boolean hasCatalog = false;
        try {
            // The "[]" default lets parsing succeed when nothing is saved. If a saved value fails
            // to parse, the next line is skipped, hasCatalog stays false and the starter list is
            // tried instead.
            catalog = new JSONArray(Store.prefs(this).getString("catalog", "[]"));
            hasCatalog = Store.prefs(this).contains("catalog");
        } catch (Exception ignored) {}
        // عند غياب قائمة محفوظة نعرض القائمة الأولية المضمّنة في التطبيق.
        if (!hasCatalog) {
            // The raw resource is looked up by name; if it is missing or its content does not
            // parse, the exception is swallowed and the catalog stays empty.
            try (java.io.InputStream input =
                         getResources().openRawResource(getResources().getIdentifier("starter_catalog", "raw", getPackageName())); java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream()) {
                byte[] part = new byte[4096];
                for (int read; (read = input.read(part)) != -1; ) buffer.write(part, 0, read);
                catalog = new JSONArray(buffer.toString("UTF-8"));
                // Set only after the starter list parsed, so an empty catalog is never marked as
                // the starter list.
                starter = true;
            } catch (Exception ignored) {}
        }
        pendingDetail = getIntent().getStringExtra("detail_package");
        Store.schedule(this);
        // The views must exist before refresh(), which renders into status and grid right away.
        library();
        refresh();
        // First attempt uses the saved or starter catalog; refresh() tries again once a fetched
        // catalog arrives.
        openPendingDetail();
        // Posted to the view queue so the first-run dialog appears after the layout is attached.
        if (!Store.prefs(this).getBoolean("setup_seen", false)) content.post(this::welcome);
    }

    /**
     * Converts density-independent units to pixels, rounded; with a density of 2.0, dp(20) gives
     * 40.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView text(String value, int sp) {
        TextView textView = new TextView(this);
        textView.setText(value);
        textView.setTextSize(sp);
        textView.setTextColor(ink);
        textView.setGravity(Gravity.START);
        textView.setPadding(0, dp(5), 0, dp(5));
        return textView;
    }

    private TextView title(String value, int sp) {
        TextView textView = text(value, sp);
        textView.setTypeface(null, android.graphics.Typeface.BOLD);
        return textView;
    }

    /**
     * Primary buttons get white text on green, the others green text on a pale green fill; both
     * have a 48 dp minimum height.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setTextColor(primary ? 0xffffffff : green);
        button.setBackground(background(primary ? green : 0xffe6f0e8, 16));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(7), dp(12), dp(7));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Adds a 1-pixel-wide empty view whose height makes the vertical spacing.
     */
    private void gap(LinearLayout parent, int size) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(size)));
    }

    /**
     * Rebuilds the whole library screen from scratch; both tab buttons call it again after
     * flipping the filter, and the bump of screen makes pending icon loads for the old cards
     * discard their results.
     */
    private void library() {
        screen++;
        settingsVisible = false;
        content.removeAllViews();

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        logo.setContentDescription("شعار مكتبة حياة");
        bar.addView(logo, new LinearLayout.LayoutParams(dp(47), dp(47)));
        bar.addView(title("مكتبة حياة", 18), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        bar.addView(button("الإعدادات", false, this::settings), new LinearLayout.LayoutParams(dp(108), dp(46)));
        content.addView(bar);

        gap(content, 12);
        content.addView(title("مكتبتي", 32));
        content.addView(text("أهلًا يا أبطال! تعلّموا، العبوا، واكتشفوا", 15));

        gap(content, 10);
        LinearLayout featured = new LinearLayout(this);
        featured.setOrientation(LinearLayout.VERTICAL);
        featured.setPadding(dp(16), dp(7), dp(16), dp(7));
        featured.setBackground(background(0xffdff0e5, 18));
        featured.addView(title("تطبيقات مختارة للأبطال والأصدقاء ✨", 16));
        content.addView(featured);

        gap(content, 16);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(48), 1);
        half.setMarginEnd(dp(8));
        tabs.addView(button("كل التطبيقات", !onlyInstalled, () -> {
            onlyInstalled = false;
            library();
        }), half);
        tabs.addView(button("تطبيقاتي", onlyInstalled, () -> {
            onlyInstalled = true;
            library();
        }), new LinearLayout.LayoutParams(0, dp(48), 1));
        content.addView(tabs);

        // A new status view is made on every rebuild; render() then fills its text.
        status = text("جارٍ جلب التطبيقات…", 13);
        status.setTextColor(0xff5b7474);
        status.setPadding(0, dp(16), 0, dp(10));
        content.addView(status);

        updatesPanel = new LinearLayout(this);
        updatesPanel.setOrientation(LinearLayout.VERTICAL);
        updatesPanel.setPadding(dp(14), dp(10), dp(14), dp(14));
        updatesPanel.setBackground(background(0xffffedd0, 18));
        content.addView(updatesPanel);

        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        content.addView(grid);
        // Runs after grid and updatesPanel exist, since render() and renderUpdates() write into
        // both.
        render();

        gap(content, 18);
        content.addView(button("تحديث قائمة التطبيقات ↻", false, this::refresh));
        gap(content, 10);
        content.addView(button("إشعارات المكتبة ✦", false,
                () -> startActivity(new Intent(this, RecordsActivity.class).putExtra("messages", true))));
    }

    /**
     * Does nothing while settings are shown or before library() has built the grid. Otherwise it
     * redraws the update panel, then lays out one card per catalog entry, skipping uninstalled
     * apps when the installed-only filter is on.
     */
    private void render() {
        if (settingsVisible || grid == null) return;
        renderUpdates();
        grid.removeAllViews();
        progressLabels.clear();
        progressButtons.clear();
        progressBars.clear();
        LinearLayout row = null;
        int visible = 0;
        for (int i = 0; i < catalog.length(); i++) {
            try {
                JSONObject app = catalog.getJSONObject(i);
                long installed = Store.installed(this, app.getString("package"));
                if (onlyInstalled && installed == 0) continue;
                // A new row starts at each even count of visible cards: cards 0 and 1 share the
                // first row, cards 2 and 3 the second.
                if (visible % 2 == 0) {
                    row = new LinearLayout(this);
                    row.setBaselineAligned(false);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                    rowParams.bottomMargin = dp(12);
                    grid.addView(row, rowParams);
                }
                LinearLayout.LayoutParams slot = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                // Only the first card of a row gets the end margin, which leaves the gap between
                // the two columns.
                if (visible % 2 == 0) slot.setMarginEnd(dp(10));
                row.addView(card(app, installed, visible), slot);
                visible++;
            } catch (Exception ignored) {}
        }
        // With an odd count, a weighted empty view fills the second slot so the last card keeps
        // half the width; three cards give a full row and a row holding one card plus the filler.
        if (visible % 2 == 1) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // This hint appears only when the filter hides every entry of a non-empty catalog.
        if (visible == 0 && catalog.length() > 0) {
            grid.addView(text("اختر تطبيقًا من «كل التطبيقات» لتبدأ رحلتك", 16));
        }
        // Status priority: a pending catalog message, then an empty catalog, then the starter
        // notice, then the filter message, then the app count.
        if (status != null) status.setText(!catalogMessage.isEmpty()
            ? catalogMessage : catalog.length() == 0 ? "لا توجد تطبيقات منشورة حاليًا"
            : starter ? "قائمة أولية محفوظة · اتصل لتحديثها"
            : onlyInstalled ? "تطبيقاتك جاهزة للاكتشاف" : "مكتبة حياة · " + catalog.length() + " تطبيقات");
    }

    private void renderUpdates() {
        updatesPanel.removeAllViews();
        // The starter list never offers updates; otherwise Updates decides which catalog entries
        // are newer than what is installed.
        JSONArray available = starter ? new JSONArray() : Updates.available(this, catalog);
        updatesPanel.setVisibility(available.length() == 0 ? View.GONE : View.VISIBLE);
        if (available.length() == 0) return;

        updatesPanel.addView(title("تحديثات متاحة ✦ " + available.length(), 19));
        updatesPanel.addView(text("إصدارات جديدة لتطبيقاتك جاهزة للتحديث", 14));
        // The note appears when the runtime notification permission is missing or the user has
        // turned notifications off for the app.
        if (!notifications()
                || !((android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled()) {
            updatesPanel.addView(text("إشعارات الهاتف مغلقة؛ التحديثات تظهر هنا دائمًا", 13));
        }
        for (int i = 0; i < available.length(); i++) {
            JSONObject app = available.optJSONObject(i);
            JSONObject job = Transfer.get(this, app.optString("package"));
            boolean busyJob = Transfer.busy(job);
            // While a transfer is busy its own label is shown; a job in the "waiting" stage offers
            // to finish the install; anything else offers a fresh update.
            String label = busyJob ? Transfer.label(job)
                    : job.optString("stage").equals("waiting") ? "إكمال التثبيت" : "تحديث الآن";
            updatesPanel.addView(text(app.optString("name") + " · الإصدار " + app.optString("version_name"), 16));
            Button update = button(label, true, () -> install(app));
            // Disabled while busy; the preference listener re-renders this panel when the transfer
            // state changes, which re-enables it.
            update.setEnabled(!busyJob);
            updatesPanel.addView(update, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
            gap(updatesPanel, 8);
        }
    }

    /**
     * Throws when name, package or version_code is missing; render() catches that and skips the
     * entry.
     */
    private LinearLayout card(JSONObject app, long installed, int index) throws Exception {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(12), dp(16), dp(12), dp(14));
        card.setBackground(background(0xffffffff, 24));
        card.setElevation(dp(1));

        FrameLayout iconFrame = new FrameLayout(this);
        // Background colour cycles by visible index. For example, index 5 uses colors[1].
        iconFrame.setBackground(background(colors[index % colors.length], 22));
        ImageView icon = new ImageView(this);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        icon.setContentDescription("أيقونة " + app.getString("name"));
        iconFrame.addView(icon, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        card.addView(iconFrame, new LinearLayout.LayoutParams(dp(82), dp(82)));
        // Sets a local icon at once and may start a background download that replaces it later.
        loadIcon(app, icon);

        gap(card, 8);
        // ارتفاع أدنى ثابت للاسم والوصف حتى تتساوى البطاقات في الصف
        TextView nameView = title(app.getString("name"), 18);
        nameView.setGravity(Gravity.CENTER);
        nameView.setMaxLines(2);
        nameView.setMinHeight(dp(56));
        card.addView(nameView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        String description = app.optString("description");
        TextView descriptionView = text(description.isEmpty() ? "اكتشف وتعلّم مع مكتبة حياة" : description, 13);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setMaxLines(2);
        descriptionView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        descriptionView.setMinHeight(dp(45));
        card.addView(descriptionView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Installed 3 against a catalog version 5 marks an update; installed 0 means not
        // installed, so neither update nor ready applies.
        boolean update = installed > 0 && installed < app.getLong("version_code");
        boolean ready = installed >= app.getLong("version_code");
        TextView state = text(ready ? "جاهز للفتح ✓" : update ? "تحديث جديد ✦" : "لنبدأ مغامرة جديدة", 12);
        state.setTextColor(green);
        state.setGravity(Gravity.CENTER);
        card.addView(state);

        gap(card, 8);
        String packageName = app.getString("package");
        TextView progressText = text("", 12);
        progressText.setGravity(Gravity.CENTER);
        card.addView(progressText);
        progressLabels.put(packageName, progressText);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        card.addView(progressBar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)));
        progressBars.put(packageName, progressBar);
        // The click reads the installed version again instead of using the value captured at
        // render time, so an install finished since then opens the app.
        Button install = button(ready ? "افتح التطبيق" : update ? "حدّث التطبيق" : "أضف إلى مكتبتي", true, () -> {
            // When Transfer reports that it has resumed a pending approval for this package, the
            // click does nothing else.
            if (Transfer.continueApproval(this, packageName)) return;
            if (Store.installed(this, packageName) >= app.optLong("version_code")) open(app);
            else install(app);
        });
        card.addView(install, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        progressButtons.put(packageName, install);
        // Applies the current transfer state to the new card straight away instead of waiting for
        // the next preference change.
        updateProgress(packageName);

        gap(card, 6);
        card.addView(button("التفاصيل والصور", false, () -> details(app)), new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
        return card;
    }

    /**
     * The launch intent is null when the package is not installed or has no launchable activity;
     * both cases end in the same toast.
     */
    private void open(JSONObject app) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage(app.getString("package"));
            if (intent != null) startActivity(intent);
            else toast("تعذر فتح التطبيق");
        } catch (Exception e) { toast("تعذر فتح التطبيق"); }
    }

    private void refresh() {
        // لا نبدأ تحديثًا جديدًا قبل انتهاء السابق؛ تنتهي المحاولة بمهلة 15 ثانية.
        if (refreshing || isDestroyed()) return;
        refreshing = true;
        // Captures this attempt's id so its timeout and result callbacks can tell whether a newer
        // attempt or onDestroy has superseded them.
        final int current = ++refreshId;
        catalogMessage = "جارٍ تحديث المكتبة…";
        render();
        // A one-element holder lets the worker's posted callbacks reach the timeout runnable to
        // cancel it.
        final Runnable[] timeout = new Runnable[1];
        timeout[0] = () -> {
            // A timeout left over from an earlier attempt, or one that arrives after the fetch
            // already finished, is ignored.
            if (current != refreshId || !refreshing) return;
            // Bumping the id makes any late result from the cancelled fetch drop itself at its id
            // check.
            refreshId++;
            refreshing = false;
            if (catalogTask != null) catalogTask.cancel(true);
            catalogFailure("استغرق الاتصال وقتًا طويلًا");
        };
        // 15,000 ms, the 15-second limit on the whole fetch.
        ui.postDelayed(timeout[0], 15_000);
        try {
            catalogTask = catalogs.submit(() -> {
            try {
                // Runs on a catalog thread; the result and any error are handed back to the main
                // looper below.
                final JSONArray result = catalogSource.call();
                ui.post(() -> {
                    if (isDestroyed() || current != refreshId) return;
                    ui.removeCallbacks(timeout[0]);
                    refreshing = false;
                    catalog = result;
                    starter = false;
                    catalogMessage = "";
                    // Redraws whichever screen is currently showing, so a refresh that ends on the
                    // settings page does not draw the grid.
                    if (settingsVisible) settings(); else render();
                    openPendingDetail();
                    // The automatic update pass runs on the single worker thread with the freshly
                    // fetched list.
                    executor.submit(() -> checkUpdates(result));
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (isDestroyed() || current != refreshId) return;
                    ui.removeCallbacks(timeout[0]);
                    refreshing = false;
                    catalogFailure(connectionMessage(error));
                });
            }
        });
        } catch (RejectedExecutionException closing) {
            ui.removeCallbacks(timeout[0]);
            refreshing = false;
            catalogFailure("الاتصال السابق لم ينتهِ بعد؛ أعد المحاولة قريبًا");
        }
    }

    /**
     * Picks a user message from the exception: a message containing "401" is checked first, then
     * unknown host, TLS failure and socket timeout, with a general message for anything else.
     */
    private String connectionMessage(Exception error) {
        String message = error.getMessage();
        if (message != null && message.contains("401")) return "رفض الخادم اتصال المكتبة؛ أعد المحاولة أو حدّث المكتبة من apps.kids-library.example";
        if (error instanceof java.net.UnknownHostException) return "تعذر الوصول إلى عنوان المكتبة";
        if (error instanceof javax.net.ssl.SSLException) return "تعذر إنشاء اتصال آمن؛ تحقق من تاريخ الهاتف";
        if (error instanceof java.net.SocketTimeoutException) return "استغرق الاتصال وقتًا طويلًا";
        return "تعذر الاتصال بالمكتبة";
    }

    /**
     * Keeps whatever catalog is already shown and notes that the saved list is on screen when it
     * is non-empty; the message is also passed to Store.record.
     */
    private void catalogFailure(String message) {
        catalogMessage = message + (catalog.length() > 0 ? " · نعرض القائمة المحفوظة" : "")
                + "\nتحقق من الإنترنت ثم اضغط تحديث القائمة";
        Store.record(this, message);
        render();
    }

    /**
     * Runs on the worker thread. Without permission to install packages it does nothing. For each
     * installed app older than its catalog entry it calls Store.install with true, unlike the
     * manual path, which passes false.
     */
    private void checkUpdates(JSONArray apps) {
        if (!getPackageManager().canRequestPackageInstalls()) return;
        for (int i = 0; i < apps.length(); i++) {
            try {
                JSONObject app = apps.getJSONObject(i);
                long installed = Store.installed(this, app.getString("package"));
                if (installed > 0 && installed < app.getLong("version_code")) {
                    Store.install(this, app, true);
                }
            } catch (Exception e) {
                Store.record(this, e.getMessage());
                // The first failing entry stops the loop, so later apps wait for the next pass,
                // but the library check below still runs.
                break;
            }
        }
        // ثم نتحقق من إصدار أحدث للمكتبة نفسها.
        try {
            JSONObject libraryUpdate = Store.libraryUpdate(this);
            if (libraryUpdate != null) Store.install(this, libraryUpdate, true);
        } catch (Exception e) {
            Store.record(this, e.getMessage());
        }
    }

    /**
     * Checks run in this order: the starter list forces a refresh instead, missing install
     * permission shows a dialog that opens the system setting with request 21, and a pending
     * approval is resumed before any new download is queued.
     */
    private void install(JSONObject app) {
        if (starter) {
            toast("حدّث القائمة عبر الإنترنت أولًا للتأكد من أحدث التطبيقات");
            refresh();
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                .setTitle("نحتاج مساعدة الوالد")
                .setMessage("اسمح لمكتبة حياة بتثبيت التطبيقات، ثم عد واضغط إضافة التطبيق.")
                .setPositiveButton("فتح الإعدادات", (d, w) -> installPermission(21))
                .setNegativeButton("لاحقًا", null)
                .show();
            return;
        }
        if (Transfer.continueApproval(this, app.optString("package"))) return;
        toast("جارٍ تجهيز تطبيقك…");
        executor.submit(() -> {
            try {
                Store.install(this, app, false);
                // Store.install runs on the worker thread, so the result toast and the error
                // dialog go back through runOnUiThread.
                runOnUiThread(() -> toast("تطبيقك جاهز لإكمال التثبيت"));
            } catch (Exception e) {
                // The destroyed check keeps the dialog from being shown on an activity that is
                // already gone.
                runOnUiThread(() -> { if (!isDestroyed()) new AlertDialog.Builder(this)
                        .setTitle("تعذر تجهيز التطبيق")
                        .setMessage(e.getMessage())
                        .setPositiveButton("حسنًا", null).show(); });
            }
        });
    }

    /**
     * Below Android 13 posting notifications needs no runtime permission, so the method reports it
     * as granted.
     */
    private boolean notifications() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every exit (setup, browse now, or cancel) sets "setup_seen", so onCreate shows this dialog
     * only once. The setup button starts a chain: install permission with request 20, then
     * onActivityResult, then the notification request 12, then finishSetup().
     */
    private void welcome() {
        new AlertDialog.Builder(this)
            .setTitle("لنجهّز مكتبتك ✨")
            .setMessage("بمساعدة الوالد، نحتاج السماح بتثبيت التطبيقات وإرسال إشعارات تحديثها.\n\nتستطيع تصفح المكتبة الآن، والتطبيقات الجديدة تحتاج موافقة عند تثبيتها أول مرة.")
            .setPositiveButton("تجهيز المكتبة", (d, w) -> {
                Store.prefs(this).edit().putBoolean("setup_seen", true).apply();
                permissionFlow = true;
                if (!getPackageManager().canRequestPackageInstalls()) installPermission(20);
                else notificationPermission();
            })
            .setNegativeButton("تصفح الآن", (d, w) ->
                    Store.prefs(this).edit().putBoolean("setup_seen", true).apply())
            .setOnCancelListener(d -> Store.prefs(this).edit().putBoolean("setup_seen", true).apply())
            .show();
    }

    /**
     * Request 20 continues the setup chain when it returns; request 21 only redraws. If the
     * settings screen cannot be opened, the chain is abandoned.
     */
    private void installPermission(int requestCode) {
        try {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getPackageName())), requestCode);
        } catch (Exception e) {
            permissionFlow = false;
            toast("اطلب من الوالد السماح بالتثبيت من إعدادات الجهاز");
        }
    }

    private void notificationPermission() {
        if (!notifications()) {
            // Recorded before asking, so the settings button later opens the system notification
            // settings instead of requesting again.
            Store.prefs(this).edit().putBoolean("notification_asked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12);
        } else finishSetup();
    }

    /**
     * Ends the permission chain, calls Store.schedule again now that permissions may have changed,
     * and redraws the current screen.
     */
    private void finishSetup() {
        permissionFlow = false;
        Store.schedule(this);
        if (settingsVisible) settings(); else render();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 20 continues to notifications only while a setup chain is active, which onCreate
        // restores across recreation.
        if (request == 20) {
            if (permissionFlow) notificationPermission();
        } else if (request == 21) {
            if (settingsVisible) settings(); else render();
        } else if (request == 31) {
            library();
            refresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Setup finishes whether or not the notification permission was granted.
        if (request == 12) finishSetup();
    }

    /**
     * Replaces the library views with a settings page. It is rebuilt again whenever a refresh or
     * permission result arrives while it is showing, so its permission and version lines stay
     * current.
     */
    private void settings() {
        screen++;
        settingsVisible = true;
        content.removeAllViews();
        content.addView(button("← العودة إلى مكتبتي", false, this::library));

        gap(content, 20);
        content.addView(title("إعدادات المكتبة", 28));
        content.addView(text("جهّزها مرة واحدة بمساعدة الوالد", 16));

        gap(content, 16);
        content.addView(title("تثبيت التطبيقات", 20));
        content.addView(text(getPackageManager().canRequestPackageInstalls()
                ? "مسموح ✓" : "السماح مطلوب لإضافة التطبيقات وتحديثها", 15));
        content.addView(button("إعداد السماح بالتثبيت", false,
                () -> installPermission(21)));

        gap(content, 18);
        content.addView(title("إشعارات التحديث", 20));
        content.addView(text(!notifications()
                ? "تخبرك باكتمال التحديث أو بطلب موافقة من النظام" : "مسموح ✓", 15));
        content.addView(button("إعداد إشعارات التحديث", false, () -> {
            // The runtime request is used only once on Android 13 and later; after that, or on
            // older versions, the system notification settings for this app open instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifications()
                    && !Store.prefs(this).getBoolean("notification_asked", false)) {
                notificationPermission();
            } else startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        }));

        gap(content, 20);
        content.addView(button("سجل التنزيل والتثبيت", false,
                () -> startActivity(new Intent(this, RecordsActivity.class))));

        gap(content, 18);
        content.addView(title("أخبار المكتبة", 20));
        content.addView(text(Store.prefs(this).getString("push_state",
                "الإشعارات الفورية تنتظر إعداد Firebase؛ تنبيهات الفحص الدوري جاهزة"), 14));
        content.addView(button("عرض إشعارات المكتبة", false,
                () -> startActivity(new Intent(this, RecordsActivity.class).putExtra("messages", true))));

        gap(content, 18);
        content.addView(title("التحديث التلقائي", 20));
        content.addView(text("نفحص التطبيقات المثبتة والمكتبة نفسها كل نحو 6 ساعات عبر Wi-Fi، "
                + "ونطلب تحديثها تلقائيًا عندما يسمح أندرويد. قد تؤخر إعدادات البطارية الفحص، "
                + "وقد يطلب أندرويد أو Family Link موافقة إضافية.", 15));

        gap(content, 18);
        content.addView(title("تحديث تطبيق المكتبة", 20));
        content.addView(text("الإصدار المثبت: " + Store.versionName(this), 15));
        // A non-null result changes both the version line and the button text, which then offers
        // to install the update.
        JSONObject libraryUpdate = Store.libraryUpdate(this);
        if (libraryUpdate != null) {
            content.addView(text("متاح إصدار " + libraryUpdate.optString("version_name"), 15));
        }
        content.addView(button(libraryUpdate == null ? "التحقق من تحديث المكتبة" : "تحديث المكتبة الآن",
                false, this::updateLibrary));

        gap(content, 20);
        content.addView(title("إدارة مكتبة حياة", 20));
        content.addView(text("للناشر: ارفع التطبيق مرة واحدة لتحديث المكتبة والموقع معًا. الدخول بكلمة مرور الإدارة.", 15));
        content.addView(button("فتح لوحة الإدارة", false,
                () -> startActivityForResult(new Intent(this, AdminActivity.class), 31)));

        // The last result saved under "status" is shown only when non-empty.
        String last = Store.prefs(this).getString("status", "");
        if (!last.isEmpty()) {
            content.addView(text("آخر نتيجة: " + last, 14));
        }
        gap(content, 14);
        content.addView(text("مكتبة حياة · " + Store.versionName(this), 13));
    }

    /**
     * Fetches a fresh catalog on the worker thread and asks Store whether a newer library build
     * exists. The catalog field is replaced without re-rendering the grid.
     */
    private void updateLibrary() {
        toast("جارٍ فحص تحديث المكتبة…");
        executor.submit(() -> {
            try {
                catalog = Store.catalog(this);
                JSONObject update = Store.libraryUpdate(this);
                if (update == null) {
                    runOnUiThread(() -> {
                        toast("المكتبة على أحدث إصدار ✓");
                        if (settingsVisible) settings();
                    });
                } else {
                    // A found update goes through install(), so the starter and permission checks
                    // apply to it as well.
                    runOnUiThread(() -> { if (!isDestroyed()) install(update); });
                }
            } catch (Exception e) {
                runOnUiThread(() -> toast("تعذر فحص التحديث · أعد المحاولة عند الاتصال"));
            }
        });
    }

    /**
     * Shows an icon immediately: a bundled drawable named after the package with dots replaced, so
     * "com.a.b" looks for "icon_com_a_b"; otherwise the installed app's icon; otherwise a system
     * placeholder. A remote icon is then fetched only when the entry has both a URL and a digest.
     */
    private void loadIcon(JSONObject app, ImageView target) throws Exception {
        String packageName = app.getString("package");
        int bundled = getResources().getIdentifier("icon_" + packageName.replace('.', '_'),
                "drawable", getPackageName());
        if (bundled != 0) target.setImageResource(bundled);
        else {
            try {
                target.setImageDrawable(getPackageManager().getApplicationIcon(packageName));
            } catch (Exception ignored) {
                target.setImageResource(android.R.drawable.ic_menu_agenda);
            }
        }

        String digest = app.optString("icon_sha256");
        String url = app.optString("icon_url");
        // The digest must be exactly 64 lowercase hex characters, which also makes it usable as a
        // file name.
        if (!digest.matches("[a-f0-9]{64}") || url.isEmpty()) return;
        final int current = screen;
        icons.submit(() -> {
            File file = null;
            File temporary = null;
            HttpsURLConnection connection = null;
            try {
                File directory = new File(getCacheDir(), "icons");
                directory.mkdirs();
                // The cache file is named by its digest, so an icon already on disk is decoded
                // without any download, and entries with the same digest share one file.
                file = new File(directory, digest + ".png");
                if (!file.isFile()) {
                    // Downloads into a temporary file and renames it only after checking, so a
                    // partial or mismatched download never appears under the final name.
                    temporary = File.createTempFile("icon-", ".png", directory);
                    connection = Store.connection(this, url);
                    MessageDigest hasher = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = connection.getInputStream();
                         java.io.OutputStream output = new java.io.FileOutputStream(temporary)) {
                        byte[] buffer = new byte[8192];
                        int total = 0;
                        for (int read; (read = input.read(buffer)) != -1;) {
                            total += read;
                            // Stops once the running total passes 1,048,576 bytes (1 MiB); the
                            // thrown exception sends the temporary file to the cleanup in finally.
                            if (total > 1024 * 1024) throw new java.io.IOException();
                            output.write(buffer, 0, read);
                            hasher.update(buffer, 0, read);
                        }
                    }
                    if (!digest.equals(Store.hex(hasher.digest())) || !temporary.renameTo(file))
                        throw new java.io.IOException();
                    // Cleared after a successful rename so the finally block does not delete the
                    // cached file.
                    temporary = null;
                }
                // A bounds-only decode reads the dimensions without allocating pixels; a width
                // below 1 or a side above 1024 is rejected before the full decode.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                if (bounds.outWidth < 1 || bounds.outWidth > 1024 || bounds.outHeight > 1024)
                    throw new java.io.IOException();
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) runOnUiThread(() -> {
                    // Applied only if no screen rebuild has happened since the load began and the
                    // activity is still alive; otherwise the new view keeps its own icon.
                    if (current == screen && !isDestroyed()) target.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                if (temporary != null) temporary.delete();
            }
        });
    }

    /**
     * The starter list triggers a refresh instead; otherwise the whole entry is passed to
     * DetailsActivity as a JSON string.
     */
    private void details(JSONObject app) {
        if (starter) {
            refresh();
            toast("حدّث القائمة أولًا لعرض أحدث التفاصيل");
            return;
        }
        startActivity(new Intent(this, DetailsActivity.class).putExtra("app", app.toString()));
    }

    // يفتح تفاصيل التطبيق المطلوب عبر detail_package إن وُجد في القائمة.
    private void openPendingDetail() {
        if (pendingDetail == null || pendingDetail.isEmpty()) return;
        try {
            // Searches a copy of the catalog plus the saved library release, when it has a
            // package, so a request for the library's own details can also match. Without a match
            // pendingDetail is kept for the next attempt after a refresh.
            JSONArray apps = new JSONArray(catalog.toString());
            JSONObject release = new JSONObject(Store.prefs(this).getString("library_release", "{}"));
            if (release.has("package")) apps.put(release);
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                if (pendingDetail.equals(app.optString("package"))) {
                    pendingDetail = "";
                    details(app);
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Replaces any earlier pending request; a missing extra makes it null, which
        // openPendingDetail() treats as nothing to open.
        pendingDetail = intent.getStringExtra("detail_package");
        openPendingDetail();
        refresh();
    }

    /**
     * Updates one card's label, bar and button from the saved transfer job and the installed
     * version, without rebuilding the grid. It returns early when settings are showing or when the
     * card is not in the current grid.
     */
    private void updateProgress(String packageName) {
        if (settingsVisible) return;
        TextView label = progressLabels.get(packageName);
        Button action = progressButtons.get(packageName);
        ProgressBar progress = progressBars.get(packageName);
        if (label == null || action == null || progress == null) return;
        JSONObject job = Transfer.get(this, packageName);
        long installed = Store.installed(this, packageName);
        long remote = 0; // رمز الإصدار المنشور في القائمة الحالية
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject entry = catalog.optJSONObject(i);
            if (entry != null && packageName.equals(entry.optString("package"))) {
                // When the package is missing from the catalog, remote stays 0, so any installed
                // version counts as up to date below.
                remote = entry.optLong("version_code");
                break;
            }
        }
        // A "success" stage while the installed version is still older than the catalog's is
        // treated as stale, and its label is hidden.
        boolean stale = job.optString("stage").equals("success") && installed < remote;
        label.setText(stale ? "" : Transfer.label(job));
        label.setVisibility(job.optString("stage").isEmpty() || stale ? View.GONE : View.VISIBLE);
        boolean busy = Transfer.busy(job);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        progress.setIndeterminate(!job.optString("stage").equals("downloading"));
        // Percent of bytes over total: 512,000 of 2,048,000 gives 25. The bar is indeterminate in
        // every stage except "downloading", and stays at 0 when total is unknown.
        progress.setProgress(job.optLong("total") > 0
                ? (int) (job.optLong("bytes") * 100 / job.optLong("total")) : 0);
        action.setEnabled(!busy);
        action.setText(busy ? "جارٍ التجهيز…"
                : job.optString("stage").equals("waiting") ? "إكمال التثبيت"
                : installed >= remote ? "افتح التطبيق"
                : installed > 0 ? "حدّث التطبيق" : "أضف إلى مكتبتي");
    }

    /**
     * Stops progress callbacks while the screen is not in front; onResume registers the listener
     * again.
     */
    @Override protected void onPause() {
        hasPaused = true;
        Store.prefs(this).unregisterOnSharedPreferenceChangeListener(progressListener);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        Store.prefs(this).registerOnSharedPreferenceChangeListener(progressListener);
        // Messages and update notices are synced from saved data each time the screen returns to
        // the front.
        try {
            Messages.sync(this, new JSONArray(Store.prefs(this).getString("announcements", "[]")));
            // لا نزامن التحديثات مع القائمة الأولية.
            if (!starter) Updates.sync(this, catalog);
        } catch (Exception ignored) {}
        // Returns before redrawing if the views were never built.
        if (content == null) return;
        if (settingsVisible) settings(); else render();
        // نعيد جلب القائمة عند العودة بعد مغادرة الشاشة فقط
        if (hasPaused) { hasPaused = false; refresh(); }
    }

    /**
     * Saves only the filter and the permission-chain flag; the catalog itself is reloaded from
     * preferences in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        state.putBoolean("installed_filter", onlyInstalled);
        state.putBoolean("permission_flow", permissionFlow);
        super.onSaveInstanceState(state);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Bumping refreshId makes callbacks from a fetch still in flight drop themselves, and removing
     * all main-looper callbacks cancels a pending timeout. shutdownNow then interrupts running
     * work, and any later submission to these pools is rejected.
     */
    @Override public void onDestroy() {
        refreshId++;
        ui.removeCallbacksAndMessages(null);
        catalogs.shutdownNow();
        executor.shutdownNow();
        icons.shutdownNow();
        super.onDestroy();
    }
}
