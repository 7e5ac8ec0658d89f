package net.lannefen.liberanimalium.fauna.sense;

import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.minecraft.util.Mth;

/**
 * How a species hears, computed — the other truth beside sight, with the same
 * honesty: pure functions of the species' ears, a moving listener's ears are
 * choked, and a species barely listens to its own kind.
 */
public final class HearingSense {
    private HearingSense() {}

    /**
     * How far this species would hear {@code sound} — a radius, because that is
     * what a sound is: a disturbance spreading through air. The base heard range
     * is the sound's loudness, scaled by the species' hearing skill; a listener that
     * is itself moving hears proportionally less (its own passage deafens it), and a
     * species barely listens to its own kind except to the sounds that carry —
     * a call, a roar, a voice.
     */
    public static float audibleRange(SpeciesProfile.Senses senses, double ownSpeed, HeardSound sound) {
        // A kind missing from LOUDNESS gets loudness 0, so its range is 0 and it is never heard.
        // Example: VOCAL 20, skill 1.5 and speed 0.125 (movement 0.5, moving 0.7) give 20 * 1.5 *
        // 0.7 = 21 blocks.
        float loudness = SenseTuning.LOUDNESS.getOrDefault(sound.kind(), 0F);
        // Movement is clamped to 1, so this factor never falls below 1 - 0.6 = 0.4.
        float moving = 1F - SenseTuning.HEARING_MOVE_PENALTY_MAX
                * movement(ownSpeed);
        boolean carries = sound.kind() == SoundKind.CALL || sound.kind() == SoundKind.ROAR || sound.kind() == SoundKind.VOCAL;
        float kin = (sound.sameSpecies() && !carries)
                ? SenseTuning.SAME_SPECIES_HEARING
                : 1F;
        // Only capped from above, unlike SenseTuning.earOf: a skill below 1 shrinks the range.
        float skill = Math.min(senses.hearingSkill(), SenseTuning.KEENEST_EAR);
        return loudness * skill * moving * kin;
    }

    /** Did it hear it at all? The floor every stimulus is measured against. */
    public static boolean hears(SpeciesProfile.Senses senses, double ownSpeed, HeardSound sound) {
        // Strictly less than: a sound exactly at the range is not heard, and a zero range hears
        // nothing, not even at distance 0.
        return sound.distance() < audibleRange(senses, ownSpeed, sound);
    }

    /** How strongly: 0 at the edge of hearing, 1 close by. */
    public static float strength(SpeciesProfile.Senses senses, double ownSpeed, HeardSound sound) {
        float range = audibleRange(senses, ownSpeed, sound);
        // Guards the division below; a zero range reads as no strength at all.
        if (range <= 0F) {
            return 0F;
        }
        return Mth.clamp(1F - sound.distance() / range, 0F, 1F);
    }

    /**
     * How fast the listener moves, in [0, 1]: 0 at standstill, 1 at and beyond the
     * saturation speed. In units of blocks per tick — the same unit Vec3.length
     * reports of a velocity.
     */
    private static float movement(double ownSpeed) {
        return Mth.clamp((float) (ownSpeed / SenseTuning.HEARING_MOVE_SATURATION), 0F, 1F);
    }
}
