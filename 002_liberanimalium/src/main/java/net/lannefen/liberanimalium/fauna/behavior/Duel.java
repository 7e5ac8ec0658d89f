package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.minecraft.util.Mth;

/**
 * Stateless rules of the duel: the encounter jitter that breaks ties, the backdown
 * threshold and the yield floor.
 */
public final class Duel {
    private Duel() {}

    /** A tie-breaking jitter in [-0.05, 0.05], derived from the {@link Seeds} pair seed
     *  of the encounter rather than a random draw. */
    public static float encounterJitter(UUID a, UUID b, long encounterTick) {
        // The pair seed is scaled from [0, 1] to [-0.05, 0.05]. Example: a seed of 0.75 gives
        // 0.025.
        return (float) ((Seeds.unitPair(a, b, encounterTick) * 2.0 - 1.0) * 0.05F);
    }

    /** The jitter oriented for one side: the smaller UUID keeps the raw value,
     *  the larger gets its negation. */
    public static float orientedJitter(UUID self, UUID other, long encounterTick) {
        float raw = encounterJitter(self, other, encounterTick);
        // Equal UUIDs keep the raw value.
        return self.compareTo(other) <= 0 ? raw : -raw;
    }

    /** Backs down when the dominance gap is -0.35 or worse. */
    public static boolean backsDown(float domGap) {
        // The bound is inclusive: a gap of exactly -0.35 backs down.
        return domGap <= -SocialTuning.BACKDOWN_GAP;
    }

    /** The health fraction below which a fighter yields: 0.65 for no bravery down to
     *  0.5 for full bravery, raised by up to 0.1 with the dominance deficit. */
    public static float yieldHpFloor(float bravery, float domDeficit) {
        // Both inputs are clamped, so the floor stays within [0.5, 0.75]. Example: bravery 0.5 and
        // deficit 0.5 give 0.575 + 0.05 = 0.625.
        float base = Mth.lerp(Mth.clamp(bravery, 0, 1), 0.65F, 0.50F);
        return base + 0.10F * Mth.clamp(domDeficit, 0, 1);
    }

    /** Yields once health is at or below the yield floor. */
    public static boolean yields(float healthFraction, float bravery, float domDeficit) {
        // The bound is inclusive: health exactly at the floor yields.
        return healthFraction <= yieldHpFloor(bravery, domDeficit);
    }
}
