/*
 * Loads the catalogue once and answers each request by scanning that song list. Search keeps songs
 * whose lowercased title and artists contain every query word, once the word is stripped of
 * characters that are not letters or digits. Next offers a lyrics tab only when the song has
 * lines, and browse turns that tab's id back into the song's cue ranges. Each reply is built as
 * JSON text and parsed back.
 */
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for YouTube Music's youtubei API: answers search, next and browse from the catalogue
 * file (WELNENOR_CATALOGUE), a list of songs with id, title, artists, duration in seconds and timed
 * lyric lines with start and end in milliseconds.
 */
final class YouTubeMusic {
    private final JsonArray songs;

    YouTubeMusic(Path catalogue) throws IOException {
        songs = JsonParser.parseString(Files.readString(catalogue)).getAsJsonArray();
    }

    /** The answer of one endpoint, or null for an endpoint it does not serve. */
    JsonObject answer(String endpoint, JsonObject body) {
        return switch (endpoint) {
            case "search" -> search(body.get("query").getAsString());
            case "next" -> next(body.get("videoId").getAsString());
            case "browse" -> browse(body.get("browseId").getAsString());
            default -> null;
        };
    }

    /** A row for each song whose title and artists hold every word of the query. */
    private JsonObject search(String query) {
        JsonArray rows = new JsonArray();
        for (JsonElement value : songs) {
            JsonObject song = value.getAsJsonObject();
            String listed = (song.get("title").getAsString() + " " + song.get("artists")).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
                matches &= listed.contains(word.replaceAll("[^\\p{L}\\p{N}]", ""));
            }
            if (matches) rows.add(row(song));
        }
        return JsonParser.parseString("{\"contents\": {\"musicShelfRenderer\": {\"contents\": " + rows + "}}}").getAsJsonObject();
    }

    private static JsonElement row(JsonObject song) {
        JsonArray details = new JsonArray();
        for (JsonElement artist : song.getAsJsonArray("artists")) {
            if (!details.isEmpty()) details.add(JsonParser.parseString("{\"text\": \" & \"}"));
            details.add(JsonParser.parseString("""
                    {"text": %s, "navigationEndpoint": {"browseEndpoint": {"browseEndpointContextSupportedConfigs":
                    {"browseEndpointContextMusicConfig": {"pageType": "MUSIC_PAGE_TYPE_ARTIST"}}}}}""".formatted(artist)));
        }
        int seconds = song.get("duration").getAsInt();
        details.add(JsonParser.parseString("{\"text\": \" • \"}"));
        details.add(JsonParser.parseString("{\"text\": \"%d:%02d\"}".formatted(seconds / 60, seconds % 60)));
        return JsonParser.parseString("""
                {"musicResponsiveListItemRenderer": {"flexColumns": [
                {"musicResponsiveListItemFlexColumnRenderer": {"text": {"runs": [
                {"text": %s, "navigationEndpoint": {"watchEndpoint": {"videoId": %s}}}]}}},
                {"musicResponsiveListItemFlexColumnRenderer": {"text": {"runs": %s}}}]}}""".formatted(
                song.get("title"), song.get("id"), details));
    }

    /** The lyrics tab's browse id, for a song that has lyrics. */
    private JsonObject next(String videoId) {
        JsonObject song = find(videoId);
        String tabs = song == null || song.getAsJsonArray("lyrics").isEmpty() ? "[]"
                : "[{\"endpoint\": {\"browseEndpoint\": {\"browseId\": \"MPLYt" + videoId + "\"}}}]";
        return JsonParser.parseString("{\"contents\": {\"tabs\": " + tabs + "}}").getAsJsonObject();
    }

    private JsonObject browse(String browseId) {
        JsonObject song = browseId.startsWith("MPLYt") ? find(browseId.substring(5)) : null;
        JsonArray rows = new JsonArray();
        for (JsonElement value : song == null ? new JsonArray() : song.getAsJsonArray("lyrics")) {
            JsonObject line = value.getAsJsonObject();
            rows.add(JsonParser.parseString("""
                    {"lyricLine": %s, "cueRange": {"startTimeMilliseconds": "%s", "endTimeMilliseconds": "%s"}}""".formatted(
                    line.get("line"), line.get("start").getAsLong(), line.get("end").getAsLong())));
        }
        String lyrics = rows.isEmpty() ? "{}" : "{\"timedLyricsData\": " + rows + "}";
        return JsonParser.parseString("{\"contents\": " + lyrics + "}").getAsJsonObject();
    }

    private JsonObject find(String id) {
        for (JsonElement value : songs) {
            if (value.getAsJsonObject().get("id").getAsString().equals(id)) return value.getAsJsonObject();
        }
        return null;
    }
}
