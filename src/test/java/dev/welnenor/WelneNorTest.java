package dev.welnenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the mod as the host does and types its commands into the dispatcher it registers. */
class WelneNorTest {
    private final Path configFile = FabricLoader.getInstance().getConfigDir().resolve("welnenor.json");
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final List<String> chat = new ArrayList<>();
    private HudElement hud;

    @BeforeEach
    void clean() throws Exception {
        Files.createDirectories(configFile.getParent());
        Files.deleteIfExists(configFile);
    }

    /**
     * getLast takes the listener and HUD element this call just added, even if an earlier start
     * left its own in the shared registries.
     */
    private void start() {
        new WelneNor().onInitializeClient();
        ClientCommandRegistrationCallback.EVENT.listeners().getLast().register(dispatcher, new CommandBuildContext());
        hud = HudElementRegistry.elements().getLast();
    }

    /**
     * Clearing first and copying out makes each call return only its own replies, unchanged by
     * later commands.
     */
    private List<String> type(String command) throws CommandSyntaxException {
        chat.clear();
        dispatcher.execute(command, message -> chat.add(message.getString()));
        return List.copyOf(chat);
    }

    private JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
    }

    @Test
    void startRepairsBadValuesAndToggleSavesThem() throws Exception {
        // Three bad values: a NaN scale, an offset of 99 beyond the 30 s bound, and a colour of
        // 255 with a zero top byte. The toggle's save shows them as 2.0, 30.0 and 0xff0000ff.
        Files.writeString(configFile, "{\"scale\": NaN, \"offsetSeconds\": 99, \"color\": 255, \"enabled\": true}");
        start();
        // Toggle flips the loaded true to false and saves the whole config.
        assertEquals(List.of("Block Lyrics: false"), type("welnenor toggle"));
        JsonObject config = saved();
        assertFalse(config.get("enabled").getAsBoolean());
        assertEquals(2.0, config.get("scale").getAsDouble());
        assertEquals(30.0, config.get("offsetSeconds").getAsDouble());
        assertEquals(0xff0000ff, config.get("color").getAsInt());
        // Show turns display on whatever its state and saves again.
        assertEquals(List.of("Показ текста включён"), type("welnenor show"));
        assertTrue(saved().get("enabled").getAsBoolean());
    }

    @Test
    void malformedConfigLeavesDefaults() throws Exception {
        // Truncated JSON leaves every field at its default; show makes the mod write the file, so
        // the defaults can be read back.
        Files.writeString(configFile, "{\"scale\": ");
        start();
        type("welnenor show");
        assertEquals(2.0, saved().get("scale").getAsDouble());
        assertEquals(0xffe1a3ff, saved().get("color").getAsInt());
    }

    @Test
    void statusAndDebugLines() throws Exception {
        start();
        // The expected text says detection needs Windows, so this test assumes a non-Windows
        // os.name.
        assertEquals(List.of("WelneNor 1.0.13 | Автоопределение музыки требует Windows"), type("welnenor"));
        List<String> debug = type("welnenor debug");
        assertEquals(2, debug.size());
        // With no song and no frame yet, the time, line count and current index are zero, and the
        // second line says render has not run.
        assertTrue(debug.get(0).startsWith("Время: 0.0 / 0.0 с | Строк: 0 | Текущая: 0"), debug.get(0));
        assertEquals("Показ: true | Отрисовка ещё не вызывалась | HUD: не вызывается", debug.get(1));
    }

    @Test
    void fontAndOffsetAreSavedAndOutOfRangeOffsetIsRefused() throws Exception {
        start();
        type("welnenor font vanilla");
        assertFalse(saved().get("smoothFont").getAsBoolean());
        type("welnenor font smooth");
        assertTrue(saved().get("smoothFont").getAsBoolean());
        type("welnenor offset -2.5");
        assertEquals(-2.5, saved().get("offsetSeconds").getAsDouble());
        // 99 fails the argument's bounds during parsing, before the command runs. The message
        // therefore names the 30.0 maximum, and the saved offset stays -2.5.
        CommandSyntaxException refused = assertThrows(CommandSyntaxException.class, () -> type("welnenor offset 99"));
        assertTrue(refused.getMessage().contains("30.0"), refused.getMessage());
        assertEquals(-2.5, saved().get("offsetSeconds").getAsDouble());
    }

    @Test
    void demoTogglesAndRetryEndsIt() throws Exception {
        start();
        String demo = "ДЕМО включено на 20 секунд. Музыка появится после демо. Выключить: /welnenor demo off";
        List<String> idle = List.of("WelneNor 1.0.13 | Автоопределение музыки требует Windows");
        // A bare demo switches the demo on and off in turn, while on and off set it outright. Each
        // switch-off answers with the idle status line, as retry does while the demo runs.
        assertEquals(List.of(demo), type("welnenor demo"));
        assertEquals(idle, type("welnenor demo"));
        assertEquals(List.of(demo), type("welnenor demo on"));
        assertEquals(idle, type("welnenor demo off"));
        type("welnenor demo on");
        assertEquals(idle, type("welnenor retry"));
    }

    @Test
    void hudDrawsTheDemoLineWordByWordAndNothingWhenHidden() throws Exception {
        start();
        Minecraft client = Minecraft.getInstance();
        client.gameRenderer = new GameRenderer(new Camera(new Vec3(0, 64, 0), new Quaternionf(), 70));
        client.player = new LocalPlayer(Vec3.ZERO);
        client.level = new ClientLevel();
        type("welnenor demo on");
        // Words of the demo line appear over time: after 50 ms the drawn text starts with Текст
        // but does not yet hold the word местах.
        frame();
        Thread.sleep(50);
        String drawn = String.join(" ", frame());
        assertTrue(drawn.startsWith("Текст"), drawn);
        assertFalse(drawn.contains("местах"), drawn);
        type("welnenor toggle");
        assertEquals(List.of(), frame());
    }

    private List<String> frame() {
        // Each frame draws on a fresh 480 by 270 canvas that records the text lines drawn on it.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(480, 270);
        hud.render(graphics, new DeltaTracker() {});
        return graphics.drawn();
    }
}
