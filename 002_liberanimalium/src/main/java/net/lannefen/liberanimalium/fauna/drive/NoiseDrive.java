/*
 * Bids to investigate mystery noises, shown as curiosity, and occupies the animal while it does.
 * Past one counted noise, the bid grows toward a saturation count, scaled by a ceiling and by
 * bravery.
 */
package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Go and see what is making the mystery noises.
 */
public final class NoiseDrive implements Drive {

    public static final String ID = "noise";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean occupies(DriveContext ctx) {
        return true;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.CURIOUS;
    }

    @Override
    public float score(DriveContext ctx) {
        if (ctx.mysteryPoint() == null) {
            return 0;
        }
        // Noises that were meals only count as far as the animal is hungry.
        float meals = Math.min(ctx.mysteryCount(), ctx.mysteryMeals());
        // For example, 4 noises with 2 meals at hunger 0.5 count as 3.
        float noises = ctx.mysteryCount() - meals
            + meals * net.minecraft.util.Mth.clamp(ctx.reservoir("hunger"), 0f, 1f);
        if (noises <= 1f) {
            return 0;
        }
        // The square root makes early noises count most; at or beyond the saturation count, the
        // pressure stays at 1.
        float pressure = (float) Math.sqrt(net.minecraft.util.Mth.clamp((noises - 1f) / (ComfortTuning.NOISE_SATURATION - 1f), 0f, 1f));
        return pressure * ComfortTuning.NOISE_CEILING * ctx.trait(Trait.BRAVERY);
    }

}
