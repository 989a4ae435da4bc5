/*
 * Precomputes an immutable list of 48 taps, four rings of twelve points each, where each tap pairs
 * an x/y offset with its ring's opacity.
 */
package dev.welnenor;

import java.util.ArrayList;
import java.util.List;

public final class GlowKernel {
    public record Tap(float x, float y, float opacity) {}

    public static final List<Tap> TAPS = build();

    private static List<Tap> build() {
        List<Tap> result = new ArrayList<>();
        float[] radii = {1f, 2.5f, 4.5f, 6.5f};
        float[] opacity = {0.12f, 0.075f, 0.04f, 0.016f};
        for (int ring = 0; ring < radii.length; ring++) {
            for (int index = 0; index < 12; index++) {
                // PI·index/6 steps by 30 degrees, so index 3 on the 2.5 ring gives about (0, 2.5).
                double angle = Math.PI * index / 6.0;
                result.add(new Tap(radii[ring] * (float) Math.cos(angle),
                        radii[ring] * (float) Math.sin(angle), opacity[ring]));
            }
        }
        return List.copyOf(result);
    }
}
