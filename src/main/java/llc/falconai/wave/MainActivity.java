/*
 * Builds and runs a radio player's only screen in code. The screen has a header, a scrolling body
 * that is rebuilt for each tab, a mini player bar and a bottom tab bar. Playback lives in
 * RadioService. The activity binds to it from onStart to onStop, sends it intents to play catalog
 * tracks or remote streams, and polls its state every 600 ms to refresh the mini bar and the
 * full-screen player dialog. A single background executor fetches the news feed from a user-set
 * HTTPS server and saves a day's tracks to app storage, posting results back through the
 * main-thread handler. Selected day, server address and favorites persist in private shared
 * preferences; the tab index is kept in the saved instance state.
 */
package llc.falconai.wave;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette colors as packed ARGB ints, reused by every view builder below; BG also tints the
     * status and navigation bars.
     */
    private static final int BG = 0xFF080C14;
    private static final int SURFACE = 0xFF111A29;
    private static final int LINE = 0xFF2B3B55;
    private static final int TEXT = 0xFFEDF2FB;
    private static final int MUTED = 0xFFA6B5CC;
    private static final int BLUE = 0xFF477DFF;

    /**
     * Handler on the main looper: the polling tick and every result from the network executor are
     * posted here, so views are only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so a news refresh and an offline save queue behind each other rather than
     * run at once; onDestroy calls shutdownNow, which interrupts the running task.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private Catalog catalog;
    private Bitmap artwork;
    /**
     * Set only while bound; it is null before connection, after onServiceDisconnected and after
     * onStop, so every reader null-checks it.
     */
    private RadioService service;
    private boolean bound;
    /**
     * True while the user holds the seek bar thumb; updatePlayer then stops overwriting progress,
     * so the thumb does not jump back under the finger.
     */
    private boolean dragging;
    /**
     * Blocks a second offline save while one runs and relabels the save button; the posted
     * completion callback clears it.
     */
    private boolean downloading;
    private boolean loadingNews;
    /**
     * Index of the visible tab: 0 home, 1 music, 2 news, and any other value shows favorites (see
     * draw).
     */
    private int tab;
    /**
     * Index into catalog.days; onCreate keeps it in 0..6.
     */
    private int selectedDay;
    /**
     * Starts as an empty object so newsView can read it before any asset or server data arrives; a
     * successful refresh replaces it whole.
     */
    private JSONObject news = new JSONObject();

    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout mini;
    private LinearLayout nav;
    private TextView miniTitle;
    private TextView miniSubtitle;
    private Button miniPlay;
    private Dialog fullDialog;
    private TextView fullTitle;
    private TextView fullSubtitle;
    private TextView fullClock;
    private TextView fullError;
    private SeekBar fullSeek;
    private Button fullPlay;
    private Button fullHeart;
    private ProgressDialog offlineDialog;

    /**
     * On connect the binder is unwrapped to the service instance and the UI refreshes at once,
     * instead of waiting for the next tick.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RadioService.LocalBinder) binder).service();
            updatePlayer();
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    };

    /**
     * Self-rescheduling poll: each run refreshes the player views and posts itself again 600 ms
     * later, until onStop removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updatePlayer();
            handler.postDelayed(this, 600L);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        prefs = getSharedPreferences("wave", MODE_PRIVATE);
        catalog = Catalog.get(this);
        // The stored day falls back to Catalog.today() when absent; an out-of-range stored value
        // such as 9 is replaced by today on the next line.
        selectedDay = prefs.getInt("day", Catalog.today());
        if (selectedDay < 0 || selectedDay > 6) selectedDay = Catalog.today();
        // Only the tab comes from the saved instance state; the selected day comes from
        // preferences.
        if (state != null) tab = state.getInt("tab", 0);
        // Artwork and the bundled news asset load in one try block: an exception leaves artwork
        // null or news empty, and an exception on the image also skips reading the news asset.
        try {
            try (InputStream input = getAssets().open("station.png")) {
                artwork = BitmapFactory.decodeStream(input);
            }
            news = new JSONObject(Catalog.asset(this, "news.json"));
        } catch (Exception ignored) {
        }
        // build must run after prefs, catalog and selectedDay are set, because its final draw
        // reads them to render the first tab.
        build();
    }

    @Override protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; the return value is kept so onStop only
        // unbinds a binding that succeeded.
        bound = bindService(new Intent(this, RadioService.class), connection, Context.BIND_AUTO_CREATE);
        // Polling starts at once; ticks that run before the connection arrives see a null service
        // and show the idle texts.
        handler.post(tick);
    }

    @Override protected void onStop() {
        // Polling stops first, so no tick reads the service after it is cleared below.
        handler.removeCallbacks(tick);
        if (bound) unbindService(connection);
        bound = false;
        service = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts the worker, and the download loops check that interrupt to abort;
        // pending handler posts are dropped and open dialogs dismissed so none outlives the
        // window.
        network.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        if (fullDialog != null) fullDialog.dismiss();
        if (offlineDialog != null) offlineDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Only the tab index is saved; body views are rebuilt from state by draw.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        state.putInt("tab", tab);
        super.onSaveInstanceState(state);
    }

    /**
     * Converts dp to whole pixels: at density 2.625, 17 dp gives 44.625, which rounds to 45.
     */
    private int dp(float value) {
        float scale = getResources().getDisplayMetrics().density;
        return Math.round(value * scale);
    }

    /**
     * Solid rounded background; the radius is given in dp and converted here.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Adds 3 dp of extra line spacing; with font padding off, vertical spacing between views
        // comes from gap().
        view.setLineSpacing(dp(3), 1f);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView heading(String value, int sp) {
        TextView view = text(value, sp, TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Negative arguments are the MATCH_PARENT/WRAP_CONTENT constants and pass through unchanged;
     * non-negative sizes are treated as dp, so lp(42, WRAP_CONTENT) yields a 42 dp wide,
     * wrap-content tall param.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height));
    }

    /**
     * Vertical spacer: an empty view 1 dp wide with the given height in dp.
     */
    private void gap(LinearLayout parent, int height) {
        View view = new View(this);
        parent.addView(view, lp(1, height));
    }

    /**
     * Every button in this screen comes from here. Primary buttons are filled blue with white
     * text; secondary ones use the surface color with a 1 dp outline. Default minimum widths are
     * cleared so widths follow the layout params, while height stays at least 46 dp.
     */
    private Button button(String value, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setTextSize(13);
        button.setTextColor(primary ? 0xFFFFFFFF : TEXT);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(46));
        button.setMinimumHeight(dp(46));
        button.setPadding(dp(13), dp(7), dp(13), dp(7));
        GradientDrawable drawable = shape(primary ? BLUE : SURFACE, 10);
        if (!primary) drawable.setStroke(dp(1), LINE);
        button.setBackground(drawable);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Small uppercase caption appended to body with spacing below; Locale.ROOT keeps case mapping
     * independent of the device language.
     */
    private void label(String value) {
        TextView view = text(value.toUpperCase(Locale.ROOT), 10, MUTED);
        view.setLetterSpacing(.18f);
        body.addView(view);
        gap(body, 11);
    }

    private void paragraph(String value) {
        TextView view = text(value, 14, MUTED);
        body.addView(view);
        gap(body, 18);
    }

    /**
     * Creates a padded rounded panel that is already attached to body with a 15 dp bottom margin,
     * and returns it for the caller to fill.
     */
    private LinearLayout card() {
        LinearLayout card = column();
        card.setPadding(dp(17), dp(17), dp(17), dp(17));
        card.setBackground(shape(SURFACE, 15));
        LinearLayout.LayoutParams params = lp(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(15);
        body.addView(card, params);
        return card;
    }

    /**
     * Square view of the station artwork at the given dp size; clipping to the outline makes the
     * rounded background cut the image corners. If the artwork failed to load, only the background
     * shows.
     */
    private ImageView art(int size) {
        ImageView image = new ImageView(this);
        image.setImageBitmap(artwork);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(shape(BG, 18));
        image.setClipToOutline(true);
        image.setContentDescription("Логотип Falcon Wave");
        image.setLayoutParams(lp(size, size));
        return image;
    }

    /**
     * Builds the fixed chrome once. Header, scrollable body, mini player and tab bar are stacked
     * vertically in root, and the scroll view takes all leftover height through weight 1.
     */
    private void build() {
        root = column();
        root.setBackgroundColor(BG);
        root.setPadding(0, 0, 0, 0);
        // Pads root by the system bar insets, plus display cutout insets on API 30 and above, so
        // content is not drawn under them; the insets are returned unchanged.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()
                );
            }
            return insets;
        });

        LinearLayout header = row();
        header.setPadding(dp(22), dp(14), dp(18), dp(14));
        TextView title = heading("FALCON WAVE", 17);
        title.setLetterSpacing(.16f);
        // Zero width with weight 1 lets the title take all the width the settings button does not
        // use.
        header.addView(title, new LinearLayout.LayoutParams(0, dp(42), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(button("Настройки", false, this::settings), lp(WRAP_CONTENT, 42));
        root.addView(header, lp(MATCH_PARENT, WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        body = column();
        body.setPadding(dp(23), dp(18), dp(23), dp(24));
        // Body wraps its content height inside the scroll view so long tabs scroll; with fill
        // viewport off, short tabs stay top-aligned.
        scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        mini = row();
        mini.setPadding(dp(16), dp(11), dp(12), dp(11));
        mini.setBackgroundColor(SURFACE);
        mini.addView(art(43));
        LinearLayout meta = column();
        meta.setPadding(dp(13), 0, dp(8), 0);
        miniTitle = heading("Выберите свою волну", 13);
        miniTitle.setMaxLines(1);
        miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Placeholder subtitle until a service connects; updatePlayer writes the same text while
        // service is null.
        miniSubtitle = text("35 треков · 7 подборок", 10, MUTED);
        miniSubtitle.setMaxLines(1);
        miniSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(miniTitle);
        gap(meta, 5);
        meta.addView(miniSubtitle);
        mini.addView(meta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Tapping either the text column or the artwork (child 0 of the bar) opens the full
        // player.
        meta.setOnClickListener(view -> fullPlayer());
        mini.getChildAt(0).setOnClickListener(view -> fullPlayer());
        // Play and next both go through command(), which starts the selected day when the service
        // has nothing loaded.
        miniPlay = button("▶", true, () -> command("llc.falconai.wave.TOGGLE"));
        miniPlay.setContentDescription("Воспроизвести или приостановить");
        mini.addView(miniPlay, lp(45, 46));
        Button next = button("›", false, () -> command("llc.falconai.wave.NEXT"));
        next.setContentDescription("Следующий трек");
        LinearLayout.LayoutParams nextParams = lp(42, 46);
        nextParams.leftMargin = dp(7);
        mini.addView(next, nextParams);
        root.addView(mini, lp(MATCH_PARENT, WRAP_CONTENT));

        nav = row();
        nav.setPadding(dp(5), dp(5), dp(5), dp(7));
        nav.setBackgroundColor(BG);
        String[] labels = {"Эфир", "Музыка", "Новости", "Избранное"};
        // Tab buttons are added in index order, so draw can map child i to tab i; each click sets
        // tab and redraws.
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            Button item = button(labels[i], false, () -> {
                tab = index;
                draw();
            });
            item.setTextSize(10);
            item.setPadding(dp(2), dp(7), dp(2), dp(7));
            // Equal weights split the bar into four equal-width tabs.
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(50), 1));
        }
        root.addView(nav, lp(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
        draw();
    }

    /**
     * Rebuilds the body from scratch for the current tab, restyles the tab buttons to mark the
     * active one, then syncs the player views. Called after any state change that affects the
     * body.
     */
    private void draw() {
        body.removeAllViews();
        // The cast holds because build adds only buttons to nav.
        for (int i = 0; i < nav.getChildCount(); i++) {
            Button item = (Button) nav.getChildAt(i);
            item.setTextColor(i == tab ? 0xFFB6CEFF : MUTED);
            item.setBackground(shape(i == tab ? 0xFF16243D : BG, 9));
        }
        if (tab == 0) home();
        else if (tab == 1) music();
        else if (tab == 2) newsView();
        else favoritesView();
        updatePlayer();
    }

    /**
     * Home tab: headline, artwork, a play button for the selected day, and two cards that switch
     * to the music and news tabs.
     */
    private void home() {
        label("A Falcon AI station");
        TextView title = text("На волне\nбудущего.", 44, TEXT);
        title.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        body.addView(title);
        gap(body, 19);
        paragraph("Музыка для ясных мыслей.\nТехнологии для новых возможностей.");

        LinearLayout heroRow = row();
        heroRow.setGravity(Gravity.CENTER);
        heroRow.addView(art(190));
        body.addView(heroRow, lp(MATCH_PARENT, 204));
        gap(body, 21);
        // Starts the selected day from its first track; the label names that day's collection.
        body.addView(button("Слушать «" + catalog.days.get(selectedDay).name + "»", true,
                () -> playDay(selectedDay, 0)), lp(MATCH_PARENT, 52));
        gap(body, 14);
        TextView license = text("35 записей · 7 подборок · CC BY 4.0\nТри записи включены для прослушивания без сети.",
                11, MUTED);
        license.setGravity(Gravity.CENTER);
        body.addView(license);
        gap(body, 25);

        LinearLayout schedule = card();
        schedule.addView(heading("На вашей частоте", 21));
        gap(schedule, 11);
        schedule.addView(text(catalog.days.get(selectedDay).description, 13, MUTED));
        gap(schedule, 15);
        schedule.addView(button("Выбрать музыку →", false, () -> {
            tab = 1;
            draw();
        }), lp(MATCH_PARENT, 46));

        LinearLayout newsPreview = card();
        newsPreview.addView(heading("Новости IT и AI", 21));
        gap(newsPreview, 11);
        newsPreview.addView(text("Первоисточники и короткие выпуски. Озвучка вашим голосом включается на сервере станции.",
                13, MUTED));
        gap(newsPreview, 15);
        newsPreview.addView(button("Открыть редакцию →", false, () -> {
            tab = 2;
            draw();
        }), lp(MATCH_PARENT, 46));
    }

    /**
     * Music tab: a horizontal picker of day cards, details of the selected day with play and
     * offline buttons, then one row per track.
     */
    private void music() {
        label("The weekly selection");
        body.addView(heading("У каждого дня —\nсвой ритм.", 30));
        gap(body, 23);
        HorizontalScrollView picker = new HorizontalScrollView(this);
        picker.setHorizontalScrollBarEnabled(false);
        LinearLayout days = row();
        // The card whose index equals selectedDay gets a thicker, brighter outline; clicking a
        // card stores its index in preferences and redraws, so the outline and details follow.
        for (int i = 0; i < catalog.days.size(); i++) {
            Catalog.Day day = catalog.days.get(i);
            LinearLayout card = column();
            card.setPadding(dp(13), dp(16), dp(13), dp(16));
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{day.color, 0xFF121C2E});
            drawable.setCornerRadius(dp(14));
            drawable.setStroke(dp(i == selectedDay ? 2 : 1), i == selectedDay ? 0xFFB6CEFF : LINE);
            card.setBackground(drawable);
            // Card label: "0", the one-based index, then the first two letters of the day name
            // upper-cased; index 2 gives "03 / " followed by those letters.
            card.addView(text(String.format(Locale.ROOT, "0%d / %s", i + 1,
                    Catalog.DAYS[i].substring(0, 2).toUpperCase()), 10, TEXT));
            gap(card, 25);
            card.addView(heading(day.name, 16));
            gap(card, 6);
            card.addView(text(Catalog.DAYS[i], 10, 0xFFDDE7FB));
            card.setContentDescription(Catalog.DAYS[i] + ", " + day.name);
            // Copies the loop variable into an effectively final local for the lambda.
            int index = i;
            card.setOnClickListener(view -> {
                selectedDay = index;
                prefs.edit().putInt("day", index).apply();
                draw();
            });
            LinearLayout.LayoutParams params = lp(149, 140);
            params.rightMargin = dp(13);
            days.addView(card, params);
        }
        picker.addView(days);
        body.addView(picker, lp(MATCH_PARENT, 144));

        gap(body, 24);
        Catalog.Day day = catalog.days.get(selectedDay);
        label(Catalog.DAYS[selectedDay]);
        body.addView(heading(day.name, 28));
        gap(body, 12);
        // Duration is in seconds and is rounded to whole minutes: 1530 s gives 25.5, which
        // Math.round makes 26.
        paragraph(day.description + " " + day.tracks.size() + " треков · "
                + Math.round(day.duration / 60f) + " мин.");
        LinearLayout actions = row();
        actions.addView(button("Слушать", true, () -> playDay(selectedDay, 0)),
                new LinearLayout.LayoutParams(0, dp(48), 1));
        // While a save runs, the button is disabled and relabeled; the completion callback clears
        // downloading and redraws.
        Button download = button(downloading ? "Сохраняем…" : "Офлайн ↓", false, this::downloadDay);
        download.setEnabled(!downloading);
        LinearLayout.LayoutParams downloadParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        downloadParams.leftMargin = dp(10);
        actions.addView(download, downloadParams);
        body.addView(actions);
        gap(body, 20);

        // Each row plays the whole day starting at its own position, so tapping row 3 starts at
        // index 2 and continues through the list.
        for (int i = 0; i < day.tracks.size(); i++) {
            Catalog.Track track = catalog.track(day.tracks.get(i));
            int index = i;
            trackRow(track, i + 1, () -> playDay(selectedDay, index));
        }
        gap(body, 18);
        paragraph("Подборки повторяются в ротации. Авторы и лицензии доступны в настройках.");
    }

    /**
     * One tappable track row: a two-digit number, the title, the artist with an offline mark when
     * the file exists locally or in assets, and the duration, followed by a 1 dp divider line.
     */
    private void trackRow(Catalog.Track track, int index, Runnable action) {
        LinearLayout row = row();
        row.setPadding(0, dp(8), 0, dp(8));
        // "%02d" pads to two digits: 7 shows as 07, while 12 stays 12.
        row.addView(text(String.format(Locale.ROOT, "%02d", index), 11, MUTED), lp(30, WRAP_CONTENT));
        LinearLayout details = column();
        details.addView(heading(track.title, 14));
        gap(details, 5);
        details.addView(text(track.artist + (available(track.id) ? " · офлайн" : ""), 10, MUTED));
        row.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView duration = text(Catalog.time(track.duration), 10, MUTED);
        duration.setGravity(Gravity.END);
        row.addView(duration, lp(42, WRAP_CONTENT));
        row.setMinimumHeight(dp(60));
        row.setContentDescription("Воспроизвести " + track.title);
        row.setOnClickListener(view -> action.run());
        body.addView(row, lp(MATCH_PARENT, WRAP_CONTENT));
        View line = new View(this);
        line.setBackgroundColor(LINE);
        body.addView(line, lp(MATCH_PARENT, 1));
    }

    /**
     * Returns a copy, because the set returned by getStringSet must not be modified; callers can
     * change the copy and write it back.
     */
    private Set<String> favorites() {
        return new HashSet<>(prefs.getStringSet("favorites", Collections.<String>emptySet()));
    }

    private void favoritesView() {
        label("Your private collection");
        body.addView(heading("Избранное", 33));
        gap(body, 20);
        Set<String> set = favorites();
        ArrayList<String> ids = new ArrayList<>();
        // Walks the catalog rather than the stored set, so favorites appear in catalog order and
        // stored ids missing from the catalog are skipped.
        for (Catalog.Track track : catalog.tracks) if (set.contains(track.id)) ids.add(track.id);
        if (ids.isEmpty()) {
            paragraph("Добавьте понравившиеся треки с помощью сердечка на экране плеера. Избранное сохраняется на этом телефоне.");
            return;
        }
        for (int i = 0; i < ids.size(); i++) {
            Catalog.Track track = catalog.track(ids.get(i));
            int index = i;
            // Plays only the favorites list, starting at the tapped row.
            trackRow(track, i + 1, () -> playIds(ids, index));
        }
    }

    /**
     * News tab: a refresh button, a card per AI episode served by the configured server, a card
     * per fresh HTTPS source article, and a fallback text when no article card is shown.
     */
    private void newsView() {
        label("The signal, not the noise");
        body.addView(heading("Что будет дальше.", 32));
        gap(body, 16);
        paragraph("IT, AI и технологии. Первоисточники — с датами публикации.");
        body.addView(button(loadingNews ? "Обновляем…" : "Обновить ленту ↻", false, this::refreshNews),
                lp(MATCH_PARENT, 46));
        gap(body, 23);

        int visible = 0;
        JSONArray episodes = news.optJSONArray("episodes");
        if (episodes != null) {
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject item = episodes.optJSONObject(i);
                if (item == null) continue;
                // Episodes show only when a server address is saved and the episode's audio_url is
                // a path under /media/.
                String server = prefs.getString("server", "");
                String path = item.optString("audio_url");
                if (server.isEmpty() || !path.startsWith("/media/")) continue;
                LinearLayout card = card();
                card.addView(heading(item.optString("title", "AI Pulse"), 19));
                gap(card, 10);
                card.addView(text("AI-выпуск · Синтезированный голос ведущего", 11, MUTED));
                gap(card, 13);
                // The playable URL is the saved base followed by the path; settings strips
                // trailing slashes from the base, so no doubled slash appears.
                String audioUrl = server + path;
                card.addView(button("Слушать выпуск", true,
                        () -> playRemote(item.optString("title", "AI Pulse"), audioUrl, false)),
                        lp(MATCH_PARENT, 46));
            }
        }

        JSONArray items = news.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // A missing published_at reads as an empty string, which fails to parse, so
                // fresh() returns false and the item is skipped.
                if (item == null || !fresh(item.optString("published_at"))) continue;
                String url = item.optString("url");
                if (!Catalog.https(url)) continue;
                // Only articles that pass both the freshness and HTTPS checks are counted; episode
                // cards are not, so the fallback text can appear below episodes.
                visible++;
                LinearLayout card = card();
                TextView source = text(item.optString("source").toUpperCase(Locale.ROOT) + " / ПЕРВОИСТОЧНИК",
                        10, 0xFFA9C8FF);
                source.setLetterSpacing(.1f);
                card.addView(source);
                gap(card, 13);
                card.addView(heading(item.optString("title"), 21));
                gap(card, 16);
                card.addView(text(displayDate(item.optString("published_at")), 11, MUTED));
                gap(card, 12);
                card.addView(button("Читать источник ↗", false, () -> open(url)), lp(MATCH_PARENT, 44));
            }
        }
        if (visible == 0) {
            paragraph("Свежих материалов пока нет. Добавьте HTTPS-адрес сервера станции в настройках и обновите ленту. Устаревшие новости скрываются через 72 часа.");
        }

        gap(body, 7);
        body.addView(button("Открыть студию владельца ↗", false,
                () -> open("https://radio-studio.example/#news")),
                lp(MATCH_PARENT, 48));
        gap(body, 10);
        paragraph("Автоматические выпуски и клонирование голоса работают на сервере станции. Музыкальному плееру сервер не требуется.");
    }

    // Accepts items up to 72 hours old, allowing 5 minutes of clock skew into the future.
    private boolean fresh(String value) {
        // Parses an ISO-8601 timestamp with offset and compares it to the device clock.
        try {
            long time = OffsetDateTime.parse(value).toInstant().toEpochMilli();
            long age = System.currentTimeMillis() - time;
            // Bounds in milliseconds: 300,000 ms is 5 minutes and 259,200,000 ms is 72 ×
            // 3,600,000. An item stamped 2 hours ahead is rejected, and so is one 73 hours old.
            return age >= -300_000L && age <= 259_200_000L;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Converts the instant to New York time and formats it with Russian month names using the
     * pattern dd MMM yyyy · HH:mm; unparseable input gives a fixed placeholder text.
     */
    private String displayDate(String value) {
        try {
            return OffsetDateTime.parse(value)
                    .atZoneSameInstant(ZoneId.of("America/New_York"))
                    .format(DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm", new Locale("ru")))
                    + " New York";
        } catch (Exception ignored) {
            return "Дата не указана";
        }
    }

    /**
     * Requires a saved server and otherwise opens settings. Taps during a running fetch are
     * ignored, and loadingNews is set before the redraw so the button shows its busy label.
     */
    private void refreshNews() {
        String server = prefs.getString("server", "");
        if (server.isEmpty()) {
            toast("Добавьте адрес сервера в настройках.");
            settings();
            return;
        }
        if (loadingNews) return;
        loadingNews = true;
        draw();
        // Runs on the worker. Success replaces news wholesale, while failure keeps the old feed
        // and shows a toast; both paths clear loadingNews on the main thread and redraw unless the
        // activity is destroyed.
        network.execute(() -> {
            try {
                // The feed is capped at 1,048,576 bytes (1 MiB).
                String value = fetchText(server + "/api/news", 1_048_576);
                JSONObject payload = new JSONObject(value);
                handler.post(() -> {
                    news = payload;
                    loadingNews = false;
                    if (!isDestroyed()) draw();
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                    loadingNews = false;
                    toast("Не удалось обновить ленту. Проверьте адрес сервера.");
                    if (!isDestroyed()) draw();
                });
            }
        });
    }

    /**
     * Reads a whole HTTPS response body as UTF-8. Redirects are not followed, so a 3xx status
     * throws like any other non-200 status; the size check runs before each write, so a body over
     * maxBytes fails without buffering past the limit.
     */
    private String fetchText(String address, int maxBytes) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException();
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // With maxBytes 1,048,576 and 1,048,000 bytes already buffered, a 700-byte
                    // read would total 1,048,700 and throw.
                    if (output.size() + count > maxBytes) {
                        throw new IOException("Response too large");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies the day's id list into the ArrayList the intent extra needs.
     */
    private void playDay(int day, int index) {
        playIds(new ArrayList<>(catalog.days.get(day).tracks), index);
    }

    /**
     * Starts the service in the foreground with the PLAY action, the ordered id list and the
     * starting index; the notification prompt runs first on API 33 and above.
     */
    private void playIds(ArrayList<String> ids, int index) {
        askNotifications();
        startForegroundService(new Intent(this, RadioService.class)
                .setAction("llc.falconai.wave.PLAY")
                .putStringArrayListExtra("ids", ids)
                .putExtra("index", index));
    }

    /**
     * Remote streams must be HTTPS; live marks the server's live stream, which disables the seek
     * bar and shows LIVE, unlike an episode.
     */
    private void playRemote(String title, String url, boolean live) {
        if (!Catalog.https(url)) {
            toast("Нужен корректный HTTPS-адрес потока.");
            return;
        }
        askNotifications();
        startForegroundService(new Intent(this, RadioService.class)
                .setAction("llc.falconai.wave.REMOTE")
                .putExtra("title", title)
                .putExtra("url", url)
                .putExtra("live", live));
    }

    /**
     * Forwards transport actions only when the service has something loaded: a current track, a
     * remote stream or a pending load. TOGGLE while playing or loading pauses directly through the
     * bound instance; every other case goes out as an intent. With nothing loaded, any of these
     * buttons starts the selected day from the top.
     */
    private void command(String action) {
        askNotifications();
        if (service != null && (service.current != null || service.remote || service.loading())) {
            Intent intent = new Intent(this, RadioService.class);
            if ("llc.falconai.wave.TOGGLE".equals(action) && (service.playing() || service.loading())) {
                service.pause(false);
            } else {
                startService(intent.setAction(action));
            }
        } else {
            playDay(selectedDay, 0);
        }
    }

    /**
     * Asks for the notification permission at most once per install. It is skipped below API 33,
     * when already granted, or once the flag is stored; the flag is written before the request, so
     * a denial is not asked again.
     */
    private void askNotifications() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        if (prefs.getBoolean("notificationAsked", false)) return;
        prefs.edit().putBoolean("notificationAsked", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9);
    }

    /**
     * Copies service state into the mini bar and, while it is showing, into the full player;
     * returns early before build has created the views. The mini subtitle prefers an error, then a
     * loading message, then the service subtitle.
     */
    private void updatePlayer() {
        if (miniTitle == null) return;
        miniTitle.setText(service != null ? service.title() : "Выберите свою волну");
        miniSubtitle.setText(service != null
                ? (service.error.isEmpty()
                ? (service.loading() ? "Подключаем музыку…" : service.subtitle())
                : service.error)
                : "35 треков · 7 подборок");
        boolean playing = service != null && service.playing();
        miniPlay.setText(playing ? "Ⅱ" : "▶");
        if (fullDialog != null && fullDialog.isShowing()) {
            fullTitle.setText(service != null ? service.title() : "На волне будущего");
            fullSubtitle.setText(service != null ? service.subtitle() : "Музыка для ваших идей");
            fullPlay.setText(playing ? "Ⅱ" : "▶");
            // The heart is filled when the current track is a favorite; it is disabled for remote
            // streams or when there is no current track.
            boolean liked = service != null && service.current != null && favorites().contains(service.current.id);
            fullHeart.setText(liked ? "♥" : "♡");
            fullHeart.setEnabled(service != null && service.current != null && !service.remote);
            // Position and duration are in milliseconds here (the clock divides them by 1000); the
            // max is at least 1, so a zero duration still gives a usable seek bar.
            int position = service != null ? service.position() : 0;
            int duration = service != null ? service.duration() : 0;
            if (!dragging) {
                fullSeek.setMax(Math.max(1, duration));
                fullSeek.setProgress(position);
            }
            fullSeek.setEnabled(service != null && !service.live);
            // The run of spaces pushes the elapsed time and the total (or LIVE) apart on a single
            // text line.
            fullClock.setText(Catalog.time(position / 1000) + "                                      "
                    + ((service != null && service.live) ? "LIVE" : Catalog.time(duration / 1000)));
            fullError.setText(service == null ? "" : service.error);
        }
    }

    /**
     * Builds the full-screen player dialog anew on each open, unless one is already showing, and
     * stores its views in fields for updatePlayer.
     */
    private void fullPlayer() {
        if (fullDialog != null && fullDialog.isShowing()) return;
        fullDialog = new Dialog(this);
        LinearLayout layout = column();
        layout.setPadding(dp(26), dp(20), dp(26), dp(24));
        layout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF172947, BG}));

        LinearLayout top = row();
        top.addView(button("⌄", false, () -> fullDialog.dismiss()), lp(44, 44));
        TextView head = text("FALCON WAVE / NOW PLAYING", 9, MUTED);
        head.setGravity(Gravity.CENTER);
        head.setLetterSpacing(.1f);
        top.addView(head, new LinearLayout.LayoutParams(0, dp(44), 1));
        top.addView(button("···", false, this::settings), lp(44, 44));
        layout.addView(top);
        gap(layout, 20);

        ScrollView content = new ScrollView(this);
        LinearLayout inner = column();
        LinearLayout artWrap = row();
        artWrap.setGravity(Gravity.CENTER);
        // Art size is the screen width in dp minus 72, capped at 300: a 411 dp wide screen gives
        // min(300, 339) = 300, and a 320 dp one gives 248.
        int size = Math.min(300, Math.round(getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density) - 72);
        artWrap.addView(art(size));
        inner.addView(artWrap, lp(MATCH_PARENT, size));
        gap(inner, 25);
        fullTitle = heading("", 27);
        inner.addView(fullTitle);
        gap(inner, 10);
        fullSubtitle = text("", 12, MUTED);
        inner.addView(fullSubtitle);
        gap(inner, 18);

        fullSeek = new SeekBar(this);
        fullSeek.setProgressTintList(ColorStateList.valueOf(0xFFA7C6FF));
        fullSeek.setThumbTintList(ColorStateList.valueOf(0xFFC5DBFF));
        fullSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            // Seeks only on release, to the progress value, which uses the same unit as
            // service.position().
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (service != null) service.seek(seekBar.getProgress());
            }
        });
        inner.addView(fullSeek, lp(MATCH_PARENT, 44));
        fullClock = text("", 10, MUTED);
        inner.addView(fullClock);
        gap(inner, 24);

        LinearLayout controls = row();
        controls.setGravity(Gravity.CENTER);
        controls.addView(button("⏮", false, () -> command("llc.falconai.wave.PREVIOUS")), lp(52, 52));
        fullPlay = button("▶", true, () -> command("llc.falconai.wave.TOGGLE"));
        LinearLayout.LayoutParams playParams = lp(72, 72);
        playParams.leftMargin = dp(28);
        playParams.rightMargin = dp(28);
        controls.addView(fullPlay, playParams);
        controls.addView(button("⏭", false, () -> command("llc.falconai.wave.NEXT")), lp(52, 52));
        inner.addView(controls);
        gap(inner, 22);

        LinearLayout actions = row();
        actions.addView(button("Таймер сна", false, this::sleep), new LinearLayout.LayoutParams(0, dp(46), 1));
        // Toggle: if add returns false the id was already present, so it is removed instead. The
        // set is written back, and the favorites tab is redrawn if it is visible.
        fullHeart = button("♡", false, () -> {
            if (service == null || service.current == null) return;
            Set<String> set = favorites();
            if (!set.add(service.current.id)) set.remove(service.current.id);
            prefs.edit().putStringSet("favorites", set).apply();
            updatePlayer();
            if (tab == 3) draw();
        });
        LinearLayout.LayoutParams favoriteParams = lp(52, 46);
        favoriteParams.leftMargin = dp(12);
        actions.addView(fullHeart, favoriteParams);
        inner.addView(actions);
        gap(inner, 15);
        fullError = text("", 12, 0xFFD8B6AF);
        inner.addView(fullError);
        gap(inner, 12);
        inner.addView(button("Авторы и лицензии ↗", false, this::credits), lp(MATCH_PARENT, 44));
        content.addView(inner);
        layout.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        fullDialog.setContentView(layout);
        // A transparent window background lets the gradient show; full-screen size is applied both
        // before and after show.
        Window window = fullDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
        }
        fullDialog.show();
        if (window != null) window.setLayout(MATCH_PARENT, MATCH_PARENT);
        updatePlayer();
    }

    /**
     * The chosen row index maps into {15, 30, 60, 0} minutes, and 0 turns the timer off; with no
     * bound service only a hint toast is shown.
     */
    private void sleep() {
        String[] values = {"15 минут", "30 минут", "60 минут", "Выключить таймер"};
        new AlertDialog.Builder(this)
                .setTitle("Таймер сна")
                .setItems(values, (dialog, which) -> {
                    String message;
                    if (service == null) {
                        message = "Сначала включите музыку.";
                    } else {
                        int[] minutes = {15, 30, 60, 0};
                        service.sleep(minutes[which]);
                        message = minutes[which] == 0 ? "Таймер выключен"
                                : "Радио остановится через " + minutes[which] + " минут.";
                    }
                    toast(message);
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Reports whether the APK bundles the track as audio/<id>.mp3 by trying to open it; any
     * exception means it is not bundled.
     */
    private boolean bundled(String id) {
        try {
            InputStream input = getAssets().open("audio/" + id + ".mp3");
            if (input != null) input.close();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A track counts as offline if a saved copy exists in app files or the APK bundles it;
     * downloadDay skips these.
     */
    private boolean available(String id) {
        return new File(getFilesDir(), "audio/" + id + ".mp3").isFile() || bundled(id);
    }

    /**
     * After confirmation, shows a non-cancelable progress dialog and saves each missing track of
     * the selected day on the worker thread, posting progress per track. An exception or interrupt
     * stops the loop, and files saved so far stay. The completion post clears the flag, closes the
     * dialog, reports the result and redraws.
     */
    private void downloadDay() {
        if (downloading) return;
        Catalog.Day day = catalog.days.get(selectedDay);
        new AlertDialog.Builder(this)
                .setTitle("Сохранить «" + day.name + "»?")
                .setMessage("Будут загружены недостающие записи. Используйте Wi-Fi и оставьте приложение открытым до завершения.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    downloading = true;
                    ProgressDialog progress = new ProgressDialog(this);
                    offlineDialog = progress;
                    progress.setTitle("Сохраняем подборку");
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Progress counts tracks, including ones skipped as already available, so it
                    // reaches the max on success.
                    progress.setMax(day.tracks.size());
                    progress.setCancelable(false);
                    progress.show();
                    network.execute(() -> {
                        boolean success = false;
                        try {
                            File folder = new File(getFilesDir(), "audio");
                            if (!folder.exists() && !folder.mkdirs()) throw new IOException();
                            int done = 0;
                            for (String id : day.tracks) {
                                // The interrupt comes from shutdownNow in onDestroy; aborting here
                                // keeps earlier files in place.
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                                File output = new File(folder, id + ".mp3");
                                if (!available(id)) {
                                    download(catalog.track(id).originalUrl, output);
                                }
                                done++;
                                // Copies the counter into a final local for the posted lambda.
                                int value = done;
                                handler.post(() -> {
                                    if (!isDestroyed()) progress.setProgress(value);
                                });
                            }
                            success = true;
                        } catch (Exception ignored) {
                        }
                        boolean result = success;
                        handler.post(() -> {
                            downloading = false;
                            if (!isDestroyed()) {
                                progress.dismiss();
                                toast(result
                                        ? "Подборка доступна без интернета."
                                        : "Загрузка прервана. Сохранённые записи доступны; можно повторить.");
                                draw();
                            }
                        });
                    });
                })
                .show();
    }

    /**
     * Streams the body into a .part sibling and renames it onto the target only after the size
     * checks and an fsync. The finally block deletes any leftover .part, so a rejected or
     * interrupted transfer never appears under the final name.
     */
    private void download(String originalUrl, File output) throws Exception {
        if (!Catalog.https(originalUrl)) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(originalUrl).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        File temp = new File(output.getParentFile(), output.getName() + ".part");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException();
            String type = connection.getContentType();
            // An HTML content type is rejected as not audio; a missing type is allowed.
            if (type != null && type.contains("text/html")) throw new IOException();
            try (InputStream input = connection.getInputStream();
                 FileOutputStream stream = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                int total = 0;
                while ((count = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    total += count;
                    // The limit is 31,457,280 bytes (30 MiB); a body under 10,000 bytes is
                    // rejected below as not audio.
                    if (total > 30 * 1024 * 1024) throw new IOException("File too large");
                    stream.write(buffer, 0, count);
                }
                if (total < 10_000) throw new IOException("Invalid audio");
                stream.getFD().sync();
            }
            if (!temp.renameTo(output)) throw new IOException();
        } finally {
            connection.disconnect();
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Settings dialog with the server address field. The stream button and Save both trim the
     * input and strip all trailing slashes, so an address ending in "//" loses both. The stream
     * button needs a valid base, saves it and plays base + "/stream" as live; Save also accepts an
     * empty value, which clears the server.
     */
    private void settings() {
        LinearLayout form = column();
        form.setPadding(dp(22), dp(12), dp(22), dp(8));
        form.addView(text("HTTPS-адрес сервера станции", 12, MUTED));
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextColor(TEXT);
        input.setTextSize(14);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://radio.your-domain.com");
        input.setHintTextColor(MUTED);
        input.setText(prefs.getString("server", ""));
        form.addView(input, lp(MATCH_PARENT, 52));
        gap(form, 10);
        form.addView(text("Музыка работает без серверного подключения. Сервер нужен для свежих новостей, голосовых выпусков и единого прямого эфира.", 12, MUTED));
        gap(form, 15);
        form.addView(button("Слушать поток сервера", false, () -> {
            String server = input.getText().toString().trim().replaceAll("/+$", "");
            if (!validBase(server)) {
                toast("Укажите корректный HTTPS-адрес.");
                return;
            }
            prefs.edit().putString("server", server).apply();
            playRemote("FALCON WAVE · Прямой эфир", server + "/stream", true);
        }), lp(MATCH_PARENT, 46));
        gap(form, 12);
        form.addView(button("Авторы и лицензии", false, this::credits), lp(MATCH_PARENT, 46));
        gap(form, 12);
        form.addView(button("Открыть сайт ↗", false,
                () -> open("https://radio-studio.example")), lp(MATCH_PARENT, 46));
        new AlertDialog.Builder(this)
                .setTitle("Настройки FALCON WAVE")
                .setView(form)
                .setNegativeButton("Закрыть", null)
                .setPositiveButton("Сохранить", (dialog, which) -> {
                    String server = input.getText().toString().trim().replaceAll("/+$", "");
                    String message;
                    if (server.isEmpty() || validBase(server)) {
                        prefs.edit().putString("server", server).apply();
                        message = "Настройки сохранены.";
                    } else {
                        message = "Нужен HTTPS-адрес без пути, пароля и параметров.";
                    }
                    toast(message);
                })
                .show();
    }

    /**
     * A valid base passes Catalog.https and has no path, query or fragment, and a URI syntax error
     * returns false. A base with an "/api" path is rejected, which keeps server + "/api/news" and
     * server + "/stream" correct.
     */
    private boolean validBase(String value) {
        try {
            URI uri = new URI(value);
            return Catalog.https(value)
                    && (uri.getPath() == null || uri.getPath().isEmpty())
                    && uri.getQuery() == null
                    && uri.getFragment() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds selectable attribution text listing each catalog track's title with its source link,
     * shown in a scrolling dialog with a button that opens the license page.
     */
    private void credits() {
        StringBuilder value = new StringBuilder();
        value.append("Музыка: Kevin MacLeod (incompetech.com).\n");
        value.append("Creative Commons Attribution 4.0\nhttps://creativecommons.org/licenses/by/4.0/\n\n");
        value.append("Включённые в APK радиокопии перекодированы в 112 kbps и нормализованы по громкости. Остальные записи транслируются или скачиваются из исходного каталога.\n\n");
        for (Catalog.Track track : catalog.tracks) {
            value.append(track.title).append(" — Kevin MacLeod\n").append(track.sourceUrl).append("\n\n");
        }
        TextView text = text(value.toString(), 12, MUTED);
        text.setPadding(dp(22), 0, dp(22), 0);
        text.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        new AlertDialog.Builder(this)
                .setTitle("Музыка и лицензии")
                .setView(scroll)
                .setPositiveButton("Закрыть", null)
                .setNeutralButton("Лицензия ↗", (dialog, which) -> open("https://creativecommons.org/licenses/by/4.0/"))
                .show();
    }

    /**
     * Only HTTPS addresses are opened and others are ignored silently; when no activity can handle
     * the intent, a toast appears instead.
     */
    private void open(String value) {
        if (!Catalog.https(value)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (Exception ignored) {
            toast("Не найден браузер для открытия ссылки.");
        }
    }

    /**
     * Long toast; every caller runs on the main thread, including the callbacks posted from the
     * worker.
     */
    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
}
