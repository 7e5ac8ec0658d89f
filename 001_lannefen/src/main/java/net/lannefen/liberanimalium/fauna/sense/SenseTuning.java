package net.lannefen.liberanimalium.fauna.sense;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.SoundKind;

/**
 * Central sensory tuning constants — how far and how well a body sees and
 * hears.
 */
public final class SenseTuning {

    private SenseTuning() {}

    // --- sight ------------------------------------------------------------------

    /** A body is seen when its sight score is above this. */
    public static final float SEEN_THRESHOLD = 0.0F;

    /**
     * Minimum width of the peripheral edge, as a multiple of the species'
     * perfect-vision cone.
     */
    public static final float PERIPHERAL_MIN_RATIO = 1.25F;

    /** Angle penalty at the peripheral edge; it rises linearly from the perfect cone. */
    public static final float ANGLE_PENALTY_MAX = 1F;

    /**
     * The muzzle's blind arc is capped at this share of the perfect-vision cone;
     * the penalty inside it is at most {@link #BLIND_PENALTY_MAX}.
     */
    public static final float BLIND_MAX_SHARE_OF_PERFECT = 0.6F;
    /**
     * For a 60° perfect cone, the blind arc is capped at 36°. The penalty dead ahead is 0.9.
     */
    public static final float BLIND_PENALTY_MAX = 0.9F;

    /** Penalty in full darkness when a body has no {@code nightVision}. */
    public static final float DARKNESS_PENALTY_MAX = 0.8F;

    /** Brightest light level (0–15). */
    public static final float MAX_LIGHT_LEVEL = 15F;

    /** Penalty for a body in water. */
    public static final float WATER_PENALTY = 0.35F;

    /** Crouching is harder to notice. */
    public static final float SNEAK_PENALTY = 0.45F;

    /**
     * Visual size at and above which a body carries no smallness penalty.
     */
    public static final float REFERENCE_VISUAL_SIZE = 1.08f;

    /**
     * Worked: a 0.54 body has relative size 0.5, so the penalty is 0.15. A dropped item (0.25)
     * pays about 0.23.
     */
    public static final float SMALLNESS_PENALTY_MAX = 0.3F;

    /** Visual size of a dropped item. */
    public static final float ITEM_VISUAL_SIZE = 0.25f;

    // --- hearing ----------------------------------------------------------------

    /** {@link SoundKind} → loudness. */
    public static final Map<SoundKind, Float> LOUDNESS = new EnumMap<>(Map.of(
            SoundKind.COMBAT, 24F,
            SoundKind.CONSTRUCTION, 18F,
            SoundKind.VOCAL, 20F,
            SoundKind.LOCOMOTION, 12F,
            SoundKind.FORAGING, 6F,
            // Excluded from {@link #maxLoudness}.
            SoundKind.CALL, 128F,
            SoundKind.ROAR, 64F));

    /** The loudest sound kind, leaving out CALL and ROAR. */
    public static float maxLoudness() {
        // Starting from zero, an empty map or all-excluded kinds give 0. With the values above the
        // result is 24 (COMBAT).
        float max = 0F;
        for (Map.Entry<SoundKind, Float> entry : LOUDNESS.entrySet()) {
            if (entry.getKey() != SoundKind.CALL && entry.getKey() != SoundKind.ROAR) {
                max = Math.max(max, entry.getValue());
            }
        }
        return max;
    }

    /** Twice the vocal loudness, rounded up. */
    public static int callRadius() {
        // Vocal 20 gives 40. Unboxing throws if VOCAL is missing from LOUDNESS.
        return (int) Math.ceil(LOUDNESS.get(SoundKind.VOCAL) * 2F);
    }

    /** A hearing skill clamped to [1, {@link #KEENEST_EAR}]. */
    public static float earOf(float hearingSkill) {
        // 0.5 becomes 1 and 3 becomes 2; values in between pass unchanged.
        return Math.max(1.0F, Math.min(hearingSkill, KEENEST_EAR));
    }

    /** The keenest ear's hearing skill. */
    public static final float KEENEST_EAR = 2.0f;

    /** How far a sound travels per tick. */
    public static final float SOUND_BLOCKS_PER_TICK = 17f;

// --- cognition ---------------------------------------------------------------

    public static final float HEARD_FIGHT_MARK_CALM = 0.03F;

    /** A nervous one checks harder. */
    public static final float HEARD_FIGHT_MARK_NERVOUS = 0.15F;
    public static final float HEARING_MOVE_SATURATION = 0.25F;
    public static final float HEARING_MOVE_PENALTY_MAX = 0.6F;

    /** Hearing weight for a body of the same species. */
    public static final float SAME_SPECIES_HEARING = 0.1f;

    public static final int GLANCE_TICKS = 40;

    public static final int GLANCE_MIN_TICKS = 6;

// --- stimulus bus ------------------------------------------------------------

    /** Arrivals buffered per inbox while nobody drains them. */
    public static final int STIMULUS_INBOX = 16;

    /** The health fraction at which a hurt is taken for full strength. */
    public static final float HURT_FULL_STRENGTH_FRACTION = 0.25f;

    public static final float WEAPON_MENACE = 0.50f;

    public static final float SHIELD_MENACE = 0.25f;
    public static final float ITEM_MENACE = 0.15f;

    public static final float FULL_ARMOUR_VALUE = 20f;
    public static final float FAVOURITE_CRAVING = 1f;
    public static final float SPECIAL_CRAVING = 0.66f;
    public static final float GENERAL_CRAVING = 0.33f;
    public static final float CURIOSITY_CRAVING = 0.12f;

    /** Cap on items taken from a scan. */
    public static final int ITEM_SCAN_CAP = 16;

}
