package host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for Windows PowerShell running the mod's two scripts, started by stubs/bin/powershell.exe.
 * For media.ps1 it stands in for the Windows media session: what the browser plays comes from the
 * now-playing file (WELNENOR_NOW_PLAYING). For lyrics.ps1 it answers from the YouTube Music
 * stand-in instead of the network.
 */
public final class PowerShell {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        Path script = Path.of(option(options, "-File"));
        if (!Files.isRegularFile(script)) {
            OUT.println("Аргумент «" + script + "» параметра -File не существует.");
            System.exit(1);
        }
        // Real PowerShell would run the script's own code; this stub reads only the script's name
        // and the -Url and -BodyFile options.
        switch (script.getFileName().toString()) {
            case "media.ps1" -> media(Path.of(System.getenv("WELNENOR_NOW_PLAYING")));
            case "lyrics.ps1" -> lyrics(option(options, "-Url"), Path.of(option(options, "-BodyFile")));
            default -> {
                OUT.println("Заглушка PowerShell не знает сценария " + script);
                System.exit(1);
            }
        }
    }

    private static String option(List<String> options, String name) {
        int index = options.indexOf(name);
        return index >= 0 && index + 1 < options.size() ? options.get(index + 1) : "";
    }

    /**
     * Prints the now-playing line twice a second until the mod stops reading. When the file changes,
     * the position restarts at its "position", or at 0 for another song; the same song carries on.
     */
    private static void media(Path file) throws InterruptedException {
        String content = null;
        JsonObject song = new JsonObject();
        double start = 0;
        long since = System.nanoTime();
        while (!OUT.checkError()) {
            JsonObject line = new JsonObject();
            try {
                String read = Files.exists(file) ? Files.readString(file) : "{}";
                if (!read.equals(content)) {
                    JsonObject next = JsonParser.parseString(read).getAsJsonObject();
                    boolean same = text(next, "title").equals(text(song, "title")) && text(next, "artist").equals(text(song, "artist"));
                    start = next.has("position") ? next.get("position").getAsDouble() : same ? position(song, start, since) : 0;
                    since = System.nanoTime();
                    content = read;
                    song = next;
                }
                line.addProperty("title", text(song, "title"));
                line.addProperty("artist", text(song, "artist"));
                line.addProperty("position", position(song, start, since));
                line.addProperty("duration", song.has("duration") ? song.get("duration").getAsDouble() : 0);
                line.addProperty("playing", playing(song));
                line.addProperty("rate", rate(song));
            } catch (Exception e) {
                line = new JsonObject();
                line.addProperty("error", "Файл " + file + ": " + e.getMessage());
                content = null;
            }
            OUT.println(line);
            Thread.sleep(500);
        }
    }

    private static double position(JsonObject song, double start, long since) {
        return start + (playing(song) ? (System.nanoTime() - since) / 1e9 * rate(song) : 0);
    }

    private static boolean playing(JsonObject song) { return song.has("playing") && song.get("playing").getAsBoolean(); }

    private static double rate(JsonObject song) { return song.has("rate") ? song.get("rate").getAsDouble() : 1; }

    private static String text(JsonObject song, String name) { return song.has(name) ? song.get(name).getAsString() : ""; }

    /** Prints {statusCode, body} with what the YouTube Music stand-in answers for the URL's endpoint. */
    private static void lyrics(String url, Path bodyFile) {
        JsonObject reply = new JsonObject();
        try {
            String path = URI.create(url).getPath();
            JsonObject body = JsonParser.parseString(Files.readString(bodyFile)).getAsJsonObject();
            JsonObject answer = new YouTubeMusic(Path.of(System.getenv("WELNENOR_CATALOGUE")))
                    .answer(path.substring(path.lastIndexOf('/') + 1), body);
            reply.addProperty("statusCode", answer == null ? 404 : 200);
            reply.addProperty("body", answer == null ? "{\"error\":{\"code\":404}}" : answer.toString());
        } catch (Exception e) {
            reply = new JsonObject();
            reply.addProperty("error", e.toString());
        }
        OUT.println(reply);
    }
}
