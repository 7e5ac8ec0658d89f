/*
 * Scores how threatening a creature's manner is, on a 0–1 scale. bearing comes from how fast the
 * creature approaches; compose adds armament and armour to it. advance then accumulates the value
 * while the creature approaches and lets it decay otherwise. NEUTRAL (0.15) is the score of an
 * unarmed, non-approaching, non-sneaking creature, and pressureFactor rescales any score above it
 * to 0–1.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Manner {

    private Manner() {}

    public static final float NEUTRAL = bearing(false, 0.0F);

    /**
     * Speed of the subject toward the observer: positive when closing, negative when leaving, and
     * 0 when the two are within 1e-4 of each other.
     */
    public static float closingRate(Vec3 subjectPos, Vec3 subjectVel,
                                    Vec3 observerPos) {
        Vec3 toObserver = observerPos.subtract(subjectPos);
        double length = toObserver.length();
        if (length < 1.0E-4) return 0.0F;
        return (float) subjectVel.dot(toObserver.scale(1.0 / length));
    }

    /**
     * Receding gives 0, and speeds at or above REFERENCE_SPEED give 1.
     */
    public static float approachFraction(float closingRate) {
        return Mth.clamp(closingRate / MannerTuning.REFERENCE_SPEED, 0.0F, 1.0F);
    }

    /**
     * Approach 0.5 gives 0.15 + 0.85 × 0.25 = 0.3625; sneaking cuts that to 0.127.
     */
    public static float bearing(boolean sneaking, float approach) {
        float clamped = Mth.clamp(approach, 0.0F, 1.0F);
        float raw = 0.15F
                + 0.85F * clamped * clamped;
        return Mth.clamp(sneaking ? raw * 0.35F : raw,
                0.0F, 1.0F);
    }

    public static float of(float attribution, float armament,
                           float armorFraction, boolean sneaking) {
        return compose(bearing(sneaking, attribution),
                Mth.clamp(armament, 0.0F, 1.0F), armour(armorFraction));
    }

    /**
     * Full armour adds at most 0.3.
     */
    public static float armour(float armorFraction) {
        return Mth.clamp(armorFraction, 0.0F, 1.0F) * 0.3F;
    }

    /**
     * The largest input counts fully and the others count at 40%: bearing 0.3625, armament 0.5 and
     * armour 0.3 give 0.5 + 0.4 × 0.6625 = 0.765.
     */
    public static float compose(float bearing, float armament, float armour) {
        float loudest = Math.max(bearing, Math.max(armament, armour));
        float rest = bearing + armament + armour - loudest;
        return Mth.clamp(loudest + 0.4F * rest, 0.0F, 1.0F);
    }

    /**
     * Manner with a neutral bearing, so only equipment raises it.
     */
    public static float carriage(float armament, float armorFraction) {
        return compose(NEUTRAL, Mth.clamp(armament, 0.0F, 1.0F),
                armour(armorFraction));
    }

    public static float hold(float occupancy, float carriage) {
        return Math.max(Mth.clamp(occupancy, 0.0F, 1.0F),
                pressureFactor(carriage));
    }

    /**
     * Linear from 1 at distance 0 down to 0 at reach; a reach of 0 or less gives 0.
     */
    public static float occupancy(double distance, double reach) {
        if (reach <= 0.0) return 0.0F;
        return (float) Mth.clamp(
                1.0 - Math.max(0.0, distance) / reach, 0.0, 1.0);
    }

    /**
     * Two regimes. While approaching, the value jumps to at least the approach fraction and grows
     * by 0.00625 × press per tick: current 0.2, fraction 0.5, intrusion 0.8 and 20 ticks give 0.5
     * + 0.05 = 0.55. Otherwise it decays by kept^ticks, where hold lerps kept from retention up to
     * 1: retention 0.99, hold 0.5 and 100 ticks leave 0.995^100 ≈ 0.61 of the current value. Hold
     * 1 freezes it.
     */
    public static float advance(float current, float approachFraction,
                                float intrusion, float hold, double retention,
                                long elapsed) {
        float fraction = Mth.clamp(approachFraction, 0.0F, 1.0F);
        float inside = Mth.clamp(intrusion, 0.0F, 1.0F);
        long ticks = Math.max(0L, elapsed);

        if (fraction > 0.0F) {
            double press = fraction * Math.max(fraction, inside);
            double accrued = Math.max(current, fraction)
                    + 0.00625 * press * ticks;
            return Mth.clamp((float) accrued, 0.0F, 1.0F);
        }

        double kept = Mth.lerp(Mth.clamp(hold, 0.0F, 1.0F),
                (float) Mth.clamp(retention, 0.0, 1.0), 1.0F);

        float decayed = current;
        if (ticks > 0L && current > 0.0F) {
            decayed = current * (float) Math.pow(kept, ticks);
        }
        return Mth.clamp(decayed, 0.0F, 1.0F);
    }

    /**
     * Adds the two clamped values, saturating at 1.
     */
    public static float spiked(float current, float amount) {
        return Mth.clamp(Mth.clamp(current, 0.0F, 1.0F)
                + Mth.clamp(amount, 0.0F, 1.0F), 0.0F, 1.0F);
    }

    /**
     * Manner at or below NEUTRAL gives 1, and full manner gives 1.8.
     */
    public static float gainFactor(float manner) {
        return Mth.lerp(pressureFactor(manner),
                1.0F, 1.8F);
    }

    /**
     * Manner 0.575 gives pressureFactor 0.5, so reach 1.5.
     */
    public static float reach(float manner) {
        return Mth.lerp(pressureFactor(manner),
                1.0F,
                2.0F);
    }

    /**
     * Maps NEUTRAL (0.15) to 0 and 1 to 1; manner 0.575 gives 0.5.
     */
    public static float pressureFactor(float manner) {
        return Mth.clamp((Mth.clamp(manner, 0.0F, 1.0F) - NEUTRAL)
                / (1.0F - NEUTRAL), 0.0F, 1.0F);
    }
}
