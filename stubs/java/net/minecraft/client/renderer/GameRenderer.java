package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Stand-in for Minecraft's game renderer: it holds the camera. */
public record GameRenderer(Camera mainCamera) {}
