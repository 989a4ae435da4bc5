package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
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

/**
 * Stand-in for Minecraft with Fabric Loader, doing the host's part and no more. It starts the client
 * entrypoint named in fabric.mod.json, takes lines typed on standard input as the chat, puts a still
 * player in a world and calls the registered HUD elements 20 times a second, printing the text lines
 * they draw whenever they differ from the frame before.
 */
public final class GameHost {
    private static final String END = "\u0000end";

    public static void main(String[] args) throws Exception {
        JsonObject mod;
        try (Reader in = new InputStreamReader(GameHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        for (ClientCommandRegistrationCallback listener : ClientCommandRegistrationCallback.EVENT.listeners()) {
            listener.register(dispatcher, new CommandBuildContext());
        }
        FabricClientCommandSource chat = message -> System.out.println(message.getString());

        Minecraft client = Minecraft.getInstance();
        client.gameRenderer = new GameRenderer(new Camera(new Vec3(0.5, 65.62, 0.5), new Quaternionf(), 70));
        client.player = new LocalPlayer(Vec3.ZERO);
        client.level = new ClientLevel();

        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (Exception ignored) {}
            typed.add(END);
        }, "chat");
        reader.setDaemon(true);
        reader.start();

        DeltaTracker delta = new DeltaTracker() {};
        List<String> shown = List.of();
        while (true) {
            // Typed commands run on the frame loop's thread, as the game runs them.
            for (String line; (line = typed.poll()) != null; ) {
                if (line.equals(END) || line.strip().equals("quit")) System.exit(0);
                if (!line.startsWith("/")) continue;
                try { dispatcher.execute(line.substring(1), chat); }
                catch (CommandSyntaxException e) { System.out.println(e.getMessage()); }
            }
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(480, 270);
            for (HudElement element : HudElementRegistry.elements()) element.render(graphics, delta);
            List<String> drawn = graphics.drawn();
            if (!drawn.equals(shown)) {
                // A blank line starts each changed frame, so frames stay apart in the output.
                System.out.println();
                if (drawn.isEmpty()) System.out.println("[HUD] —");
                for (String line : drawn) System.out.println("[HUD] " + line);
            }
            shown = drawn;
            Thread.sleep(50);
        }
    }
}
