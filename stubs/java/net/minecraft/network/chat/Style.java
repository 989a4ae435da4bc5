package net.minecraft.network.chat;

/** Stand-in for Minecraft's text style: the font and bold, which are all the mod sets. */
public record Style(FontDescription font, boolean bold) {
    public static final Style EMPTY = new Style(null, false);

    public Style withFont(FontDescription font) { return new Style(font, bold); }

    public Style withBold(boolean bold) { return new Style(font, bold); }
}
