package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's font: every code point is 6 units wide, 7 in bold. */
public final class Font {
    public int width(Component text) {
        String plain = text.getString();
        return plain.codePointCount(0, plain.length()) * (text.getStyle().bold() ? 7 : 6);
    }
}
