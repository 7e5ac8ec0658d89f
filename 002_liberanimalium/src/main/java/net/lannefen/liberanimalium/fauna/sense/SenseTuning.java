package net.lannefen.liberanimalium.fauna.sense;

import java.util.Map;

import net.lannefen.liberanimalium.fauna.api.SoundKind;

/**
 * The senses' tunables — where every "how far can it see or hear" constant lives,
 * one place, no magic numbers scattered through the sensory logic.
 *
 * <p>"Seen" is not binary: each observed thing carries a score in (0, 1] of how
 * WELL it is seen — 1 for dead centre up close, falling toward peripheral, reduced
 * by darkness, water, sneaking, smallness. At or below
 * {@link #SEEN_THRESHOLD} it's not seen at all.
 */
public final class SenseTuning {
    /**
     * Holds only constants and helpers and is never instantiated.
     */
    private SenseTuning() {
    }

    // ---- The threshold ----------------------------------------------------
    /** At or below this a thing is not seen. */
    public static final float SEEN_THRESHOLD = 0F;

    /**
     * Peripheral is at least this multiple of the perfect field — the periphery
     * always extends BEYOND the centre, even for a narrow-gazed creature, so the
     * identification curve can never invert.
     */
    public static final float PERIPHERAL_MIN_RATIO = 1.25F;

    // ---- Angle: the cone of identification --------------------------------
    /**
     * Identification FALLS with the angle from where the animal faces — full only
     * within the PERFECT vision, the penalty climbing to this maximum at the edge
     * of the PERIPHERAL vision. Past it, the thing is not seen.
     */
    public static final float ANGLE_PENALTY_MAX = 1.0F;

    /**
     * The blind spot is capped at this share of the perfect vision, so a body can
     * never end up with a blind wedge wider than its perfect field. Below the cap
     * the per-creature {@code blindSpotDeg} IS the blind spot's width.
     */
    public static final float BLIND_MAX_SHARE_OF_PERFECT = 0.6F;

    // ---- The muzzle: the blind spot before the eyes ------------------------
    /** The penalty dead centre in the blind spot, fading to none at its edge. */
    public static final float BLIND_PENALTY_MAX = 0.9F;

    // ---- Environment ------------------------------------------------------
    /** The darkness penalty at light level 0, fading to none at full light. */
    public static final float DARKNESS_PENALTY_MAX = 0.8F;
    /**
     * Light levels run 0 to 15, so level 15 clears the darkness penalty entirely. Level 7 leaves
     * 0.8 * (1 - 7/15) ≈ 0.43.
     */
    public static final float MAX_LIGHT_LEVEL = 15F;
    /** Seeing through water is harder. */
    public static final float WATER_PENALTY = 0.35F;

    // ---- The method: sneaking ---------------------------------------------
    /** A sneaking body is harder to see. */
    public static final float SNEAK_PENALTY = 0.45F;

    // ---- The subject: smallness -------------------------------------------
    /**
     * The visual size a subject is measured against: at or beyond it, no
     * smallness penalty.
     */
    public static final float REFERENCE_VISUAL_SIZE = 1.08F;
    /** The penalty for a subject of no visual size at all. */
    public static final float SMALLNESS_PENALTY_MAX = 0.3F;

    // ---- Hearing: the disturbance ladder -------------------------------------
    /**
     * The loudness of a sound kind IS the radius it spreads across, in blocks,
     * before the hearer's own ears, motion and kinship filter it.
     */
    public static final java.util.Map<net.lannefen.liberanimalium.fauna.api.SoundKind, Float> LOUDNESS
            = new java.util.EnumMap<>(Map.of(
            net.lannefen.liberanimalium.fauna.api.SoundKind.COMBAT, 24F,
            net.lannefen.liberanimalium.fauna.api.SoundKind.CONSTRUCTION, 18F,
            net.lannefen.liberanimalium.fauna.api.SoundKind.VOCAL, 20F,
            net.lannefen.liberanimalium.fauna.api.SoundKind.LOCOMOTION, 12F,
            net.lannefen.liberanimalium.fauna.api.SoundKind.FORAGING, 6F,
            // a call and a roar carry far beyond every other kind
            net.lannefen.liberanimalium.fauna.api.SoundKind.CALL, 128F,
            net.lannefen.liberanimalium.fauna.api.SoundKind.ROAR, 64F));

    /** The call's radius: twice the vocal loudness, rounded up. */
    public static int callRadius() {
        // VOCAL must be present in LOUDNESS, since unboxing a missing entry would throw. With
        // VOCAL at 20 this gives 40; the ceiling only matters for a fractional loudness.
        return (int) Math.ceil(LOUDNESS.get(
                net.lannefen.liberanimalium.fauna.api.SoundKind.VOCAL) * 2F);
    }

    /** The keenest ear, as a multiplier on loudness. */
    public static final float KEENEST_EAR = 2F;

    /** How fast sound travels, in blocks per tick. */
    public static final float SOUND_BLOCKS_PER_TICK = 17F;

    // ---- Straining sight: glancing -------------------------------------------
    /** The longest spacing between glances, in ticks. */
    public static final int GLANCE_TICKS = 40;

    /** The shortest spacing between glances, in ticks. */
    public static final int GLANCE_MIN_TICKS = 6;

    /** How much a heard fight marks a calm and a nervous animal. */
    public static final float HEARD_FIGHT_MARK_CALM = 0.03F;
    /**
     * A nervous animal is marked five times as much as a calm one by the same heard fight.
     */
    public static final float HEARD_FIGHT_MARK_NERVOUS = 0.15F;

    /**
     * Hearing is impaired by the hearer's own motion: a sprinting body cannot
     * listen to the world. The penalty climbs to its maximum at the saturation
     * speed, in blocks per tick.
     */
    public static final float HEARING_MOVE_SATURATION = 0.25F;
    /**
     * At or beyond saturation the hearer keeps 0.4 of its range. For example, COMBAT's 24 blocks
     * fall to 9.6 at skill 1.
     */
    public static final float HEARING_MOVE_PENALTY_MAX = 0.6F;

    /** A species barely hears its own, except for the sounds that carry: a call, a roar, a voice. */
    public static final float SAME_SPECIES_HEARING = 0.1F;

    // ---- The stimulus inbox --------------------------------------------------
    /**
     * The capacity of every stimulus inbox: the newest arrival evicts the oldest,
     * so a mind left without a think can never grow its buffer without bound.
     */
    public static final int STIMULUS_INBOX = 16;
    /**
     * The share of max health one hurt must take to count at full strength.
     */
    public static final float HURT_FULL_STRENGTH_FRACTION = 0.25F;

    // ---- The threat reading: menace ------------------------------------------
    /** How much menace a weapon, a shield and another held item add. */
    public static final float WEAPON_MENACE = 0.5F;
    /**
     * Menace ranks weapon over shield over any other held item.
     */
    public static final float SHIELD_MENACE = 0.25F;
    public static final float ITEM_MENACE = 0.15F;
    /** The armour-value at which worn armour stops adding to the reading: a full set. */
    public static final float FULL_ARMOUR_VALUE = 20F;

    // ---- Food reading: craving -----------------------------------------------
    /** The craving strengths, from a favourite food down to mere curiosity. */
    public static final float FAVOURITE_CRAVING = 1.0F;
    /**
     * Below a favourite, the craving strengths step down in roughly thirds, with curiosity below
     * the general level.
     */
    public static final float SPECIAL_CRAVING = 0.66F;
    public static final float GENERAL_CRAVING = 0.33F;
    public static final float CURIOSITY_CRAVING = 0.12F;

    // ---- The wild-world sense gate -------------------------------------------
    /** Cap on loose items taken in by an item scan. */
    public static final int ITEM_SCAN_CAP = 16;

    /** The loudest ordinary sound kind — calls and roars left out. */
    public static float maxLoudness() {
        // Starts at 0, so a table with no ordinary kinds yields 0. With the current table the
        // result is 24 (COMBAT).
        float max = 0F;
        for (Map.Entry<SoundKind, Float> entry : LOUDNESS.entrySet()) {
            // Calls (128) and roars (64) are left out; either would dwarf every ordinary kind.
            if (entry.getKey() != SoundKind.CALL && entry.getKey() != SoundKind.ROAR) {
                max = Math.max(max, entry.getValue());
            }
        }
        return max;
    }

    /** A hearing skill as an ear multiplier, kept between 1 and {@link #KEENEST_EAR}. */
    public static float earOf(float hearingSkill) {
        // Clamped into [1, KEENEST_EAR]: a skill of 0.5 reads as 1, and 3 reads as 2.
        return Math.max(1F, Math.min(hearingSkill, KEENEST_EAR));
    }
}
