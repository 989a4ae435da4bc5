package dev.welnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Song detection and lookup on the Windows path, run by the stand-ins in stubs/: PowerShell reports
 * the song of the now-playing file, and YouTube Music answers from stubs/catalogue.json.
 */
class MediaLyricsTest {
    private final Path nowPlaying = Path.of(System.getenv("WELNENOR_NOW_PLAYING"));

    @Test
    void catalogueSongGetsItsTimedLinesAndAnAbsentOneTheMismatchStatus() throws Exception {
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            Files.writeString(nowPlaying, "{\"title\": \"Paper Lanterns\", \"artist\": \"The Quiet Hours\", \"duration\": 185, \"playing\": true}");
            MediaLyrics music = new MediaLyrics();
            music.start();
            awaitStatus(music, "YouTube Music: слова синхронизированы");
            assertEquals("YouTube Music: слова синхронизированы: 8 строк", music.status);
            assertEquals(new Lrc.Line(2, "Paper lanterns on the river"), music.lines.getFirst());
            assertEquals("The Quiet Hours", music.media.artist());

            Files.writeString(nowPlaying, "{\"title\": \"Nowhere Song\", \"artist\": \"Nobody\", \"duration\": 99, \"playing\": true}");
            awaitStatus(music, "Ошибка загрузки слов: YouTube Music: запись не совпала по метаданным");
            assertTrue(music.lines.isEmpty());
        } finally {
            // Restored so that later tests in the same JVM see the real os.name.
            System.setProperty("os.name", os);
        }
    }

    private static void awaitStatus(MediaLyrics music, String prefix) throws InterruptedException {
        // Up to 300 polls of 100 ms, about 30 s, before failing with the last status as the
        // message.
        for (int i = 0; i < 300 && !music.status.startsWith(prefix); i++) Thread.sleep(100);
        assertTrue(music.status.startsWith(prefix), music.status);
    }
}
