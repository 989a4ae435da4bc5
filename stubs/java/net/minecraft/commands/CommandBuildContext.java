package net.minecraft.commands;

/** Stand-in for Minecraft's registry access handed to command registration; the mod does not read it. */
public final class CommandBuildContext {}
