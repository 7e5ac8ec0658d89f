/*
 * Turns temper into crowding distances and 0–1 pressures. guardedness blends aloofness (low
 * sympathy) with nervousness; space, huddle and solicitStandoff use it to choose lengths in body
 * widths, where widths under 1 count as 1.
 */
package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;

public final class Crowding {

    private Crowding() {}

    /**
     * Guardedness 0.5 and width 0.9 give lerp(0.5, 3, 8) = 5.5 bodies × max(0.9, 1) = 5.5.
     */
    public static float space(double bodyWidth, float sympathy, float nervousness) {
        float bodies = Mth.lerp(guardedness(sympathy, nervousness),
                CrowdingTuning.SPACE_BODIES_TOLERANT,
                CrowdingTuning.SPACE_BODIES_GUARDED);
        return (float) (bodies * Math.max(bodyWidth, 1.0));
    }

    /**
     * One body plus a gap of 0.25 to 1.75 bodies: a fully guarded animal of width 2 gets (1 +
     * 1.75) × 2 = 5.5.
     */
    public static float huddle(double bodyWidth, float sympathy, float nervousness) {
        float gap = Mth.lerp(guardedness(sympathy, nervousness),
                CrowdingTuning.HUDDLE_BODIES_TOLERANT,
                CrowdingTuning.HUDDLE_BODIES_GUARDED);
        return (float) ((1.0 + gap) * Math.max(bodyWidth, 1.0));
    }

    /**
     * Sympathy weighs 60% and nervousness 40%: sympathy 0.5 and nervousness 0.5 give 0.5 × 0.6 +
     * 0.5 × 0.4 = 0.5.
     */
    public static float guardedness(float sympathy, float nervousness) {
        float aloofness = 1.0F - Mth.clamp(sympathy, 0.0F, 1.0F);
        float fear = Mth.clamp(nervousness, 0.0F, 1.0F);
        return Mth.clamp(aloofness * CrowdingTuning.GUARD_SYMPATHY_SHARE
                + fear * (1.0F - CrowdingTuning.GUARD_SYMPATHY_SHARE), 0.0F, 1.0F);
    }

    public static float within(double distance, float space) {
        return Territory.homeAdvantage(distance, space);
    }

    /**
     * Zero unless within reports positive depth; squaring depth keeps pressure faint near the
     * edge.
     */
    public static float press(double distance, float space, float manner, float find) {
        float depth = within(distance, space);
        if (depth <= 0.0F) return 0.0F;
        return Mth.clamp(depth * depth
                        * Mth.clamp(manner, 0.0F, 1.0F)
                        * Mth.clamp(find, 0.0F, 1.0F),
                0.0F, 1.0F);
    }

    public static float trust(float like, float alarm) {
        return Mth.clamp(like, 0.0F, 1.0F)
                * (1.0F - Mth.clamp(alarm, 0.0F, 1.0F));
    }

    /**
     * Full trust gives HAND_REACH. Otherwise it lerps toward the largest of HAND_REACH, 80% of
     * space and guarded sight: space 5.5, sight 16, guardedness 0.5 and trust 0.5 give max(4, 4.4,
     * 2.4) = 4.4, then 4.2.
     */
    public static double solicitStandoff(float space, double sightRadius,
                                         float guardedness, float trust) {
        double room = CrowdingTuning.SOLICIT_SPACE_FRACTION * space;
        double wary = CrowdingTuning.SOLICIT_SIGHT_SHARE * sightRadius
                * Mth.clamp(guardedness, 0.0F, 1.0F);
        double open = Math.max(CrowdingTuning.HAND_REACH,
                Math.max(room, wary));
        return Mth.lerp(Mth.clamp(trust, 0.0F, 1.0F),
                open, CrowdingTuning.HAND_REACH);
    }
}
