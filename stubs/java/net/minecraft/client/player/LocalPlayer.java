package net.minecraft.client.player;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's own player: its movement per tick. */
public record LocalPlayer(Vec3 deltaMovement) {
    public Vec3 getDeltaMovement() { return deltaMovement; }
}
