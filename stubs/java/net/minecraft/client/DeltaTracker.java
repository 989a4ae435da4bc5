package net.minecraft.client;

/** Stand-in for Minecraft's frame timing handed to HUD elements; the mod does not read it. */
public interface DeltaTracker {}
