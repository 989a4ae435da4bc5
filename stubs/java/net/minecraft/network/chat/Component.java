/*
 * withStyle(ChatFormatting) sets bold for any format, unlike Minecraft, which applies the format
 * given.
 */
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's chat component: a plain text with its style. */
public final class Component {
    private final String text;
    private final Style style;

    private Component(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static Component literal(String text) { return new Component(text, Style.EMPTY); }

    public Component withStyle(UnaryOperator<Style> change) { return new Component(text, change.apply(style)); }

    public Component withStyle(ChatFormatting format) { return withStyle(style -> style.withBold(true)); }

    public String getString() { return text; }

    public Style getStyle() { return style; }
}
