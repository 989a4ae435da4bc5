package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Stand-in for Minecraft's camera: where it stands, where it looks and its vertical FOV in degrees. */
public record Camera(Vec3 position, Quaternionf rotation, float fov) {
    public float getFov() { return fov; }
}
