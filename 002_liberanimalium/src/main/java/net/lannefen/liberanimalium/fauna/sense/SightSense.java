package net.lannefen.liberanimalium.fauna.sense;

import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * How a species sees, computed — vision is not binary. A thing is seen with a
 * STRENGTH in (0, 1], from where it stands against the whole sensory situation.
 */
public final class SightSense {

    private SightSense() {
    }

    /**
     * Seen-strength in [0, 1], 0 meaning not seen. The recipe:
     * <ul>
     *   <li>not seen at all without a clear line of sight or beyond the sight radius;</li>
     *   <li>start from distance: 1 at the eye, 0 at the sight radius;</li>
     *   <li>reduce by the ANGLE off the facing direction: none inside the perfect
     *       vision, climbing to the maximum at the edge of the peripheral vision;</li>
     *   <li>reduce by the BLIND SPOT straight ahead of the eyes;</li>
     *   <li>reduce by DARKNESS (unless it has night vision);</li>
     *   <li>reduce by WATER;</li>
     *   <li>reduce by SNEAKING;</li>
     *   <li>reduce by SMALLNESS against the reference size.</li>
     * </ul>
     */
    public static float score(SpeciesProfile.Senses senses, Vec3 eye, Vec3 facing, SensedBody body) {
        if (!body.losClear()) {
            return 0F;
        }
        Vec3 toBody = body.eyePosition().subtract(eye);
        double distance = toBody.length();
        // Also bounds the base below at 0. A sight radius of 0 refuses everything here, so base
        // never divides by zero.
        if (distance >= senses.sightRadius()) {
            return 0F;
        }
        // Distance alone: full up close, reduced toward the edge of sight.
        float visual = base(distance, senses.sightRadius())
                - anglePenalty(senses, facing, toBody, distance)
                - muzzlePenalty(senses, facing, toBody, distance)
                - darknessPenalty(senses, body.lightLevel())
                - (body.inWater() ? SenseTuning.WATER_PENALTY : 0F)
                - (body.sneaking() ? SenseTuning.SNEAK_PENALTY : 0F)
                - smallnessPenalty(body);
        // The penalties can sum past the base. For example, half the radius gives a base of 0.5;
        // sneaking leaves 0.05, and water on top would go negative. The floor keeps the result at
        // 0.
        return Math.max(0F, visual);
    }

    /** Whether it is seen at all. */
    public static boolean sees(SpeciesProfile.Senses senses, Vec3 eye, Vec3 facing, SensedBody body) {
        return score(senses, eye, facing, body) > SenseTuning.SEEN_THRESHOLD;
    }

    /** The plain distance reduction: 1 at the eye, 0 at the sight horizon. */
    private static float base(double distance, float sightRadius) {
        // Unclamped. Callers must pass a distance below the sight radius, or the result goes
        // negative.
        return (float) (1.0 - distance / sightRadius);
    }

    /**
     * The cone of identification: the angle off where the animal faces measures
     * how well it is seen. Inside the PERFECT vision there is no penalty; from
     * there the penalty climbs linearly to its maximum at the PERIPHERAL vision.
     * A degenerate direction (a body exactly on the eye) cannot be off-angle.
     */
    private static float anglePenalty(SpeciesProfile.Senses senses, Vec3 facing, Vec3 toBody, double distance) {
        if (distance <= 0 || facing.lengthSqr() <= 0) {
            return 0F;
        }
        double cos = facing.normalize().dot(toBody.scale(1.0 / distance));
        // Rounding can push the dot product just past ±1, where acos would return NaN, so it is
        // clamped first.
        float offAxisDeg = (float) Math.toDegrees(Math.acos(Mth.clamp(cos, -1.0, 1.0)));
        float perfect = senses.perfectVisionDeg();
        float peripheral = peripheralOf(senses);
        if (offAxisDeg <= perfect) {
            return 0F;
        }
        if (offAxisDeg >= peripheral) {
            return SenseTuning.ANGLE_PENALTY_MAX;
        }
        // Reached only with perfect < offAxis < peripheral, so the divisor is positive. Example:
        // perfect 60, peripheral 120 and 90° off axis give 0.5.
        return SenseTuning.ANGLE_PENALTY_MAX * (offAxisDeg - perfect) / (peripheral - perfect);
    }

    /**
     * The peripheral vision as used here — at least the perfect field times
     * {@code PERIPHERAL_MIN_RATIO}, so a narrow-gazed creature still has a
     * field beyond its centre and the cone can never invert.
     */
    public static float peripheralOf(SpeciesProfile.Senses senses) {
        // Example: perfect 100 with a stated peripheral of 110 is widened to 125.
        return Math.max(senses.peripheralDeg(), senses.perfectVisionDeg() * SenseTuning.PERIPHERAL_MIN_RATIO);
    }

    /**
     * The blind spot before the eyes: strongest dead ahead, fading to nothing at
     * its edge. A creature without a blind spot reports 0 and nothing here
     * changes. It applies at ANY distance.
     */
    private static float muzzlePenalty(SpeciesProfile.Senses senses, Vec3 facing, Vec3 toBody, double distance) {
        float blind = blindOf(senses);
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
        // Example: a blind spot of 20° and a body 5° off axis give 0.9 * 0.75 = 0.675.
        return SenseTuning.BLIND_PENALTY_MAX * (1F - offAxisDeg / blind);
    }

    /**
     * The blind spot as the sense uses it: the species' own {@code blindSpotDeg},
     * CAPPED at {@link SenseTuning#BLIND_MAX_SHARE_OF_PERFECT} of the perfect vision.
     */
    public static float blindOf(SpeciesProfile.Senses senses) {
        // Example: perfect 30 caps a 25° blind spot at 18°.
        return Math.min(senses.blindSpotDeg(), senses.perfectVisionDeg() * SenseTuning.BLIND_MAX_SHARE_OF_PERFECT);
    }

    /**
     * Without night vision, darkness reduces sight: at light level 0 the penalty is
     * {@link SenseTuning#DARKNESS_PENALTY_MAX}, at full light none.
     */
    private static float darknessPenalty(SpeciesProfile.Senses senses, int lightLevel) {
        if (senses.nightVision()) {
            return 0F;
        }
        // Dividing by the float constant makes this a float division, not an integer one.
        float lit = Mth.clamp(lightLevel / SenseTuning.MAX_LIGHT_LEVEL, 0F, 1F);
        return SenseTuning.DARKNESS_PENALTY_MAX * (1F - lit);
    }

    /** Smallness: what the subject presents visually, against the reference size. */
    private static float smallnessPenalty(SensedBody body) {
        // Example: a visual size of 0.54 is half the reference, giving a penalty of 0.15.
        float relative = Mth.clamp(body.visualSize() / SenseTuning.REFERENCE_VISUAL_SIZE, 0F, 1F);
        return SenseTuning.SMALLNESS_PENALTY_MAX * (1F - relative);
    }
}
