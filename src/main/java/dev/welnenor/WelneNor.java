/*
 * Client-side mod that shows timed lyrics over the game HUD. At startup it loads and sanitises the
 * JSON config, starts the music source, and registers a HUD renderer plus a /welnenor command tree
 * that edits and saves the config. Each frame, render picks the current line from music.lines by
 * playback time, reveals words progressively and draws one or two phrases glyph by glyph through
 * drawPart. On a line change, freezePrevious turns the last drawn fragments into world-anchored
 * echoes, which drawEchoes fades out; these three share lastFragments, echoes and changedAt.
 */
package dev.welnenor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class WelneNor implements ClientModInitializer {
    public static final class Config {
        public boolean enabled = true;
        public double offsetSeconds = 0;
        public float scale = 2f;
        /**
         * ARGB; the alpha byte is forced opaque at load, and drawPart keeps only the RGB bytes,
         * taking alpha from its own fade.
         */
        public int color = 0xffe1a3ff;
        public boolean smoothFont = true;
    }

    private static final FontDescription FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("welnenor", "lyrics"));

    private final MediaLyrics music = new MediaLyrics();
    private Config config = new Config();
    private final Path configFile = FabricLoader.getInstance().getConfigDir().resolve("welnenor.json");
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Identifies the line on screen by title, index and text; a different key triggers a freeze
     * and a new layout.
     */
    private String lastLineKey = "";
    /**
     * Index shown on the last frame, used to hold a line through small backward time jitter; -1
     * means none.
     */
    private int displayedLine = -1;
    private int revealedWords;
    private String displayedTrack = "";
    private float layoutScale = 1f;
    private float leftX;
    private float leftY;
    private float rightX;
    private float rightY;
    private float leftAngle;
    private float rightAngle;
    private final Random random = new Random();
    private record Fragment(String text, String full, float x, float y, float size, float angle) {}
    private record Echo(Fragment fragment, Vec3 anchor, double depth, long born, boolean moving) {}
    private final List<Echo> echoes = new ArrayList<>();
    private List<Fragment> lastFragments = List.of();
    private long changedAt;
    private long lastHudCall;
    private String renderState = "Отрисовка ещё не вызывалась";

    @Override public void onInitializeClient() {
        // A missing or unparsable file, or a null parse result, leaves the defaults in place.
        try {
            if (Files.exists(configFile)) {
                Config loaded = gson.fromJson(Files.readString(configFile), Config.class);
                if (loaded != null) config = loaded;
            }
        } catch (Exception ignored) {}
        // NaN or infinite values fall back to defaults before clamping, e.g. scale 10 becomes 4
        // and offset -45 becomes -30.
        if (!Float.isFinite(config.scale)) config.scale = 2f;
        config.scale = Math.clamp(config.scale, 0.5f, 4f);
        if (!Double.isFinite(config.offsetSeconds)) config.offsetSeconds = 0;
        config.offsetSeconds = Math.clamp(config.offsetSeconds, -30, 30);
        config.color |= 0xff000000;
        music.start();
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("welnenor", "lyrics"), this::render);
        // Bare /welnenor reports the music description; each subcommand that changes the config
        // saves it at once.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommands.literal("welnenor")
                .executes(ctx -> { ctx.getSource().sendFeedback(Component.literal(music.description())); return 1; })
                .then(ClientCommands.literal("toggle").executes(ctx -> {
                    config.enabled = !config.enabled; save();
                    ctx.getSource().sendFeedback(Component.literal("Block Lyrics: " + config.enabled));
                    return 1;
                }))
                .then(ClientCommands.literal("show").executes(ctx -> {
                    config.enabled = true; save();
                    ctx.getSource().sendFeedback(Component.literal("Показ текста включён"));
                    return 1;
                }))
                .then(ClientCommands.literal("debug").executes(ctx -> {
                    ctx.getSource().sendFeedback(Component.literal(
                            music.diagnostics(config.offsetSeconds)));
                    ctx.getSource().sendFeedback(Component.literal("Показ: " + config.enabled + " | "
                            + renderState + " | HUD: " + (System.nanoTime() - lastHudCall < 3_000_000_000L
                            ? "работает" : "не вызывается")));
                    return 1;
                }))
                .then(ClientCommands.literal("font")
                        .then(ClientCommands.literal("vanilla").executes(ctx -> { config.smoothFont = false; save(); return 1; }))
                        .then(ClientCommands.literal("smooth").executes(ctx -> { config.smoothFont = true; save(); return 1; })))
                .then(ClientCommands.literal("demo")
                        .executes(ctx -> {
                            // Toggles demo mode; enabling goes through enableDemo, which also
                            // switches the display on.
                            if (!music.demo) enableDemo(); else music.setDemo(false);
                            ctx.getSource().sendFeedback(Component.literal(music.description()));
                            return 1;
                        })
                        .then(ClientCommands.literal("off").executes(ctx -> {
                            music.setDemo(false);
                            ctx.getSource().sendFeedback(Component.literal(music.description())); return 1;
                        }))
                        .then(ClientCommands.literal("on").executes(ctx -> {
                            enableDemo();
                            ctx.getSource().sendFeedback(Component.literal(music.description())); return 1;
                        })))
                .then(ClientCommands.literal("retry").executes(ctx -> {
                    music.retry();
                    ctx.getSource().sendFeedback(Component.literal(music.description())); return 1;
                }))
                .then(ClientCommands.literal("offset")
                        .then(ClientCommands.argument("seconds", DoubleArgumentType.doubleArg(-30, 30)).executes(ctx -> {
                            config.offsetSeconds = DoubleArgumentType.getDouble(ctx, "seconds"); save(); return 1;
                        })))));
    }

    /**
     * Write errors are swallowed, leaving a change only in memory.
     */
    private void save() {
        try { Files.createDirectories(configFile.getParent()); Files.writeString(configFile, gson.toJson(config)); }
        catch (Exception ignored) {}
    }

    private void enableDemo() {
        config.enabled = true; save(); music.setDemo(true);
    }

    private void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        lastHudCall = System.nanoTime();
        Minecraft client = Minecraft.getInstance();
        if (!config.enabled) { renderState = "Выключено; /welnenor show"; return; }
        if (client.player == null || client.level == null) {
            renderState = "Игрок ещё не в мире"; return;
        }

        List<Lrc.Line> lines = music.lines;
        double seconds = music.media.now() + (music.demo ? 0 : config.offsetSeconds);
        if (lines.isEmpty()) {
            drawEchoes(g, client, System.nanoTime());
            renderState = "Нет загруженных строк"; return;
        }
        // Media data older than 15 seconds stops all drawing, echoes included; demo mode skips
        // this check.
        if (!music.demo && System.nanoTime() - music.media.received() > 15_000_000_000L) {
            renderState = "Нет свежих данных от Windows"; return;
        }
        int index = Lrc.current(lines, seconds);
        String trackKey = music.media.title() + "\n" + music.demo;
        if (!trackKey.equals(displayedTrack)) { displayedTrack = trackKey; displayedLine = -1; }
        // Holds the shown line when time slips back just before its start: a line at 12.0 s stays
        // at 11.7 s but gives way at 11.6 s.
        if (displayedLine >= 0 && displayedLine < lines.size() && index < displayedLine
                && seconds >= lines.get(displayedLine).seconds() - 0.35) index = displayedLine;
        displayedLine = index;
        if (index < 0) {
            drawEchoes(g, client, System.nanoTime());
            renderState = "Ожидание первой строки на " + lines.getFirst().seconds() + " с"; return;
        }

        String text = lines.get(index).text();
        renderState = "Строка " + (index + 1) + "/" + lines.size() + " отправлена на экран";
        long now = System.nanoTime();
        // Title and index are part of the key, so consecutive lines with identical text still
        // count as a change.
        String key = music.media.title() + "\n" + index + "\n" + text;
        if (!key.equals(lastLineKey)) {
            freezePrevious(g, client, now);
            lastLineKey = key; changedAt = now; revealedWords = 0;
            // Ranges: leftX 0.34–0.42, rightX 0.60–0.68, leftY 0.54–0.64 and rightY 0.45–0.55 of
            // the screen; leftAngle runs −0.050 to −0.005 and rightAngle −0.055 to −0.015 radians.
            leftX = 0.34f + random.nextFloat() * 0.08f;
            rightX = 0.60f + random.nextFloat() * 0.08f;
            leftY = 0.54f + random.nextFloat() * 0.10f;
            rightY = 0.45f + random.nextFloat() * 0.10f;
            leftAngle = -0.050f + random.nextFloat() * 0.045f;
            rightAngle = -0.055f + random.nextFloat() * 0.040f;
            // floorMod keeps the remainder in 0..3 even for negative hashes, giving 0.85, 0.97,
            // 1.09 or 1.21.
            layoutScale = 0.85f + Math.floorMod(key.hashCode(), 4) * 0.12f;
        }

        drawEchoes(g, client, now);
        // Clearing lastFragments means a blank line leaves nothing to freeze on the next change.
        if (text.isBlank()) { lastFragments = List.of(); return; }
        int screenWidth = g.guiWidth(), screenHeight = g.guiHeight();

        // Fades in over 160 ms, so 80 ms after a change gives alpha 128; roughly the first 2 ms
        // stay hidden.
        int openAlpha = Math.round(255 * (float) Math.clamp((now - changedAt) / 160_000_000.0, 0, 1));
        if (openAlpha < 4) return;
        double nextTime = index + 1 < lines.size()
                ? lines.get(index + 1).seconds() : lines.get(index).seconds() + 5;
        // Fraction of the line's span elapsed: a line at 10 s with the next at 14 s and now 11 s
        // gives 0.25. The 0.1 s floor avoids dividing by zero when stamps coincide.
        float progress = (float) Math.clamp((seconds - lines.get(index).seconds())
                / Math.max(0.1, nextTime - lines.get(index).seconds()), 0, 1);

        List<String> phrases = PhraseSplit.split(text);
        // Taking the maximum keeps revealed words from vanishing if the timed count drops, e.g.
        // after a small seek back.
        revealedWords = Math.max(revealedWords,
                WordTiming.visibleCount(lines, index, seconds, music.media.duration()));
        // revealedWords counts across phrases: with 5 revealed and a 3-word first phrase, the
        // first phrase shows 3 words and the second shows 2.
        int wordOffset = 0;
        List<Fragment> fragments = new ArrayList<>();
        for (int part = 0; part < phrases.size(); part++) {
            String phrase = phrases.get(part);
            String[] words = phrase.split("\\s+");
            int shown = Math.clamp(revealedWords - wordOffset, 0, words.length);
            wordOffset += words.length;
            if (shown == 0) continue;
            String cutText = String.join(" ", Arrays.copyOfRange(words, 0, shown));
            // A single phrase is centred at 0.5, 0.53; otherwise the first uses the left spot at
            // size 0.9, and every later phrase shares the right spot at size 1.35.
            float x = phrases.size() == 1 ? 0.5f : part == 0 ? leftX : rightX;
            float y = phrases.size() == 1 ? 0.53f : part == 0 ? leftY : rightY;
            Fragment fragment = new Fragment(cutText, phrase, x * screenWidth, y * screenHeight,
                    part == 0 ? 0.9f : 1.35f, part == 0 ? leftAngle : rightAngle);
            fragments.add(fragment);
            drawPart(g, client, cutText, phrase, fragment.x, fragment.y, openAlpha, progress, now,
                    fragment.size, fragment.angle, false);
        }
        lastFragments = List.copyOf(fragments);
    }

    /**
     * Unprojects each fragment's screen point to a world point 2.5 blocks ahead of the camera,
     * using focal length h / (2·tan(fov/2)). Height 240 and fov 70° give about 171, so a point 171
     * px right of centre sits about 2.5 blocks right. Negative z is forward before rotating into
     * the world.
     */
    private void freezePrevious(GuiGraphicsExtractor g, Minecraft client, long now) {
        Camera camera = client.gameRenderer.mainCamera();
        // Squared velocity above 0.0004 means more than 0.02 blocks per tick; moving echoes live
        // longer and stay pinned to the world.
        boolean moving = client.player.getDeltaMovement().lengthSqr() > 0.0004;
        for (Fragment fragment : lastFragments) {
            double depth = 2.5;
            float focalLength = (float) (g.guiHeight() / (2 * Math.tan(Math.toRadians(camera.getFov()) / 2)));
            Vector3f local = new Vector3f(
                    (float) ((fragment.x - g.guiWidth() / 2f) * depth / focalLength),
                    (float) (-(fragment.y - g.guiHeight() / 2f) * depth / focalLength),
                    (float) -depth).rotate(camera.rotation());
            echoes.add(new Echo(fragment, camera.position().add(local.x, local.y, local.z),
                    depth, now, moving));
        }
        if (echoes.size() > 8) echoes.subList(0, echoes.size() - 8).clear();
        lastFragments = List.of();
    }

    /**
     * Static echoes stay at their screen spot and fade linearly over 0.24 s. Moving ones last 1 s
     * and are reprojected each frame from their world anchor through the inverse camera rotation,
     * so they slide as the view turns or walks. Off-screen ones are skipped but kept.
     */
    private void drawEchoes(GuiGraphicsExtractor g, Minecraft client, long now) {
        Camera camera = client.gameRenderer.mainCamera();
        Iterator<Echo> iterator = echoes.iterator();
        while (iterator.hasNext()) {
            Echo echo = iterator.next();
            double age = (now - echo.born) / 1_000_000_000.0;
            double life = echo.moving ? 1.0 : 0.24;
            if (age >= life) { iterator.remove(); continue; }
            float x = echo.fragment.x, y = echo.fragment.y, size = echo.fragment.size;
            if (echo.moving) {
                Vec3 relative = echo.anchor.subtract(camera.position());
                Vector3f view = new Vector3f((float) relative.x, (float) relative.y, (float) relative.z)
                        .rotate(new Quaternionf(camera.rotation()).conjugate());
                // Echoes behind the camera, or less than 0.2 blocks ahead of it, are dropped for
                // good.
                if (view.z >= -0.2f) { iterator.remove(); continue; }
                double focalLength = g.guiHeight() / (2 * Math.tan(Math.toRadians(camera.getFov()) / 2));
                x = (float) (g.guiWidth() / 2.0 + view.x / -view.z * focalLength);
                y = (float) (g.guiHeight() / 2.0 - view.y / -view.z * focalLength);
                // Size follows the depth ratio, capped at 3: an echo frozen at 2.5 and now 1.25
                // ahead draws at double size.
                size = (float) (size * Math.min(3.0, echo.depth / -view.z));
                if (x < 0 || x > g.guiWidth() || y < 0 || y > g.guiHeight()) continue;
            }
            // Moving echoes stay opaque until their last 0.25 s, so age 0.9 gives 0.4; static ones
            // fade linearly, so age 0.12 gives 0.5.
            double fade = echo.moving ? Math.clamp((life - age) / 0.25, 0, 1) : 1 - age / life;
            drawPart(g, client, echo.fragment.text, echo.fragment.full, x, y,
                    (int) (255 * fade), 0.5f, now, size, echo.fragment.angle, true);
        }
    }

    /**
     * Draws text, a prefix of fullPhrase, glyph by glyph. Wrapping the full phrase rather than the
     * prefix keeps line breaks and centring fixed while words appear.
     */
    private void drawPart(GuiGraphicsExtractor g, Minecraft client, String text, String fullPhrase, float centerX,
                          float top, int alpha, float progress, long now, float size, float angle,
                          boolean echo) {
        if (alpha < 4 || text.isEmpty()) return;
        int screenWidth = g.guiWidth(), screenHeight = g.guiHeight();
        // Scale is config scale × 0.6 × size, capped at width/240 with that cap never below 0.5;
        // scale 2 and size 1.35 give 1.62, which a 480-wide screen allows.
        float scale = Math.min(config.scale * 0.60f * size, Math.max(0.5f, screenWidth / 240f));
        int maximumWidth = Math.max(10, (int) (screenWidth * 0.30f / scale));
        List<String> lines = wrap(fullPhrase, client, maximumWidth);
        int remainingCharacters = text.codePointCount(0, text.length());
        // A 4% overshoot that decays with a 160 ms time constant after a line change; echoes skip
        // it.
        float spring = echo ? 1f : 1f + 0.04f * (float) Math.exp(-(now - changedAt) / 160_000_000.0);
        // Shrinks the scale further if the wrapped lines, 15 units each, would not fit within the
        // screen height minus 48.
        scale = Math.min(scale * spring, Math.max(0.1f, (screenHeight - 48f) / (lines.size() * 15f)));
        float y = Math.clamp(top, 24, Math.max(24, screenHeight - lines.size() * 15f * scale - 24));
        for (String line : lines) {
            if (remainingCharacters <= 0) break;
            int codePointCount = Math.min(remainingCharacters, line.codePointCount(0, line.length()));
            int endIndex = line.offsetByCodePoints(0, codePointCount);
            String partialLine = line.substring(0, endIndex);
            remainingCharacters -= codePointCount;
            float lineWidth = textWidth(client, line) * scale;
            // Centres on the full line's width, so partial text starts where the finished line
            // will; the result is clamped to 24-unit side margins.
            float x = Math.clamp(centerX - lineWidth / 2f, 24, Math.max(24, screenWidth - lineWidth - 24));
            g.pose().pushMatrix();
            double elapsedSeconds = now / 1_000_000_000.0;
            double motion = elapsedSeconds * 1.3 + centerX / screenWidth * 2.0;
            g.pose().translate(x + (echo ? 0 : 0.5f * (float) Math.cos(motion)),
                    y + (echo ? 0 : 1.1f * (float) Math.sin(motion)));
            g.pose().scale(scale, scale);
            g.pose().rotate(angle + (echo ? 0 : 0.014f * (float) Math.sin(motion)));
            // The shear x' = x − 0.08·y slants glyphs like italics, shifting lower rows to the
            // left.
            g.pose().mul(new Matrix3x2f(1, 0, -0.08f, 1, 0, 0));
            int advance = 0, width = Math.max(1, textWidth(client, line));
            for (int codePoint : partialLine.codePoints().toArray()) {
                String glyph = new String(Character.toChars(codePoint));
                float locationInLine = advance / (float) width;
                // Sweeps toward the highlight from left to right: at progress 0.5 the first glyph
                // is 80% blended and the last 20%, and at progress 1 every glyph is fully blended.
                int color = blend(config.color, 0xffaaf7ff,
                        Math.clamp(progress * 1.6f - locationInLine * 0.6f, 0, 1));
                color = blend(color, 0xfff9f0ff, 0.20f * (float) Math.sin(progress * Math.PI));
                // Glyphs sink up to 1.4 units toward the line ends and stretch up to 8% taller in
                // the middle, bending the line.
                float wave = 1.4f * (float) Math.pow(locationInLine * 2 - 1, 2);
                float pulse = 1 + 0.08f * (float) Math.sin(locationInLine * Math.PI);
                g.pose().pushMatrix();
                g.pose().translate(advance, wave); g.pose().scale(1, pulse);
                g.text(client.font, styled(glyph), 0, 0, (alpha << 24) | (color & 0x00ffffff), false);
                g.pose().popMatrix();
                advance += textWidth(client, glyph);
            }
            g.pose().popMatrix();
            y += 15f * scale;
        }
    }

    /**
     * Linear per-channel mix for amount 0..1 that drops alpha; red 225 toward 170 at 0.5 gives
     * 197.5, which rounds to 198.
     */
    private static int blend(int from, int to, float amount) {
        int r = Math.round(((from >> 16) & 255) * (1-amount)+((to >> 16)&255)*amount);
        int g = Math.round(((from >> 8) & 255) * (1-amount)+((to >> 8)&255)*amount);
        int b = Math.round((from & 255) * (1-amount) + (to & 255) * amount);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Smooth mode uses the welnenor:lyrics font in bold, otherwise the default font in bold;
     * textWidth goes through this as well, so measured widths match the drawn glyphs.
     */
    private Component styled(String text) {
        return config.smoothFont
                ? Component.literal(text).withStyle(style -> style.withFont(FONT).withBold(true))
                : Component.literal(text).withStyle(ChatFormatting.BOLD);
    }

    private int textWidth(Minecraft client, String text) { return client.font.width(styled(text)); }

    /**
     * Greedy wrap by code point that breaks mid-word once the next glyph would pass maximumWidth.
     * A lone glyph wider than the limit still gets its own line, and empty text gives an empty
     * list.
     */
    private List<String> wrap(String text, Minecraft client, int maximumWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int codePoint : text.codePoints().toArray()) {
            String glyph = new String(Character.toChars(codePoint));
            if (textWidth(client, current + glyph) > maximumWidth && !current.isEmpty()) {
                lines.add(current.toString()); current.setLength(0);
            }
            current.append(glyph);
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }
}
