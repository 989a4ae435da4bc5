/*
 * Fetches time-synced lyrics from YouTube Music through a caller-supplied Api in three requests
 * that must run in order. First it searches by artist and title, falling back to the title alone,
 * and picks the listing whose title and artists match and whose duration is closest. Then it asks
 * the "next" endpoint for that video to find a lyrics browse id. Finally it browses that id with a
 * mobile client context and turns the timed cues into Lrc.Line entries. Helpers search the JSON
 * for keys at any depth rather than at fixed positions, and each failed step throws an
 * IOException.
 */
package dev.welnenor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class YouTubeLyrics {
    /**
     * Receives an endpoint name and a request body and returns the parsed reply; anything it
     * throws passes straight out of fetch.
     */
    @FunctionalInterface
    public interface Api {
        JsonObject post(String endpoint, JsonObject body) throws Exception;
    }

    /**
     * duration is in seconds, parsed from the listing's time text, or 0 when no such text was
     * found.
     */
    public record Song(String id, String title, List<String> artists, double duration) {
    }

    public static List<Lrc.Line> fetch(Api api, String title, String artist, double duration) throws Exception {
        JsonObject search = body(false);
        search.addProperty("query", artist + " " + title);
        search.addProperty("params", "EgWKAQIIAWoMEA4QChADEAQQCRAF");
        Song song = choose(api.post("search", search), title, artist, duration);
        if (song == null) {
            // The fallback reuses the same body, so only the query changes while the search params
            // stay; its rows are counted only for the error message.
            search.addProperty("query", title);
            JsonObject fallback = api.post("search", search);
            song = choose(fallback, title, artist, duration);
            if (song == null) {
                List<JsonElement> rows = new ArrayList<>();
                collect(fallback, "musicResponsiveListItemRenderer", rows);
                throw new IOException("YouTube Music: запись не совпала по метаданным; результатов "
                        + rows.size() + "; исполнитель: " + artist);
            }
        }

        JsonObject watchBody = body(false);
        watchBody.addProperty("videoId", song.id());
        watchBody.addProperty("playlistId", "RDAMVM" + song.id());
        watchBody.addProperty("enablePersistentPlaylistPanel", true);
        watchBody.addProperty("isAudioOnly", true);
        watchBody.addProperty("tunerSettingValue", "AUTOMIX_SETTING_NORMAL");
        watchBody.add("watchEndpointMusicSupportedConfigs", JsonParser.parseString(
                "{\"watchEndpointMusicConfig\":{\"hasPersistentPlaylistPanel\":true,\"musicVideoType\":\"MUSIC_VIDEO_TYPE_ATV\"}}"
        ));
        String lyricsId = lyricsId(api.post("next", watchBody));
        if (lyricsId.isEmpty()) {
            throw new IOException("YouTube Music: запись найдена, но ссылка на слова отсутствует");
        }
        JsonObject lyricsBody = body(true);
        lyricsBody.addProperty("browseId", lyricsId);
        // The lyrics request uses the mobile client context, while the search and next requests
        // use the web one.
        List<Lrc.Line> lines = timed(api.post("browse", lyricsBody));
        if (lines.isEmpty()) {
            throw new IOException("YouTube Music: запись найдена, но ответ не содержит слов с таймкодами");
        }
        return lines;
    }

    /**
     * The web client version embeds the current UTC date as 1.yyyyMMdd.01.00; the mobile client
     * sends a fixed version. Each call builds a new object, so callers can add properties freely.
     */
    static JsonObject body(boolean mobile) {
        JsonObject client = new JsonObject();
        client.addProperty("clientName", mobile ? "ANDROID_MUSIC" : "WEB_REMIX");
        client.addProperty("clientVersion", mobile ? "7.21.50"
                : "1." + LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE) + ".01.00");
        client.addProperty("hl", "en");
        JsonObject context = new JsonObject();
        context.add("client", client);
        context.add("user", new JsonObject());
        JsonObject root = new JsonObject();
        root.add("context", context);
        return root;
    }

    /**
     * Keeps rows whose first column's text, once normalized, equals the title and whose artist
     * links pass artistMatches, then takes the video id from the first watchEndpoint in the title
     * runs. It returns null if no row qualifies.
     */
    static Song choose(JsonObject response, String title, String artist, double duration) {
        List<JsonElement> rows = new ArrayList<>();
        collect(response, "musicResponsiveListItemRenderer", rows);
        Song chosen = null;
        double distance = Double.POSITIVE_INFINITY;
        for (JsonElement value : rows) {
            JsonObject row = value.getAsJsonObject();
            JsonArray columns = row.getAsJsonArray("flexColumns");
            if (columns == null || columns.isEmpty()) {
                continue;
            }
            JsonElement titleRuns = path(columns.get(0), "musicResponsiveListItemFlexColumnRenderer", "text", "runs");
            if (titleRuns == null || !titleRuns.isJsonArray()) {
                continue;
            }
            String foundTitle = runs(titleRuns.getAsJsonArray());
            if (!normalize(foundTitle).equals(normalize(title))) {
                continue;
            }

            List<String> artists = new ArrayList<>();
            double foundDuration = 0;
            for (int i = 1; i < columns.size(); i++) {
                JsonElement textValue = path(columns.get(i), "musicResponsiveListItemFlexColumnRenderer", "text", "runs");
                if (textValue == null || !textValue.isJsonArray()) {
                    continue;
                }
                for (JsonElement item : textValue.getAsJsonArray()) {
                    String text = str(item, "text");
                    JsonElement pageType = path(item, "navigationEndpoint", "browseEndpoint",
                            "browseEndpointContextSupportedConfigs", "browseEndpointContextMusicConfig",
                            "pageType");
                    if (pageType != null && pageType.getAsString().equals("MUSIC_PAGE_TYPE_ARTIST")) {
                        artists.add(text);
                    }
                    // Examples: "3:45" gives 3·60+45 = 225 and "1:02:03" gives (1·60+2)·60+3 =
                    // 3723; a later matching run overwrites an earlier one.
                    if (text.matches("\\d{1,2}:\\d{2}(?::\\d{2})?")) {
                        foundDuration = 0;
                        for (String part : text.split(":")) {
                            foundDuration = foundDuration * 60 + Integer.parseInt(part);
                        }
                    }
                }
            }

            if (!artistMatches(artists, artist)) {
                continue;
            }
            // With no requested duration every delta is 0, so the first valid row wins because
            // later rows are never strictly closer.
            double delta = duration > 0 ? Math.abs(duration - foundDuration) : 0;

            List<JsonElement> watch = new ArrayList<>();
            collect(titleRuns, "watchEndpoint", watch);
            if (!watch.isEmpty()) {
                String id = str(watch.getFirst(), "videoId");
                // Only ids of exactly eleven characters from A–Z, a–z, 0–9, "_" and "-" are
                // accepted; a row with a bad id is skipped without ending the search.
                if (id.matches("[A-Za-z0-9_-]{11}") && delta < distance) {
                    distance = delta;
                    chosen = new Song(id, foundTitle, List.copyOf(artists), foundDuration);
                }
            }
        }
        return chosen;
    }

    /**
     * Returns the first string browseId starting with "MPLYt" in depth-first order, or "" when
     * there is none.
     */
    static String lyricsId(JsonObject response) {
        List<JsonElement> ids = new ArrayList<>();
        collect(response, "browseId", ids);
        for (JsonElement id : ids) {
            if (id.isJsonPrimitive() && id.getAsString().startsWith("MPLYt")) {
                return id.getAsString();
            }
        }
        return "";
    }

    /**
     * Uses only the first timedLyricsData array found, and a row without cueRange empties the
     * whole result. Times go from milliseconds to seconds; a negative start or an end before the
     * start raises IllegalArgumentException.
     */
    static List<Lrc.Line> timed(JsonObject response) {
        List<JsonElement> payloads = new ArrayList<>();
        collect(response, "timedLyricsData", payloads);
        if (payloads.isEmpty()) {
            return List.of();
        }
        List<Lrc.Line> lines = new ArrayList<>();
        for (JsonElement rowValue : payloads.getFirst().getAsJsonArray()) {
            JsonElement range = path(rowValue, "cueRange");
            if (range == null) {
                return List.of();
            }
            double seconds = Double.parseDouble(str(range, "startTimeMilliseconds")) / 1000;
            double end = Double.parseDouble(str(range, "endTimeMilliseconds")) / 1000;
            if (!Double.isFinite(seconds) || !Double.isFinite(end) || seconds < 0 || end < seconds) {
                throw new IllegalArgumentException("YouTube Music: некорректные таймкоды");
            }
            String text = str(rowValue, "lyricLine").strip();
            if (text.equals("♪")) {
                text = "";
            }
            lines.add(new Lrc.Line(seconds, text));
            if (end > seconds) {
                // An empty line marks where this cue ends.
                lines.add(new Lrc.Line(end, ""));
            }
        }
        // Sorts by time, with blank lines before text lines at the same time; when one cue ends at
        // 5.0 where the next starts, the blank marker comes first and the text line last.
        lines.sort(Comparator.comparingDouble(Lrc.Line::seconds).thenComparing(line -> !line.text().isBlank()));
        // If every line is blank, this returns an empty list, which makes fetch report that no
        // timed words exist.
        return lines.stream().anyMatch(line -> !line.text().isBlank()) ? List.copyOf(lines) : List.of();
    }

    static boolean artistMatches(List<String> listed, String requested) {
        if (listed.stream().anyMatch(value -> normalize(value).equals(normalize(requested)))) {
            return true;
        }

        Set<String> requestedArtists = new HashSet<>();
        // Splits on " и ", " and ", " x ", feat./ft./featuring (case-insensitive, needing
        // surrounding spaces) or on commas, semicolons and ampersands; "A feat. B" becomes {a, b},
        // which matches the listing ["B", "A"].
        for (String value : requested.split("(?i)\\s+(?:и|and|feat\\.?|ft\\.?|featuring|x)\\s+|\\s*[,;&]\\s*")) {
            String artist = normalize(value);
            if (!artist.isEmpty()) {
                requestedArtists.add(artist);
            }
        }

        // Otherwise the split request must name exactly the listed set of artists.
        Set<String> listedArtists = new HashSet<>();
        for (String value : listed) {
            listedArtists.add(normalize(value));
        }
        return !requestedArtists.isEmpty() && requestedArtists.equals(listedArtists);
    }

    private static String runs(JsonArray runs) {
        StringBuilder text = new StringBuilder();
        for (JsonElement run : runs) {
            text.append(str(run, "text"));
        }
        return text.toString();
    }

    /**
     * Returns null as soon as a step is missing or is not an object; the last step may yield any
     * element, including JsonNull.
     */
    static JsonElement path(JsonElement root, String... names) {
        JsonElement current = root;
        for (String name : names) {
            if (current == null || !current.isJsonObject()) {
                return null;
            }
            current = current.getAsJsonObject().get(name);
        }
        return current;
    }

    /**
     * A missing member and a JSON null both give "".
     */
    private static String str(JsonElement element, String name) {
        JsonElement value = path(element, name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Lowercases with the root locale, folds ё to е and removes everything but letters and digits,
     * so "Ёлка, Pt. 2!" becomes "елкаpt2".
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * Depth-first search that appends each value under the given key in iteration order; a matched
     * value is not searched further, so the same key nested inside a match is not collected.
     */
    private static void collect(JsonElement element, String name, List<JsonElement> found) {
        if (element == null) {
            return;
        }
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals(name)) {
                    found.add(entry.getValue());
                } else {
                    collect(entry.getValue(), name, found);
                }
            }
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collect(child, name, found);
            }
        }
    }
}
