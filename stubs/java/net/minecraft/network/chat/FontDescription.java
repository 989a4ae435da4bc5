package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's font reference: a font loaded from a resource pack. */
public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {}
}
