/*
 * Watches the song that Windows reports as playing and fetches time-synced lyrics for it from
 * YouTube Music. start runs a PowerShell helper and reads its output, one JSON object per line.
 * Each song update goes to accept, which builds a key from title, artist and whether timing
 * exists. A new key submits fetch to a single-thread lookup executor, with a 45-second watchdog on
 * the timer thread. fetch tries a second PowerShell HTTPS helper on Windows, falls back to Java's
 * HttpClient, and caches results per key. Every write to media, lines, status and key happens
 * under the instance lock, and demo mode overrides them for 20 seconds.
 */
package dev.welnenor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

public final class MediaLyrics {
    /**
     * Holds a playback snapshot plus the nanoTime it arrived; now() extrapolates while playing,
     * e.g. position 10, rate 1.5, 2 s since received gives 13.0, and a paused snapshot stays at
     * position.
     */
    public record Media(String title, String artist, double position, double duration, boolean playing, double rate, long received) {
        double now() { return position + (playing ? (System.nanoTime() - received) / 1_000_000_000.0 * rate : 0); }
    }
    volatile Media media = new Media("", "", 0, 0, false, 1, System.nanoTime());
    /**
     * Replaced as a whole list, never mutated, so a reader that copies the reference once sees a
     * consistent set.
     */
    volatile java.util.List<Lrc.Line> lines = java.util.List.of();
    volatile String status = "Ожидаю музыку в браузере";
    /**
     * While true, accept, fetch and bridgeFailure leave media, lines and status alone so the demo
     * stays on screen.
     */
    volatile boolean demo;
    /**
     * Title, artist and hasTime joined by newlines for the song whose lyrics are current; setting
     * it to "" forces the next accept to treat any song as new.
     */
    private volatile String key = "";
    private volatile Process bridge;
    /**
     * Last Media from the helper, kept even during demo so retry and setDemo(false) can replay it;
     * cleared on bridge failure.
     */
    private volatile Media observed;
    /**
     * Kept apart from status so leaving demo can restore the helper's last message.
     */
    private volatile String bridgeStatus = "Ожидаю музыку в браузере";
    /**
     * Blocks a second launch in the window before the reader thread has assigned bridge.
     */
    private volatile boolean starting;
    private volatile boolean hooked;
    /**
     * One daemon thread shared by the demo timeout, the lookup watchdog and the HTTPS process
     * killer, so these tasks run one after another.
     */
    private final java.util.concurrent.ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WelneNor-demo-timer"); t.setDaemon(true); return t; });
    private java.util.concurrent.ScheduledFuture<?> demoTimeout;
    /**
     * Bumped by every setDemo call; a timeout only acts if the generation it captured is still
     * current.
     */
    private long demoGeneration;
    /**
     * Single thread, so lookups run one at a time in submit order.
     */
    private final java.util.concurrent.ExecutorService lookup = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WelneNor-lookup"); t.setDaemon(true); return t; });
    private HttpClient http;
    private Path lyricsScript;
    private volatile String network = "запрос ещё не выполнялся";
    private java.util.concurrent.Future<?> activeLookup;
    /**
     * Same keys as key; emptied entirely once it holds 100 entries.
     */
    private final java.util.Map<String, java.util.List<Lrc.Line>> cache = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

    /**
     * Returns at once if a launch is in progress or the helper is alive. Otherwise a daemon thread
     * copies the bundled script into the config folder, runs it, and feeds each output line into
     * accept or bridgeFailure until the process ends.
     */
    public synchronized void start() {
        if (starting || bridge != null && bridge.isAlive()) return;
        starting = true;
        if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            status = bridgeStatus = "Автоопределение музыки требует Windows"; starting = false; return;
        }
        Thread t = new Thread(() -> {
            try {
                Path script = FabricLoader.getInstance().getConfigDir().resolve("welnenor/media.ps1");
                Files.createDirectories(script.getParent());
                try (InputStream in = getClass().getResourceAsStream("/media.ps1")) {
                    // Copied on every launch, replacing the file there; a missing resource fails
                    // requireNonNull and surfaces through the outer catch as a start failure.
                    Files.copy(Objects.requireNonNull(in), script, StandardCopyOption.REPLACE_EXISTING);
                }
                // stderr is merged into stdout, so PowerShell errors arrive as non-JSON lines and
                // reach the catch below.
                bridge = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", script.toString())
                        .redirectErrorStream(true).start();
                // Stops the PowerShell child when the JVM exits. One hook serves every restart, as it
                // reads the current bridge.
                if (!hooked) { hooked = true; Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (bridge != null) bridge.destroy(); })); }
                try (BufferedReader in = new BufferedReader(new InputStreamReader(bridge.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        try {
                            // Lines with "error" or "diagnostic" are failures; others become
                            // Media, with rate defaulting to 1 and missing strings or numbers to
                            // "" or 0. A missing "playing" throws and is handled as an unreadable
                            // line.
                            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
                            if (o.has("error")) bridgeFailure(str(o, "error"));
                            else if (o.has("diagnostic")) bridgeFailure(str(o, "diagnostic"));
                            else accept(new Media(str(o, "title"), str(o, "artist"), num(o, "position"),
                                num(o, "duration"), o.get("playing").getAsBoolean(), o.has("rate") ? num(o, "rate") : 1, System.nanoTime()));
                        } catch (RuntimeException ignored) {
                            // Blank lines are skipped; any other line that is not a valid object
                            // is shown verbatim as a failure.
                            if (!line.isBlank()) bridgeFailure("Ошибка системного помощника: " + line);
                        }
                    }
                }
                // Reached when the helper's output closes; an earlier failure message already
                // starts with "Ошибка" and is kept. The finally below clears starting so retry can
                // relaunch.
                if (!bridgeStatus.startsWith("Ошибка")) bridgeFailure("Системный помощник завершился. /welnenor retry");
            } catch (Exception e) { bridgeFailure("Не удалось запустить помощник: " + e.getMessage());
            } finally { starting = false; }
        }, "WelneNor-media");
        t.setDaemon(true); t.start();
    }

    synchronized void accept(Media m) {
        // A blank title within 1.5 s of a non-blank one is dropped, e.g. blank 1.0 s after a song
        // is ignored but blank 2.0 s after is accepted.
        if (m.title.isBlank() && observed != null && !observed.title.isBlank()
            && System.nanoTime() - observed.received < 1_500_000_000L) return;
        observed = m;
        bridgeStatus = m.title.isBlank()
            ? "Windows не передала песню. Включи воспроизведение в Chrome"
            : "Песня получена от Windows";
        // During demo only observed and bridgeStatus change, so the song can be replayed when the
        // demo ends.
        if (demo) return;
        media = m;
        boolean hasTime = m.duration > 0 || m.position > 0;
        // hasTime is part of the key, so "Song\nArtist\nfalse" turning into "Song\nArtist\ntrue"
        // starts a lookup once timing appears.
        String nextKey = m.title + "\n" + m.artist + "\n" + hasTime;
        // Repeated updates for the same song only move the position; lyrics are kept and nothing
        // is refetched.
        if (key.equals(nextKey)) return;
        key = nextKey;
        lines = java.util.List.of();
        status = m.title.isBlank() ? bridgeStatus : hasTime
            ? "Песня определена, ищу слова с таймкодами" : "Песня определена, но браузер не передал время воспроизведения";
        // Interrupts the previous song's lookup; fetch checks the interrupt before publishing.
        if (activeLookup != null) activeLookup.cancel(true);
        if (!m.title.isBlank() && hasTime) {
            activeLookup = lookup.submit(() -> fetch(m, nextKey));
            java.util.concurrent.Future<?> submitted = activeLookup;
            timers.schedule(() -> {
                synchronized (MediaLyrics.this) {
                    // Fires only if this lookup is still the active one for the same key, no demo
                    // is running, and fetch has not yet replaced the searching status with a
                    // result or error.
                    if (activeLookup != submitted || demo || !key.equals(nextKey)
                            || !status.startsWith("Песня определена, ищу")) return;
                    status = "Загрузка слов превысила 45 секунд (" + network + "); /welnenor retry";
                    submitted.cancel(true);
                }
            }, 45, TimeUnit.SECONDS);
        }
    }

    /**
     * Flattens newlines, caps the text at 240 characters, logs it, and forgets the observed song.
     * Outside demo it also clears the visible song and key, so the next update starts a fresh
     * lookup.
     */
    private synchronized void bridgeFailure(String message) {
        message = message.replaceAll("[\\r\\n]+", " ").strip();
        if (message.length() > 240) message = message.substring(0, 240);
        bridgeStatus = "Ошибка определения музыки: " + message;
        System.getLogger("WelneNor").log(System.Logger.Level.WARNING, bridgeStatus);
        observed = null;
        if (!demo) { status = bridgeStatus; media = empty(); lines = java.util.List.of(); key = ""; }
    }

    private static Media empty() { return new Media("", "", 0, 0, false, 1, System.nanoTime()); }

    public String description() {
        if (demo) return "ДЕМО включено на 20 секунд. Музыка появится после демо. Выключить: /welnenor demo off";
        return "WelneNor 1.0.13 | " + status + (media.title.isBlank() ? "" : " | " + media.artist + " — " + media.title);
    }

    /**
     * Reads lines once into shown so the index always refers to the same list. An index below zero
     * is reported as before the text, and index + 1 is shown, giving 0 in that case.
     */
    public String diagnostics(double offset) {
        java.util.List<Lrc.Line> shown = lines;
        double currentTime = media.now() + offset;
        int index = Lrc.current(shown, currentTime);
        String firstWord = shown.isEmpty() ? "—" : Double.toString(shown.getFirst().seconds());
        String state = index < 0 ? "До начала текста"
            : shown.get(index).text().isBlank() ? "Пустая строка" : "Есть текст";
        return String.format(Locale.ROOT,
            "Время: %.1f / %.1f с | Строк: %d | Текущая: %d | Первое слово: %s с | %s | Сеть: %s",
            currentTime, media.duration, shown.size(), index + 1, firstWord, state, network);
    }

    /**
     * Runs on the lookup thread. A result, from cache or network, is cached even if the song has
     * changed, but is published only while its key is current, no demo runs, and the thread is not
     * interrupted.
     */
    private void fetch(Media target, String forKey) {
        try {
            java.util.List<Lrc.Line> result = cache.get(forKey);
            if (result == null) {
                result = YouTubeLyrics.fetch((endpoint, body) -> {
                    // Checked before each request so a cancelled lookup stops between calls.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    Reply reply = request("https://music.youtube.com/youtubei/v1/" + endpoint
                        + "?alt=json", body.toString());
                    if (reply.code == 429) throw new IOException("YouTube Music: лимит запросов, попробуй позже");
                    if (reply.code == 403) throw new IOException("YouTube Music: доступ отклонён (HTTP 403)");
                    if (reply.code != 200) throw new IOException("YouTube Music: HTTP " + reply.code);
                    JsonObject response = JsonParser.parseString(reply.body).getAsJsonObject();
                    if (response.has("error")) throw new IOException("YouTube Music вернул ошибку API");
                    return response;
                }, target.title, target.artist, target.duration);
                if (cache.size() >= 100) cache.clear();
                cache.put(forKey, result);
            }
            synchronized (MediaLyrics.this) {
                if (key.equals(forKey) && !demo && !Thread.currentThread().isInterrupted()) {
                    lines = result;
                    status = result.isEmpty()
                        ? "Песня определена, но в YouTube Music нет подходящих слов с таймкодами"
                        : "YouTube Music: слова синхронизированы: " + result.size() + " строк";
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; status is left to whichever code cancelled the lookup.
            Thread.currentThread().interrupt();
        } catch (InternalError e) {
            // Caught apart from other exceptions so the message names a Java network error.
            synchronized (MediaLyrics.this) {
                if (key.equals(forKey) && !demo) status = "Ошибка сети Java: " + e.getMessage() + "; /welnenor retry";
            }
        } catch (Exception e) {
            synchronized (MediaLyrics.this) {
                if (key.equals(forKey) && !demo) status = "Ошибка загрузки слов: " + e.getMessage() + "; /welnenor retry";
            }
        }
    }

    private record Reply(int code, String body) {}

    /**
     * On Windows the helper is tried first and its failure message kept; either way interrupts
     * pass through unchanged. network records the path last tried, shown in diagnostics and the
     * timeout message.
     */
    private Reply request(String url, String body) throws Exception {
        String nativeFailure = "";
        if (System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) {
            network = "Windows HTTPS / системный прокси";
            try { return requestWindows(url, body); }
            catch (InterruptedException e) { throw e; }
            catch (Exception e) { nativeFailure = e.getMessage(); }
        }
        network = "резервный Java HTTPS";
        try {
            // Built once on first use; 3 s to connect and 4 s per request.
            if (http == null) http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(4))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0.0.0 Safari/537.36")
                .header("Origin", "https://music.youtube.com").header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return new Reply(response.statusCode(), response.body());
        } catch (InterruptedException e) { throw e;
        } catch (Exception javaFailure) {
            // Combines both failures, e.g. "Windows: X; Java: Y".
            throw new IOException("Windows: " + nativeFailure + "; Java: " + javaFailure.getMessage(), javaFailure);
        }
    }

    /**
     * Copies the script once per instance, passes the request body through a temp file, and lets
     * the helper print JSON with statusCode and body. The finally cancels the killer, ends any
     * leftover process and deletes the temp file.
     */
    private Reply requestWindows(String url, String body) throws Exception {
        if (lyricsScript == null) {
            lyricsScript = FabricLoader.getInstance().getConfigDir().resolve("welnenor/lyrics.ps1");
            Files.createDirectories(lyricsScript.getParent());
            try (InputStream in = getClass().getResourceAsStream("/lyrics.ps1")) {
                Files.copy(Objects.requireNonNull(in), lyricsScript, StandardCopyOption.REPLACE_EXISTING); }
        }
        Path bodyFile = Files.createTempFile(lyricsScript.getParent(), "yt-request-", ".json");
        Files.writeString(bodyFile, body, StandardCharsets.UTF_8);
        Process process;
        try {
            process = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoProfile",
                "-NonInteractive", "-ExecutionPolicy", "Bypass", "-File", lyricsScript.toString(),
                "-Url", url, "-BodyFile", bodyFile.toString()).redirectErrorStream(true).start();
        } catch (Exception e) { Files.deleteIfExists(bodyFile); throw e; }
        // readAllBytes below returns only when the output closes, so a hung helper is killed after
        // 9 s.
        var killer = timers.schedule(process::destroyForcibly, 9, TimeUnit.SECONDS);
        try {
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            // Checked after the read so a cancelled lookup does not go on to parse the reply.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (!process.waitFor(500, TimeUnit.MILLISECONDS)) throw new IOException("Windows HTTPS: таймаут");
            JsonObject o;
            try { o = JsonParser.parseString(output).getAsJsonObject(); }
            catch (RuntimeException e) { throw new IOException("Помощник HTTPS не вернул JSON; код " + process.exitValue(), e); }
            if (o.has("error")) throw new IOException(str(o, "error"));
            if (!o.has("statusCode") || !o.has("body")) throw new IOException("Некорректный ответ помощника HTTPS");
            return new Reply(o.get("statusCode").getAsInt(), str(o, "body"));
        } finally { killer.cancel(false); if (process.isAlive()) process.destroyForcibly(); Files.deleteIfExists(bodyFile); }
    }

    /**
     * Clears the cache, ends any demo and blanks key. With a live helper it replays the last
     * observed song so a lookup reruns; otherwise it relaunches the helper. setDemo(false) may
     * already replay a recent song, but key is blanked again after it, so the call below still
     * counts as a new song.
     */
    public synchronized void retry() {
        cache.clear(); setDemo(false); key = "";
        if (bridge != null && bridge.isAlive()) { if (observed != null) accept(observed); } else start();
    }

    /**
     * Every call cancels the pending timeout and clears lyrics. Turning it on shows a 20-second
     * fake song with five timed lines and an empty line at 20 s; turning it off restores the
     * helper's status.
     */
    public synchronized void setDemo(boolean on) {
        long generation = ++demoGeneration;
        if (demoTimeout != null) demoTimeout.cancel(false);
        demo = on; key = ""; lines = java.util.List.of();
        if (demo) {
            media = new Media("Демонстрация", "", 0, 20, true, 1, System.nanoTime());
            lines = Lrc.parse("""
                [00:00.00]Текст появляется в разных местах
                [00:04.00]Как в музыкальных эдитах
                [00:08.00]Без привязки к блокам
                [00:12.00]Демо завершится автоматически
                [00:16.00]Проверка: /welnenor
                [00:20.00]""");
            status = "Демо";
            demoTimeout = timers.schedule(() -> {
                // cancel(false) cannot stop a timeout already running, so the generation check
                // keeps a stale one from ending a newer demo.
                synchronized (MediaLyrics.this) { if (generation == demoGeneration) setDemo(false); }
            }, 20, TimeUnit.SECONDS);
        } else { media = empty(); status = bridgeStatus;
            // Only a song observed within the last 3 s is replayed; otherwise the next helper
            // update brings it back.
            if (observed != null && System.nanoTime() - observed.received < 3_000_000_000L) accept(observed); }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * A missing or JSON-null field reads as ""; num below gives 0 in the same cases.
     */
    private static String str(JsonObject o, String n) { return o.has(n) && !o.get(n).isJsonNull() ? o.get(n).getAsString() : ""; }
    private static double num(JsonObject o, String n) { return o.has(n) && !o.get(n).isJsonNull() ? o.get(n).getAsDouble() : 0; }
}
