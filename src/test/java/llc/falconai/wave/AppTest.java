/*
 * Each test launches the app afresh through Launch, drives it by tapping visible texts, and checks
 * the results in the screen texts, in SharedPreferences, and in the RadioService instance that
 * Launch binds. Time is moved forward with pass(), or by idling the main looper directly for the
 * sleep timer, so that 200 ms preparation, track ends and timers all happen without real waiting.
 * Monday's selection is used for the track checks because its order and titles are fixed by the
 * catalog.
 */
package llc.falconai.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Notification;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** One test for each job the app offers without a server, through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own launched activity and
     * service.
     */
    private final Launch app = new Launch();
    private final Catalog catalog = Catalog.get(app.app);
    /**
     * Depends on the weekday the test runs on, so the assertions use its fields instead of fixed
     * texts.
     */
    private final Catalog.Day today = catalog.days.get(Catalog.today());

    private SharedPreferences prefs() {
        return app.app.getSharedPreferences("wave", 0);
    }

    @Test public void startShowsTheHomeTab() {
        // Covers the header, today's selection with its description, the idle player title and the
        // bottom tabs.
        assertTrue(app.texts().containsAll(List.of("Настройки", "На волне\nбудущего.", "Слушать «" + today.name + "»",
                today.description, "Новости IT и AI", "Выберите свою волну", "Эфир", "Музыка", "Новости", "Избранное")));
    }

    @Test public void theOpenTabSurvivesRecreation() {
        app.tap("Новости");
        // Recreating the activity runs its save and restore; settle() then passes on any service
        // starts.
        app.controller.recreate();
        app.settle();
        assertTrue(app.texts().contains("Обновить ленту ↻"));
    }

    @Test public void aDayIsKeptAndListsItsTracks() {
        app.tap("Музыка");
        app.tap("Ясный старт");
        // Monday is index 0, and the opened selection is stored under "day".
        assertEquals(0, prefs().getInt("day", -1));
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(List.of("01", "Carefree", "Kevin MacLeod · офлайн", "3:27", "05", "Cheery Monday")));
        // Only one of the five rows is offline before any download; the other four are the ones
        // DownloadTest fetches.
        assertEquals(1, texts.stream().filter("Kevin MacLeod · офлайн"::equals).count());
    }

    @Test public void aRowPlaysItsSelectionFromThatTrackAndTheNextFollows() throws Exception {
        app.tap("Музыка");
        app.tap("Ясный старт");
        // Wallpaper is the second row, so the queue starts at index 1.
        app.tap("Wallpaper");
        // One second covers the 200 ms preparation that Launch sets for every source.
        app.pass(1);
        assertEquals("wallpaper", app.service.current.id);
        assertTrue(app.service.playing());
        // With nothing saved or bundled for this track, the player opens the catalog's original
        // address.
        assertEquals(catalog.track("wallpaper").originalUrl, app.source);
        // 30 seconds covers the 30 000 ms length reported for every recording, so completion moves
        // on to the next track.
        app.pass(Launch.LENGTH / 1000);
        assertEquals("life-of-riley", app.service.current.id);
        // Now at index 2 of 5, so the row reads 3 of 5.
        assertTrue(app.texts().containsAll(List.of("Life of Riley", "Kevin MacLeod · 3 из 5")));
    }

    @Test public void aSavedFileComesFirstThenTheBundledAsset() throws Exception {
        app.tap("Музыка");
        app.tap("Ясный старт");
        File saved = new File(app.app.getFilesDir(), "audio/wallpaper.mp3");
        saved.getParentFile().mkdirs();
        // Only the file's existence matters to RadioService.source, so 20 000 zero bytes are
        // enough.
        Files.write(saved.toPath(), new byte[20_000]);
        app.tap("Wallpaper");
        assertEquals(saved.getPath(), app.source);
        app.tap("Carefree");
        // Still loading, because tap() only idles the looper and does not move the clock past the
        // 200 ms preparation.
        assertTrue(app.service.loading());
        // Neither a file path nor a web address, so the bundled asset was opened by descriptor.
        assertFalse(app.source.startsWith("/") || app.source.startsWith("https:"));
    }

    @Test public void transportStartsTheSelectedDayThenPausesResumesAndSkips() throws Exception {
        // With nothing playing, the next button starts the selected day from its first track.
        app.tap("›");
        app.pass(1);
        assertEquals(today.tracks.get(0), app.service.current.id);
        // The pause glyph is shown only while playback is running.
        assertTrue(app.texts().contains("Ⅱ"));
        app.tap("Ⅱ");
        assertFalse(app.service.playing());
        app.pass(1);
        // Resuming after a pause uses the still-prepared player.
        app.tap("▶");
        app.pass(1);
        assertTrue(app.service.playing());
        app.tap("›");
        app.pass(1);
        assertEquals(today.tracks.get(1), app.service.current.id);
    }

    @Test public void theFullPlayerShowsTheTrackAndSeeks() throws Exception {
        // Row 1 is Carefree; playMonday then taps its "1 of 5" line to open the full player.
        app.playMonday("Carefree", 1);
        app.pass(1);
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(List.of("FALCON WAVE / NOW PLAYING", "Carefree", "Kevin MacLeod · 1 из 5")));
        // The elapsed time is still under ten seconds, and the total is time(30), which gives
        // "0:30".
        assertTrue(texts.stream().anyMatch(text -> text.startsWith("0:0") && text.endsWith(" 0:30")));
        SeekBar seek = (SeekBar) Launch.find(app.top(), SeekBar.class::isInstance);
        // The bar counts milliseconds, so its maximum equals the reported duration.
        assertEquals(Launch.LENGTH, seek.getMax());
        seek.setProgress(20_000);
        // The seek is expected when the finger lifts, so the listener's stop callback is called by
        // hand.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        app.settle();
        // At least the target, because the clock may move a little after the seek.
        assertTrue(app.service.position() >= 20_000);
    }

    @Test public void theHeartKeepsTheTrackAndFavoritesPlayThatList() throws Exception {
        app.tap("Избранное");
        // The empty favourites tab shows a hint instead of rows.
        assertTrue(app.texts().stream().anyMatch(text -> text.startsWith("Добавьте понравившиеся треки")));
        app.playMonday("Life of Riley", 3);
        // The heart toggles the playing track into the "favorites" string set.
        app.tap("♡");
        assertEquals(Set.of("life-of-riley"), prefs().getStringSet("favorites", Set.of()));
        assertTrue(app.texts().contains("♥"));
        // Closes the full player so that the tab bar can be reached again.
        app.tap("⌄");
        app.tap("Избранное");
        app.tap("Life of Riley");
        app.pass(1);
        // Playing from favourites builds a queue holding only the favourites, here one track.
        assertTrue(app.texts().containsAll(List.of("Life of Riley", "Kevin MacLeod · 1 из 1")));
    }

    @Test public void theSleepTimerStopsPlayback() throws Exception {
        app.playMonday("Carefree", 1);
        app.tap("Таймер сна");
        app.tap("15 минут");
        assertEquals("Радио остановится через 15 минут.", ShadowToast.getTextOfLatestToast());
        // One minute short of the timer, playback must still be running.
        shadowMainLooper().idleFor(Duration.ofMinutes(14));
        assertTrue(app.service.playing());
        shadowMainLooper().idleFor(Duration.ofMinutes(1));
        assertFalse(app.service.playing());
        // The timer's stop also leaves the foreground, so Launch reports no notification title.
        assertNull(app.notificationTitle());
    }

    @Test public void theSleepTimerCancelsAndNeedsTheService() throws Exception {
        app.playMonday("Carefree", 1);
        app.tap("Таймер сна");
        app.tap("15 минут");
        app.tap("Таймер сна");
        app.tap("Выключить таймер");
        assertEquals("Таймер выключен", ShadowToast.getTextOfLatestToast());
        // Twenty minutes pass with no stop, so turning the timer off removed the pending stop.
        shadowMainLooper().idleFor(Duration.ofMinutes(20));
        assertTrue(app.service.playing());
        // After the activity is paused and stopped, choosing a time gives the toast asking for
        // music first instead of setting a timer.
        app.controller.pause().stop();
        app.tap("Таймер сна");
        app.tap("15 минут");
        assertEquals("Сначала включите музыку.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void linksOpenTheirAddressInTheBrowser() {
        app.tap("Новости");
        app.tap("Открыть студию владельца ↗");
        // Launch records the data of each ACTION_VIEW start in opened.
        assertEquals("https://radio-studio.example/#news", app.opened);
        app.tap("Настройки");
        app.tap("Открыть сайт ↗");
        assertEquals("https://radio-studio.example", app.opened);
        app.tap("Авторы и лицензии");
        app.tap("Лицензия ↗");
        assertEquals("https://creativecommons.org/licenses/by/4.0/", app.opened);
    }

    @Test public void creditsListEveryTrackWithItsSource() {
        app.tap("Настройки");
        app.tap("Авторы и лицензии");
        // Joining the texts with line breaks puts each credit line next to the source address
        // shown below it.
        String credits = String.join("\n", app.texts());
        for (Catalog.Track track : catalog.tracks) {
            // The track title is the assertion message, so a failure names the missing track.
            assertTrue(track.title, credits.contains(track.title + " — Kevin MacLeod\n" + track.sourceUrl));
        }
    }

    @Test public void playbackRunsInTheForegroundWithANotificationThatOpensTheApp() {
        app.tap("Слушать «" + today.name + "»");
        // Starting playback asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        // The title is the first track of today's selection, because listening starts at index 0.
        Notification notification = shadowOf(app.service).getLastForegroundNotification();
        assertEquals(catalog.track(today.tracks.get(0)).title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
