package net.lannefen.liberanimalium.fauna.sense;

import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Whether, and how clearly, a body sees another. The line-of-sight trace is done
 * by the caller; here its verdict is only an input.
 *
 * @see Perception
 */
public final class SightSense {

    private SightSense() {}

    /**
     * Sight score of a body: distance falloff minus the angle, muzzle, darkness,
     * water, sneak and smallness penalties, floored at zero. Zero without a clear
     * line of sight or out of sight range.
     */
    public static float score(SpeciesProfile.Senses senses, Vec3 eye, Vec3 facing, SensedBody body) {
        // Checked before any arithmetic. The trace verdict alone can zero the score.
        if (!body.losClear()) {
            return 0F;
        }
        Vec3 toBody = body.eyePosition().subtract(eye);
        double distance = toBody.length();
        // Also keeps base() in (0, 1], since distance is below the radius.
        if (distance >= senses.sightRadius()) {
            return 0F;
        }
        // Worked: radius 16 at distance 8 gives base 0.5. Sneaking alone takes that to 0.05.
        // Penalties may exceed base, hence the floor below.
        float visual = base(distance, senses.sightRadius())
                - anglePenalty(senses, facing, toBody, distance)
                - muzzlePenalty(senses, facing, toBody, distance)
                - darknessPenalty(senses, body.lightLevel())
                - (body.inWater() ? SenseTuning.WATER_PENALTY : 0F)
                - (body.sneaking() ? SenseTuning.SNEAK_PENALTY : 0F)
                - smallnessPenalty(body);
        return Math.max(0F, visual);
    }

    public static float scoreItem(
            SpeciesProfile.Senses senses, Vec3 eye, Vec3 facing, Vec3 at, int lightLevel) {
        Vec3 toItem = at.subtract(eye);
        double distance = toItem.length();
        if (distance >= senses.sightRadius()) {
            return 0F;
        }
        // A constant ratio of about 0.23, so every item pays about 0.23 of smallness.
        float relative =
                Mth.clamp(SenseTuning.ITEM_VISUAL_SIZE / SenseTuning.REFERENCE_VISUAL_SIZE, 0F, 1F);
        float visual = base(distance, senses.sightRadius())
                - anglePenalty(senses, facing, toItem, distance)
                - muzzlePenalty(senses, facing, toItem, distance)
                - darknessPenalty(senses, lightLevel)
                // An item has no water or sneak terms; only its size counts against it.
                - SenseTuning.SMALLNESS_PENALTY_MAX * (1F - relative);
        return Math.max(0F, visual);
    }

    /** Whether the body is seen at all (see {@link #score}). */
    public static boolean sees(
            SpeciesProfile.Senses senses, Vec3 eye, Vec3 facing, SensedBody body) {
        // Strictly greater, matching Perception.scan, which keeps only positive scores.
        return score(senses, eye, facing, body) > SenseTuning.SEEN_THRESHOLD;
    }

    // --- scoring terms ---

    /** Linear distance decay from 1.0 (at the eye) to 0.0 (at sight radius). */
    private static float base(double distance, float sightRadius) {
        return (float) (1.0 - distance / sightRadius);
    }

    /**
     * Penalty for sitting off the gaze line: free inside the {@code perfectVisionDeg}
     * cone, rising linearly to {@link SenseTuning#ANGLE_PENALTY_MAX} at the
     * {@link #peripheralOf peripheral} edge, and full beyond it.
     */
    private static float anglePenalty(
            SpeciesProfile.Senses senses, Vec3 facing, Vec3 toBody, double distance) {
        // Avoids dividing by zero distance and normalising a zero facing. A body at the eye pays
        // no angle penalty.
        if (distance <= 0 || facing.lengthSqr() <= 0) {
            return 0F;
        }
        double cos = facing.normalize().dot(toBody.scale(1.0 / distance));
        // Rounding can push the dot product just past ±1, where acos returns NaN.
        float offAxisDeg = (float) Math.toDegrees(Math.acos(Mth.clamp(cos, -1.0, 1.0)));
        float perfect = senses.perfectVisionDeg();
        float peripheral = peripheralOf(senses);
        if (offAxisDeg <= perfect) {
            return 0F;
        }
        if (offAxisDeg >= peripheral) {
            return SenseTuning.ANGLE_PENALTY_MAX;
        }
        // Worked: perfect 60°, peripheral 120°, off-axis 90° gives 0.5.
        return SenseTuning.ANGLE_PENALTY_MAX * (offAxisDeg - perfect) / (peripheral - perfect);
    }

    /**
     * The peripheral edge: the species' peripheral angle, but at least
     * {@link SenseTuning#PERIPHERAL_MIN_RATIO} times the perfect-vision cone.
     */
    public static float peripheralOf(SpeciesProfile.Senses senses) {
        return Math.max(
                senses.peripheralDeg(), senses.perfectVisionDeg() * SenseTuning.PERIPHERAL_MIN_RATIO);
    }

    /**
     * Penalty inside the muzzle's blind arc around the gaze line: largest dead ahead,
     * fading linearly to zero at the arc's edge.
     */
    private static float muzzlePenalty(
            SpeciesProfile.Senses senses, Vec3 facing, Vec3 toBody, double distance) {
        float blind = blindOf(senses);
        // Also prevents a division by zero when the arc is zero.
        if (blind <= 0F) {
            return 0F;
        }
        if (distance <= 0 || facing.lengthSqr() <= 0) {
            return 0F;
        }
        double cos = facing.normalize().dot(toBody.scale(1.0 / distance));
        float offAxisDeg = (float) Math.toDegrees(Math.acos(Mth.clamp(cos, -1.0, 1.0)));
        if (offAxisDeg >= blind) {
            return 0F;
        }
        // Worked: a 20° arc with the body 5° off-axis gives 0.9 × 0.75 = 0.675.
        return SenseTuning.BLIND_PENALTY_MAX * (1F - offAxisDeg / blind);
    }

    /** Width of the muzzle's blind arc, capped at a share of the perfect-vision cone. */
    public static float blindOf(SpeciesProfile.Senses senses) {
        return Math.min(senses.blindSpotDeg(), senses.perfectVisionDeg() * SenseTuning.BLIND_MAX_SHARE_OF_PERFECT);
    }

    /** Penalty for dim light, unless the species has night vision. */
    private static float darknessPenalty(SpeciesProfile.Senses senses, int lightLevel) {
        if (senses.nightVision()) {
            return 0F;
        }
        // Light 0 costs 0.8 and 15 costs nothing. Light 6 gives lit 0.4 and a penalty of 0.48.
        float lit = Mth.clamp(lightLevel / SenseTuning.MAX_LIGHT_LEVEL, 0F, 1F);
        return SenseTuning.DARKNESS_PENALTY_MAX * (1F - lit);
    }

    /** A body smaller than the reference size is harder to spot. */
    private static float smallnessPenalty(SensedBody body) {
        // Sizes at or above 1.08 clamp to 1, so they carry no penalty.
        float relative = Mth.clamp(body.visualSize() / SenseTuning.REFERENCE_VISUAL_SIZE, 0F, 1F);
        return SenseTuning.SMALLNESS_PENALTY_MAX * (1F - relative);
    }
}
