package llc.falconai.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules the jobs rest on: addresses, clock text, the catalog, the queue and the player's failure. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Launch app = new Launch();
    private final Catalog catalog = Catalog.get(app.app);

    @Test public void httpsTakesOnlyAnHttpsAddressWithAHostAndNoUserInfo() {
        assertTrue(Catalog.https("https://radio.example"));
        assertTrue(Catalog.https("HTTPS://localhost:8443/api/news?x=1"));
        for (String value : new String[]{"http://radio.example", "https://user:secret@radio.example", "https:///path",
                "https://radio example", "radio.example", "", null}) {
            assertFalse(value, Catalog.https(value));
        }
    }

    @Test public void timeIsMinutesAndSeconds() {
        assertEquals("0:00", Catalog.time(0));
        assertEquals("3:07", Catalog.time(187));
        assertEquals("61:01", Catalog.time(3661));
    }

    @Test public void theCatalogHas35TracksIn7SelectionsOf5() {
        assertEquals(35, catalog.tracks.size());
        assertEquals(7, catalog.days.size());
        assertEquals("Понедельник", Catalog.DAYS[0]);
        assertEquals("Воскресенье", Catalog.DAYS[6]);
        Set<String> ids = new HashSet<>();
        for (Catalog.Day day : catalog.days) {
            assertEquals(5, day.tracks.size());
            int seconds = 0;
            for (String id : day.tracks) {
                Catalog.Track track = catalog.track(id);
                assertNotNull(id, track);
                assertTrue(id, Catalog.https(track.originalUrl) && Catalog.https(track.sourceUrl));
                seconds += track.duration;
                ids.add(id);
            }
            assertEquals(seconds, day.duration);
        }
        assertEquals(35, ids.size());
    }

    @Test public void theQueueWrapsAtBothEnds() throws Exception {
        app.playMonday("Carefree", 1);
        app.tap("⏮");
        assertEquals("cheery-monday", app.service.current.id);
        app.tap("⏭");
        assertEquals("carefree", app.service.current.id);
    }

    @Test public void aFailingPlayerShowsItsError() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(catalog.track("wallpaper").originalUrl), new IOException());
        app.tap("Музыка");
        app.tap("Ясный старт");
        app.tap("Wallpaper");
        app.pass(1);
        assertFalse(app.service.playing());
        assertTrue(app.texts().contains(app.service.error));
        assertFalse(app.service.error.isEmpty());
    }
}
