package net.lannefen.liberanimalium.fauna.know;

import java.util.Collection;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * How strongly owned kin near a person vouch for that person.
 */
public final class Vouch {
    private Vouch() {}

    /**
     * The vouch for the person at {@code playerPos}: the nearness (within 6 blocks) of the closest owned,
     * same-species, non-player known creature, scaled by {@code sympathy} (clamped to 0..1) and by
     * {@link KnowTuning#OFFER_SHADE_MAX}.
     */
    public static float forPerson(Vec3 playerPos, Collection<Representation> known,
                                   Function<Representation, Vec3> where, float sympathy) {
        float keeper = 0f;
        for (Representation r : known) {
            if (!r.owned() || !r.sameSpecies() || r.isPlayer()) continue;
            double d = where.apply(r).distanceTo(playerPos);
            // Creatures beyond 6 blocks add nothing, and the closest one within range wins.
            if (d > KnowTuning.VOUCH_RADIUS) continue;
            // For example, 3 blocks away gives a fit of 0.5, and 0 blocks gives 1.
            float fit = (float) (1.0 - d / KnowTuning.VOUCH_RADIUS);
            keeper = Math.max(keeper, fit);
        }
        // With no qualifying creature, sympathy is never read.
        if (keeper <= 0f) return 0f;
        // For example, keeper 0.5 and sympathy 0.8 give 0.4 times OFFER_SHADE_MAX.
        return Mth.clamp(keeper * Mth.clamp(sympathy, 0f, 1f), 0f, 1f) * KnowTuning.OFFER_SHADE_MAX;
    }

    /**
     * The stronger of the creature's own {@code offering} and the {@code vouch}, each clamped to 0..1.
     */
    public static float shade(float offering, float vouch) {
        return Math.max(Mth.clamp(offering, 0f, 1f), Mth.clamp(vouch, 0f, 1f));
    }
}
