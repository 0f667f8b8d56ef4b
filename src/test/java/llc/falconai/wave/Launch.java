/*
 * Launches MainActivity under Robolectric together with a RadioService created directly, and
 * routes bindService to that same instance, so tests read the exact service the activity drives.
 * The Robolectric host does not deliver service starts, so settle() collects the queued
 * startService intents and calls onStartCommand itself, and it records each ACTION_VIEW start as
 * the opened link. Time moves only through pass(), or by idling the main looper; pass() adds real
 * sleeps while worker threads run. The start() test replays steps given on the command line and
 * saves a text and PNG report after each one.
 */
package llc.falconai.wave;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part of Android for the app under Robolectric (launch, service
 * binding and starts, the media decoder), then runs the steps of -Dsteps, split on "|": a plain
 * word taps the view showing that text, "=TEXT" types into the first text field, "+N" lets N
 * seconds pass. After launch and each step it prints what the top window shows and writes it as
 * target/screens/NN.png. Tests launch the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** How long the decoder stand-in says every recording lasts; a live stream has no end. */
    static final int LENGTH = 30_000;

    /**
     * The application Robolectric made for this test; the service, activity and shared preferences
     * all come from it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final RadioService service;
    final ActivityController<MainActivity> controller;
    /**
     * Kept so that settle() can tell the bind intent apart from real starts.
     */
    final Intent binding;
    /**
     * The data address of the last ACTION_VIEW activity start, or null if none.
     */
    String opened;
    /** The source the decoder stand-in opened last. */
    String source;
    /**
     * Counts the starts handed to onStartCommand, which is also the startId passed.
     */
    private int starts;

    public Launch() {
        // Stands in for the device's decoder: every source decodes, after 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(data -> {
            // The data source is read from a private field of the shadow's data object by
            // reflection.
            source = ReflectionHelpers.getField(data, "dataSource");
            // An address ending in /stream gets Integer.MAX_VALUE milliseconds, so it never
            // completes during a test; all other sources last 30 000 ms.
            return new ShadowMediaPlayer.MediaInfo(source.endsWith("/stream") ? Integer.MAX_VALUE : LENGTH, 200);
        });
        // Created but not started, so onStartCommand is only ever called by settle().
        service = Robolectric.buildService(RadioService.class).create().get();
        binding = new Intent(app, RadioService.class);
        // Any bindService for this component gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(binding.getComponent(), service.onBind(binding));
        // Launched with the package's launch intent, as a tap on the app icon would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Hands over any service start made during launch.
        settle();
    }

    @Test public void start() throws Exception {
        report(0);
        int number = 0;
        // For example, -Dsteps="Музыка|+5" gives reports 0, 1 and 2.
        for (String step : System.getProperty("steps", "").split("\\|")) {
            // Skips empty pieces, so an unset property or a doubled "|" adds no step.
            if (step.isEmpty()) continue;
            step(step);
            report(++number);
        }
    }

    MainActivity activity() {
        return controller.get();
    }

    void step(String step) throws InterruptedException {
        if (step.startsWith("=")) type(step.substring(1));
        else if (step.startsWith("+")) pass(Integer.parseInt(step.substring(1)));
        else tap(step);
    }

    /** Plays Monday's selection from the given row and opens the full player. */
    void playMonday(String title, int number) throws InterruptedException {
        // Monday's selection is the one named "Ясный старт".
        tap("Музыка");
        tap("Ясный старт");
        tap(title);
        pass(1);
        // The subtitle line "author · N of 5" opens the full player; number must match the row's
        // place in the queue.
        tap("Kevin MacLeod · " + number + " из 5");
    }

    /** Taps the view showing exactly that text, as a finger would: its clickable parent takes it. */
    void tap(String text) {
        // Matches the whole text exactly, and takes the first visible match in drawing order.
        View view = find(top(), shown -> shown instanceof TextView && text.equals(((TextView) shown).getText().toString()));
        if (view == null) throw new AssertionError("not on the screen: " + text);
        // Walks up from the text to the first parent that accepts the tap; if none does, nothing
        // is clicked, but settle() still runs.
        for (View target = view; target != null; target = (View) target.getParent()) {
            // A list row is clicked through its AdapterView, since a row's item click comes from
            // the list and not from the row's own click handler.
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
            if (target.isClickable()) {
                target.performClick();
                break;
            }
        }
        settle();
    }

    void type(String text) {
        View field = find(top(), EditText.class::isInstance);
        if (field == null) throw new AssertionError("no text field on the screen");
        ((EditText) field).setText(text);
        settle();
    }

    /** Moves the main clock on; while a worker thread runs, real time passes too. */
    void pass(int seconds) throws InterruptedException {
        // Ten 100 ms slices per second: pass(1) covers the 200 ms preparation with room to spare.
        for (int slice = 0; slice < seconds * 10; slice++) {
            // A busy worker also gets real time, since it does not run on the looper clock.
            if (working()) Thread.sleep(100);
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    private static boolean working() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads made by an executor's default thread factory are named "pool-…", and only
            // runnable ones count as busy.
            if (thread.getName().startsWith("pool-") && thread.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    /** Runs what is due on the main thread and hands every service start to RadioService. */
    void settle() {
        Intent start;
        // Repeats until no start is left, so starts caused by handling an earlier start are
        // handled too.
        do {
            shadowMainLooper().idle();
            start = shadowOf(app).getNextStartedService();
            // Robolectric lists bindService's intent among the starts too; a bind is no start.
            if (start != null && !start.filterEquals(binding)) service.onStartCommand(start, 0, ++starts);
        } while (start != null);
        // Drains every started activity; only views of a link are remembered, and the rest are
        // dropped.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) opened = next.getDataString();
        }
    }

    /** The showing dialog shown last, else the activity. */
    View top() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the newest dialog down, so a dialog opened from another dialog wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return activity().getWindow().getDecorView();
    }

    /** The first shown view that matches, in drawing order. */
    static View find(View view, Predicate<View> match) {
        // A hidden view hides its whole subtree, so nothing inside it can be found or tapped.
        if (!view.isShown()) return null;
        // Depth-first, parent before children, so an outer match beats an inner one.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every text the top window shows, in order. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(top(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        // Empty text views are left out of the list.
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The foreground notification's title, or null when the service is not in the foreground. */
    String notificationTitle() {
        // Id 1 is the id RadioService posts its notification under.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // A notification left after stopForeground still counts as none.
        if (notification == null || shadowOf(service).isForegroundStopped()) return null;
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    void report(int number) throws Exception {
        System.out.println("---- " + number + " ----");
        for (String text : texts()) System.out.println(text);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("opened: " + opened);
        System.out.println("notification: " + notificationTitle());
        View root = top();
        // The bitmap has the window's size, and drawing it records what the screen shows.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        // Two-digit names keep the files in order: step 3 becomes 03.png.
        try (FileOutputStream output = new FileOutputStream(String.format("target/screens/%02d.png", number))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
