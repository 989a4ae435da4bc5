package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import org.joml.Matrix3x2fStack;

/**
 * Stand-in for Minecraft's GUI drawing context of one frame. Nothing is rasterized: it records the
 * text drawn, joining what is drawn between an outermost pushMatrix and its popMatrix into one line.
 */
public final class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final List<String> drawn = new ArrayList<>();
    private final StringBuilder group = new StringBuilder();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16) {
        private int depth;

        @Override public Matrix3x2fStack pushMatrix() { depth++; return super.pushMatrix(); }

        @Override public Matrix3x2fStack popMatrix() {
            if (--depth == 0) endGroup();
            return super.popMatrix();
        }
    };

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        group.append(text.getString());
    }

    /** The text lines drawn so far in this frame. */
    public List<String> drawn() {
        endGroup();
        return List.copyOf(drawn);
    }

    private void endGroup() {
        if (!group.isEmpty()) drawn.add(group.toString());
        group.setLength(0);
    }
}
