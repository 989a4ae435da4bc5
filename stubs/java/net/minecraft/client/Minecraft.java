package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

/** Stand-in for the Minecraft client: player and level stay null until the host puts a player in a world. */
public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer player;
    public ClientLevel level;
    public GameRenderer gameRenderer;
    public final Font font = new Font();

    public static Minecraft getInstance() { return INSTANCE; }
}
