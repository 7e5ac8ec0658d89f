package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * Sums of the pressure the known creatures put on the animal, and which of
 * them presses hardest.
 */
final class Presses {

    private Presses() {
    }

    /**
     * One neighbour's pressure on the animal.
     */
    @FunctionalInterface
    interface Press {
        float of(DriveContext ctx, Representation k);
    }

    /**
     * @return the summed press of all known creatures, clamped to [0, 1].
     */
    static float sum(DriveContext ctx, Press press) {
        float sum = 0;
        for (Representation k : ctx.known()) {
            sum += press.of(ctx, k);
        }
        // Presses add before clamping, so 0.6 and 0.6 together saturate at 1, and negative presses
        // offset positive ones.
        return net.minecraft.util.Mth.clamp(sum, 0f, 1f);
    }

    /**
     * @return the creature pressing hardest, or {@code null} when none presses.
     */
    @Nullable
    static Representation worst(DriveContext ctx, Press press) {
        Representation worst = null;
        float deepest = 0;
        for (Representation k : ctx.known()) {
            float p = press.of(ctx, k);
            // Only a press above zero can win, and on equal presses the first creature found is
            // kept.
            if (p > deepest) {
                deepest = p;
                worst = k;
            }
        }
        return worst;
    }

}
