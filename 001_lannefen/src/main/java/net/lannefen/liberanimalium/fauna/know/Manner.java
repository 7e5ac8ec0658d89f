/*
 * Pure functions that turn how a subject moves and what it carries into a 0..1 manner score, and
 * that move a stored value up or down over elapsed ticks. closingRate feeds approachFraction,
 * closing and opening. compose folds bearing, armament and armour into one score. advance builds
 * the value while the subject approaches and lets it decay otherwise, with hold slowing the decay.
 * pressureFactor treats scores at or below NEUTRAL as calm and drives hold, gainFactor and reach.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class Manner {

    private Manner() {}

    /**
     * Bearing with no approach and no sneaking, which is 0.15. pressureFactor here and regard in
     * Larder measure from it.
     */
    public static final float NEUTRAL = bearing(false, 0f);

    public static float closingRate(Vec3 subjectPos, Vec3 subjectVel, Vec3 observerPos) {
        // Speed of the subject along the line to the observer: positive when closing, negative
        // when moving away.
        Vec3 toObserver = observerPos.subtract(subjectPos);
        double length = toObserver.length();
        // Under 1.0E-4 apart there is no direction, so 0 is returned instead of dividing by a
        // near-zero length.
        if (length < 1.0E-4) return 0f;
        return (float) subjectVel.dot(toObserver.scale(1.0 / length));
    }

    public static float approachFraction(float closingRate) {
        return Mth.clamp(closingRate / MannerTuning.REFERENCE_SPEED, 0f, 1f);
    }

    public static float closing(float closingRate) {
        // Rates within 0.05 of zero in either direction count as neither closing nor opening.
        return closingRate > 0.05
                ? approachFraction(closingRate) : 0f;
    }

    public static float opening(float closingRate) {
        return closingRate < -0.05
                ? approachFraction(-closingRate) : 0f;
    }

    public static float bearing(boolean sneaking, float approach) {
        float fraction = Mth.clamp(approach, 0f, 1f);
        // Quadratic in approach: 0.5 gives 0.15 + 0.85 × 0.25 = 0.3625, or about 0.127 when
        // sneaking.
        float raw = 0.15f + 0.85f * fraction * fraction;
        return Mth.clamp(sneaking ? raw * 0.35f : raw, 0f, 1f);
    }

    public static float of(float attribution, float armament, float armorFraction, boolean sneaking) {
        return compose(bearing(sneaking, attribution),
                Mth.clamp(armament, 0f, 1f), armour(armorFraction));
    }

    public static float armour(float armorFraction) {
        return Mth.clamp(armorFraction, 0f, 1f) * 0.3f;
    }

    // The strongest signal counts fully, the others only partly.
    public static float compose(float bearing, float armament, float armour) {
        // With bearing 0.3625, armament 0.5 and armour 0.3 the result is 0.5 + 0.4 × 0.6625 =
        // 0.765.
        float loudest = Math.max(bearing, Math.max(armament, armour));
        float rest = bearing + armament + armour - loudest;
        return Mth.clamp(loudest + 0.4f * rest, 0f, 1f);
    }

    public static float carriage(float armament, float armorFraction) {
        return compose(NEUTRAL, Mth.clamp(armament, 0f, 1f), armour(armorFraction));
    }

    public static float hold(float occupancy, float carriage) {
        return Math.max(Mth.clamp(occupancy, 0f, 1f), pressureFactor(carriage));
    }

    public static float occupancy(double distance, double reach) {
        // Gives 1 at distance 0, falling linearly to 0 at reach and beyond; a non-positive reach
        // yields 0.
        if (reach <= 0) return 0f;
        return (float) Mth.clamp(1.0 - Math.max(0, distance) / reach, 0.0, 1.0);
    }

    public static float advance(float current, float approachFraction, float intrusion,
                                float hold, double retention, long elapsed) {
        return advance(current, approachFraction, 0f, intrusion, hold, retention, elapsed);
    }

    public static float advance(float current, float approachFraction, float retreat,
                                float intrusion, float hold, double retention, long elapsed) {
        float fraction = Mth.clamp(approachFraction, 0f, 1f);
        float inside = Mth.clamp(intrusion, 0f, 1f);
        long ticks = Math.max(0L, elapsed);
        // While approaching, the value jumps to at least the approach fraction and then grows by
        // 0.00625 per tick scaled by press. With fraction 0.5, intrusion 0.8 and 20 ticks from
        // 0.2: 0.5 + 0.00625 × 0.4 × 20 = 0.55.
        if (fraction > 0f) {
            double press = fraction * Math.max(fraction, inside);
            double accrued = Math.max(current, fraction)
                    + 0.00625 * press * ticks;
            return Mth.clamp((float) accrued, 0f, 1f);
        }
        // Otherwise retreat first subtracts linearly, then the rest decays geometrically by kept
        // per tick. Hold 1 makes kept 1, so nothing fades; hold 0 uses retention alone, so 0.5
        // with retention 0.99 over 10 ticks becomes about 0.452.
        current = Math.max(0, current - (float) (0.00625
                * Mth.clamp(retreat, 0f, 1f) * ticks));
        double kept = Mth.lerp(Mth.clamp(hold, 0f, 1f), (float) Mth.clamp(retention, 0, 1.0), 1f);
        float decayed = current;
        if (ticks > 0 && current > 0f) {
            decayed = current * (float) Math.pow(kept, ticks);
        }
        return Mth.clamp(decayed, 0f, 1f);
    }

    public static float spiked(float current, float amount) {
        return Mth.clamp(Mth.clamp(current, 0f, 1f) + Mth.clamp(amount, 0f, 1f), 0f, 1f);
    }

    public static float gainFactor(float manner) {
        return Mth.lerp(pressureFactor(manner), 1f, 1.8f);
    }

    public static float reach(float manner) {
        return Mth.lerp(pressureFactor(manner), 1f, 2.0f);
    }

    public static float pressureFactor(float manner) {
        // Maps manner from NEUTRAL..1 onto 0..1. Manner 0.575 gives 0.5, so gainFactor returns 1.4
        // and reach returns 1.5.
        return Mth.clamp((Mth.clamp(manner, 0f, 1f) - NEUTRAL) / (1f - NEUTRAL), 0f, 1f);
    }
}
