/*
 * Checks the offline download of Monday's selection against a local server that
 * StationTest.station starts on port 443 and that serves files from a temporary folder laid out
 * like the catalog host's paths. Tests place MP3 bodies in the folder, tap the download buttons,
 * and let ten seconds pass so the worker thread can finish. Results are read from the toast, the
 * files under files/audio, and the offline marks on the rows.
 */
package llc.falconai.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Offline download of Monday's selection from the catalog's host, which the tests' hosts file
 * points at the stand-in server on this machine's port 443.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Launch app = new Launch();
    /**
     * Started on the first download() of a test and reused by later calls in the same test.
     */
    private Process server;

    @After public void stop() throws InterruptedException {
        // Killed and awaited, so the port is free for the next test.
        if (server != null) server.destroyForcibly().waitFor();
    }

    /** Lays a file out where the catalog's host serves that title. */
    private void serve(String title, byte[] body) throws Exception {
        // The server answers a title's address with the file at this relative path.
        Path file = folder.getRoot().toPath().resolve("music/royalty-free/mp3-royaltyfree/" + title + ".mp3");
        Files.createDirectories(file.getParent());
        Files.write(file, body);
    }

    private static byte[] audio(int size) {
        byte[] body = new byte[size];
        // Filled with a non-zero byte, so the body is neither empty nor mistaken for a page.
        Arrays.fill(body, (byte) 0x55);
        return body;
    }

    private File saved(String id) {
        // saved("") is the audio directory itself, which the tests list.
        return new File(app.app.getFilesDir(), "audio/" + id);
    }

    private void download() throws Exception {
        if (server == null) server = StationTest.station(443, folder.getRoot());
        app.tap("Офлайн ↓");
        app.tap("Сохранить");
        // Ten seconds of clock, during which pass() also sleeps for real while a worker thread
        // runs.
        app.pass(10);
    }

    @Test public void aSelectionSavesItsMissingTracks() throws Exception {
        // Carefree is not served, because it is already offline before the download.
        for (String title : new String[]{"Wallpaper", "Life of Riley", "Happy Alley", "Cheery Monday"}) {
            serve(title, audio(12_000));
        }
        app.tap("Музыка");
        app.tap("Ясный старт");
        download();
        assertEquals("Подборка доступна без интернета.", ShadowToast.getTextOfLatestToast());
        // Sorted, because File.list gives no defined order; the .mp3 name is the track id.
        assertArrayEquals(new String[]{"cheery-monday.mp3", "happy-alley.mp3", "life-of-riley.mp3", "wallpaper.mp3"},
                Arrays.stream(saved("").list()).sorted().toArray());
        // All five rows are now offline: the four downloaded plus the one already available.
        assertEquals(5, app.texts().stream().filter("Kevin MacLeod · офлайн"::equals).count());
        app.tap("Wallpaper");
        // The saved file is now chosen ahead of the network address.
        assertEquals(saved("wallpaper.mp3").getPath(), app.source);
    }

    @Test public void htmlOrAShortBodyFailsTheRunAndKeepsWhatWasSaved() throws Exception {
        serve("Wallpaper", audio(12_000));
        // A 12 000-byte body that begins with an HTML page rather than audio.
        byte[] page = new byte[12_000];
        Arrays.fill(page, (byte) ' ');
        byte[] html = "<html><body>Moved</body></html>".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(html, 0, page, 0, html.length);
        serve("Life of Riley", page);
        app.tap("Музыка");
        app.tap("Ясный старт");
        download();
        // Wallpaper comes first and is saved; Life of Riley fails, so the run stops and nothing
        // after it is fetched.
        assertEquals("Загрузка прервана. Сохранённые записи доступны; можно повторить.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"wallpaper.mp3"}, saved("").list());

        // 9 999 bytes of audio are rejected as too short, while 12 000 bytes pass above.
        serve("Life of Riley", audio(9_999));
        ShadowToast.reset();
        download();
        assertEquals("Загрузка прервана. Сохранённые записи доступны; можно повторить.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"wallpaper.mp3"}, saved("").list());
        // No partial file is left behind after a rejected body.
        assertFalse(saved("life-of-riley.mp3.part").exists());
        // The download button stays, so the run can be tried again.
        assertTrue(app.texts().contains("Офлайн ↓"));
    }
}
