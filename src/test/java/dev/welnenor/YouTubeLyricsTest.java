/*
 * Feeds YouTubeLyrics hand-built JSON shaped like YouTube Music's search, next and browse replies.
 * It checks row choice, artist matching, the lyrics tab, timed lines from cues, and fetch chaining
 * these through a request function that the test answers and records.
 */
package dev.welnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

/** Reading YouTube Music's answers, on JSON laid out as its search, next and browse return it. */
class YouTubeLyricsTest {
    /**
     * One search row: the first column holds the title run with its videoId. The second holds a
     * fixed Song run, one run per artist tagged as an artist page, and the duration text last.
     */
    private static String row(String id, String title, String duration, String... artists) {
        StringBuilder runs = new StringBuilder("{\"text\": \"Song\"}");
        for (String artist : artists) {
            runs.append(", {\"text\": \"").append(artist).append("\", \"navigationEndpoint\": {\"browseEndpoint\": {"
                    + "\"browseEndpointContextSupportedConfigs\": {\"browseEndpointContextMusicConfig\": "
                    + "{\"pageType\": \"MUSIC_PAGE_TYPE_ARTIST\"}}}}}");
        }
        return ("{\"musicResponsiveListItemRenderer\": {\"flexColumns\": ["
                + "{\"musicResponsiveListItemFlexColumnRenderer\": {\"text\": {\"runs\": [{\"text\": \"%s\", "
                + "\"navigationEndpoint\": {\"watchEndpoint\": {\"videoId\": \"%s\"}}}]}}},"
                + "{\"musicResponsiveListItemFlexColumnRenderer\": {\"text\": {\"runs\": [%s, {\"text\": \"%s\"}]}}}]}}")
                .formatted(title, id, runs, duration);
    }

    private static JsonObject results(String... rows) {
        return JsonParser.parseString("{\"contents\": [" + String.join(",", rows) + "]}").getAsJsonObject();
    }

    private static JsonObject lyrics(String cues) {
        return JsonParser.parseString("{\"contents\": {\"timedLyricsData\": [" + cues + "]}}").getAsJsonObject();
    }

    private static String cue(String line, long start, long end) {
        return "{\"lyricLine\": \"%s\", \"cueRange\": {\"startTimeMilliseconds\": \"%d\", \"endTimeMilliseconds\": \"%d\"}}"
                .formatted(line, start, end);
    }

    @Test
    void chooseTakesTheMatchingRowClosestInDuration() {
        // Only aaaaaaaaaaa, whose Ёлка! matches Елка despite case, ё and the mark, and bbbbbbbbbbb
        // pass; the rows for bad id, Somebody Else and Other are refused.
        JsonObject found = results(
                row("aaaaaaaaaaa", "Ёлка!", "3:00", "Artist"),
                row("bad id", "Елка", "3:45", "Artist"),
                row("bbbbbbbbbbb", "елка", "3:40", "Artist"),
                row("ccccccccccc", "Елка", "3:45", "Somebody Else"),
                row("ddddddddddd", "Other", "3:45", "Artist"));
        // Against 225 s, 3:00 is 180 s, 45 off, and 3:40 is 220 s, 5 off, so the later row wins.
        YouTubeLyrics.Song song = YouTubeLyrics.choose(found, "Елка", "Artist", 225);
        assertEquals(new YouTubeLyrics.Song("bbbbbbbbbbb", "елка", List.of("Artist"), 220), song);
        // With no duration known, the first matching row wins.
        assertEquals("aaaaaaaaaaa", YouTubeLyrics.choose(found, "Елка", "Artist", 0).id());
        assertNull(YouTubeLyrics.choose(found, "Missing", "Artist", 0));
    }

    @Test
    void artistsMatchTheWholeRequestOrExactlyItsSplitSet() {
        // A whole-request match ignores case. Otherwise the request splits on joiners such as
        // feat. and и, and the parts must equal the row's set of names in any order; a subset, a
        // superset or an empty request fails.
        assertTrue(YouTubeLyrics.artistMatches(List.of("A feat. B"), "a FEAT. b"));
        assertTrue(YouTubeLyrics.artistMatches(List.of("B", "A"), "A feat. B"));
        assertTrue(YouTubeLyrics.artistMatches(List.of("Ольга", "Marco"), "Ольга и Marco"));
        assertFalse(YouTubeLyrics.artistMatches(List.of("A"), "A feat. B"));
        assertFalse(YouTubeLyrics.artistMatches(List.of("A", "B", "C"), "A & B"));
        assertFalse(YouTubeLyrics.artistMatches(List.of(), " , "));
    }

    @Test
    void lyricsIdIsTheFirstLyricsBrowseId() {
        JsonObject next = JsonParser.parseString("{\"tabs\": [{\"browseId\": \"MPREb_x\"}, {\"browseId\": \"MPLYt_1\"},"
                + " {\"browseId\": \"MPLYt_2\"}]}").getAsJsonObject();
        assertEquals("MPLYt_1", YouTubeLyrics.lyricsId(next));
        assertEquals("", YouTubeLyrics.lyricsId(new JsonObject()));
    }

    @Test
    void timedLinesGetEndMarkersAndRejectBrokenCues() {
        // Sorted by start, one (1 s) ends at 2 s, and its empty end line comes before two, which
        // starts then. two lasts 0 ms and gets no end line, like the la la cue in fetch. ♪ becomes
        // an empty line at 3 s, ended at 4 s.
        assertEquals(List.of(new Lrc.Line(1, "one"), new Lrc.Line(2, ""), new Lrc.Line(2, "two"),
                        new Lrc.Line(3, ""), new Lrc.Line(4, "")),
                YouTubeLyrics.timed(lyrics(cue("two", 2000, 2000) + "," + cue("one", 1000, 2000) + ","
                        + cue("♪", 3000, 4000))));
        // A cue list with no real text gives nothing, and one cue without a cueRange empties the
        // whole result; an end before its start throws.
        assertEquals(List.of(), YouTubeLyrics.timed(lyrics(cue("♪", 0, 1000))));
        assertEquals(List.of(), YouTubeLyrics.timed(lyrics(cue("one", 0, 1000) + ", {\"lyricLine\": \"x\"}")));
        assertThrows(IllegalArgumentException.class, () -> YouTubeLyrics.timed(lyrics(cue("back", 2000, 1000))));
    }

    @Test
    void fetchFallsBackToTheTitleAloneThenLoadsTheLyrics() throws Exception {
        List<String> asked = new ArrayList<>();
        // The fake records each call as its endpoint plus the value of the key that endpoint is
        // sent, and it finds the row only for the title-only query.
        List<Lrc.Line> lines = YouTubeLyrics.fetch((endpoint, body) -> {
            asked.add(endpoint + " " + body.get(switch (endpoint) {
                case "search" -> "query"; case "next" -> "videoId"; default -> "browseId"; }).getAsString());
            return switch (endpoint) {
                case "search" -> body.get("query").getAsString().equals("Song")
                        ? results(row("eeeeeeeeeee", "Song", "2:00", "Band")) : results();
                case "next" -> JsonParser.parseString("{\"browseId\": \"MPLYt_e\"}").getAsJsonObject();
                default -> lyrics(cue("la la", 500, 500));
            };
        }, "Song", "Band", 120);
        assertEquals(List.of(new Lrc.Line(0.5, "la la")), lines);
        // Artist and title together find nothing, so a second search tries the title alone. The
        // row's 2:00 equals 120 s, then next gives the lyrics id that browse loads.
        assertEquals(List.of("search Band Song", "search Song", "next eeeeeeeeeee", "browse MPLYt_e"), asked);

        IOException missing = assertThrows(IOException.class,
                () -> YouTubeLyrics.fetch((endpoint, body) -> results(), "Song", "Band", 120));
        assertEquals("YouTube Music: запись не совпала по метаданным; результатов 0; исполнитель: Band", missing.getMessage());
    }
}
