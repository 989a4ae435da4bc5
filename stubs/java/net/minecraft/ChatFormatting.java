package net.minecraft;

/** Stand-in for Minecraft's chat formatting codes: the one the mod uses. */
public enum ChatFormatting {
    BOLD
}
