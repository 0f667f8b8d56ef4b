package llc.falconai.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, the live stream and the news, against the stand-in station server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Launch app = new Launch();
    private Process server;

    /** Starts stubs/StationServer.java as the README does, and waits until it listens. */
    static Process station(int port, File folder) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StationServer.java",
                String.valueOf(port), folder.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/station.log"))).start();
        for (int i = 0; i < 300 && process.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new AssertionError("the station stand-in did not start");
    }

    @After public void stop() throws InterruptedException {
        if (server != null) server.destroyForcibly().waitFor();
    }

    private String start() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = station(port, folder.getRoot());
        return "https://localhost:" + port;
    }

    private void save(String address) {
        app.tap("Настройки");
        app.type(address);
        app.tap("Сохранить");
    }

    private String server() {
        return app.app.getSharedPreferences("wave", 0).getString("server", null);
    }

    private static String item(String title, String url, Instant published) {
        return "{\"title\": \"" + title + "\", \"url\": \"" + url + "\", \"source\": \"Lab\", \"published_at\": \""
                + published.truncatedTo(ChronoUnit.SECONDS) + "\"}";
    }

    @Test public void settingsKeepAnHttpsAddressOnlyAndEmptyClears() {
        save("https://radio.example/");
        assertEquals("https://radio.example", server());
        assertEquals("Настройки сохранены.", ShadowToast.getTextOfLatestToast());
        for (String refused : new String[]{"https://radio.example/api", "https://radio.example?key=1",
                "https://user:secret@radio.example", "http://radio.example"}) {
            save(refused);
            assertEquals(refused, "Нужен HTTPS-адрес без пути, пароля и параметров.", ShadowToast.getTextOfLatestToast());
            assertEquals("https://radio.example", server());
        }
        save("");
        assertEquals("", server());
    }

    @Test public void theLiveStreamPlaysAsALiveRemoteStream() throws Exception {
        app.tap("Настройки");
        app.type("https://radio.example");
        app.tap("Слушать поток сервера");
        app.pass(1);
        assertEquals("https://radio.example", server());
        assertEquals("https://radio.example/stream", app.source);
        assertTrue(app.service.remote && app.service.live && app.service.playing());
        app.tap("Закрыть");
        app.tap("FALCON WAVE · Прямой эфир");
        assertTrue(app.texts().stream().anyMatch(text -> text.endsWith(" LIVE")));
        assertFalse(Launch.find(app.top(), SeekBar.class::isInstance).isEnabled());
    }

    @Test public void aRefreshShowsFreshHttpsItemsAndEpisodes() throws Exception {
        Instant now = Instant.now();
        Files.writeString(folder.getRoot().toPath().resolve("items.json"), "[" + item("Fresh", "https://lab.example/fresh", now.minusSeconds(3600))
                + ", " + item("Stale", "https://lab.example/stale", now.minus(73, ChronoUnit.HOURS))
                + ", " + item("Plain", "http://lab.example/plain", now) + "]");
        folder.newFolder("media");
        Files.write(folder.getRoot().toPath().resolve("media/pulse.mp3"), new byte[20_000]);
        String address = start();
        save(address);
        app.tap("Новости");
        app.tap("Обновить ленту ↻");
        app.pass(10);
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(List.of("LAB / ПЕРВОИСТОЧНИК", "Fresh", "pulse", "Слушать выпуск")));
        assertFalse(texts.contains("Stale") || texts.contains("Plain"));
        assertTrue(texts.stream().anyMatch(text -> text.endsWith(" New York")));
        app.tap("Читать источник ↗");
        assertEquals("https://lab.example/fresh", app.opened);
        app.tap("Слушать выпуск");
        assertEquals(address + "/media/pulse.mp3", app.source);
        assertTrue(app.service.remote && !app.service.live);

        server.destroyForcibly().waitFor();
        app.tap("Обновить ленту ↻");
        app.pass(10);
        assertEquals("Не удалось обновить ленту. Проверьте адрес сервера.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.texts().contains("Fresh"));
    }

    @Test public void aRefreshWithoutAServerOpensTheSettings() {
        app.tap("Новости");
        app.tap("Обновить ленту ↻");
        assertEquals("Добавьте адрес сервера в настройках.", ShadowToast.getTextOfLatestToast());
        assertTrue(app.texts().contains("Настройки FALCON WAVE"));
    }
}
