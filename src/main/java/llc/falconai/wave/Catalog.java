/*
 * Parses the bundled JSON once into ordered track and day lists, plus an id map that the day
 * totals and later lookups both use. All tracks are indexed before any day is built, because each
 * day adds up its length from the map. get() keeps one shared instance, creates it on first use,
 * and is synchronized so that two callers cannot both build it. The static helpers read assets,
 * format times, pick today's index and vet link addresses for the rest of the app.
 */
package llc.falconai.wave;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The music catalog: 35 tracks in 7 daily selections of 5, read once from the asset catalog.json.
 */
final class Catalog {
    /**
     * Indexed the same way as today(), so DAYS[today()] names the current weekday.
     */
    static final String[] DAYS = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};

    /**
     * Null until the first get() succeeds; a failed parse leaves it null, so the next call tries
     * again.
     */
    private static Catalog instance;

    final List<Day> days = new ArrayList<>();
    final List<Track> tracks = new ArrayList<>();
    /**
     * A duplicate id keeps the later track in this map, while both copies stay in the tracks list.
     */
    private final Map<String, Track> byId = new HashMap<>();

    /**
     * A missing JSON key gives an empty string, or 0 for duration, instead of throwing.
     */
    static final class Track {
        final String id;
        final String title;
        final String artist;
        final int duration;
        final String originalUrl;
        final String sourceUrl;

        Track(JSONObject json) {
            id = json.optString("id");
            title = json.optString("title");
            artist = json.optString("artist");
            duration = json.optInt("duration");
            originalUrl = json.optString("originalUrl");
            sourceUrl = json.optString("sourceUrl");
        }
    }

    static final class Day {
        final String name;
        final String description;
        final int color;
        final List<String> tracks = new ArrayList<>();
        /**
         * The sum of the listed tracks' durations in seconds, so it is only correct while every
         * listed id is present in byId.
         */
        final int duration;

        Day(JSONObject json, Map<String, Track> byId) {
            name = json.optString("name");
            description = json.optString("description");
            // A colour string that Color.parseColor cannot read throws here, and get() rethrows it
            // as IllegalStateException.
            color = Color.parseColor(json.optString("color"));
            JSONArray ids = json.optJSONArray("tracks");
            int seconds = 0;
            for (int i = 0; i < ids.length(); i++) {
                tracks.add(ids.optString(i));
                // The id is looked up again in the map passed in, not through Catalog.track,
                // because the catalog is still being built.
                seconds += byId.get(ids.optString(i)).duration;
            }
            duration = seconds;
        }
    }

    private Catalog(JSONObject json) {
        JSONArray trackList = json.optJSONArray("tracks");
        for (int i = 0; i < trackList.length(); i++) {
            Track track = new Track(trackList.optJSONObject(i));
            tracks.add(track);
            // The map is filled in the same pass, before the days loop below reads it.
            byId.put(track.id, track);
        }
        JSONArray dayList = json.optJSONArray("days");
        // Days are built only after every track is indexed, since a day can name a track that
        // appears later in the list.
        for (int i = 0; i < dayList.length(); i++) days.add(new Day(dayList.optJSONObject(i), byId));
    }

    static synchronized Catalog get(Context context) {
        if (instance == null) {
            try {
                // Any read, JSON or colour error ends up here, so callers only ever see
                // IllegalStateException.
                instance = new Catalog(new JSONObject(asset(context, "catalog.json")));
            } catch (Exception e) {
                throw new IllegalStateException("catalog.json", e);
            }
        }
        return instance;
    }

    static String asset(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Copies the stream in 8 KB blocks until read returns -1, then decodes all the bytes
            // at once, so a multi-byte UTF-8 character split across two blocks is still decoded
            // correctly.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Today's index in DAYS: 0 for Monday to 6 for Sunday. */
    static int today() {
        return LocalDate.now().getDayOfWeek().getValue() - 1;
    }

    static String time(int seconds) {
        // Negative input is clamped, so -5 gives "0:00".
        int value = Math.max(0, seconds);
        // Minutes are not wrapped into hours: 207 gives "3:27" and 3725 gives "62:05".
        return String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60);
    }

    /** An https address with a host and no user info (no password). */
    static boolean https(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            // A syntax error, or a null value, is treated as not an https address.
            return false;
        }
    }

    /**
     * Returns null for an id that is not in the catalog.
     */
    Track track(String id) {
        return byId.get(id);
    }
}
