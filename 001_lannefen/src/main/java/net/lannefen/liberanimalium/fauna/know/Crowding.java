package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.util.Mth;

/** The room a body likes to keep around it, and how close another may come.
 *  Pure functions over a body width and a mind. */
public final class Crowding {

    private Crowding() {
    }

    /** How much room a creature likes clear: 3 of its widths for the settled,
     *  up to 8 for the guarded. */
    public static float space(double width, float sympathy, float nervousness) {
        // Widths under one block count as one. Guardedness 0 gives 3 widths and 1 gives 8: a
        // 0.6-wide body at guardedness 0.5 keeps 5.5 blocks.
        return (float) (Math.max(width, 1.0) * Mth.lerp(guardedness(sympathy, nervousness), CrowdingTuning.SPACE_BODIES_TOLERANT, CrowdingTuning.SPACE_BODIES_GUARDED));
    }

    /** How near a mind lets another body comfortably stand: 1.25 to 2.75 of its
     *  own width. */
    public static float huddle(double width, float sympathy, float nervousness) {
        // The factor runs from 1.25 to 2.75 widths, with the same one-block floor as space.
        return (float) (Math.max(width, 1.0) * (1.0 + Mth.lerp(guardedness(sympathy, nervousness), CrowdingTuning.HUDDLE_BODIES_TOLERANT, CrowdingTuning.HUDDLE_BODIES_GUARDED)));
    }

    /** How guarded a mind runs, mixed from its lack of sympathy and its nervousness. */
    public static float guardedness(float sympathy, float nervousness) {
        float unsociable = 1f - Mth.clamp(sympathy, 0f, 1f);
        // The weights sum to 1, so clamped inputs already land in 0..1. Full sympathy with no
        // nervousness gives 0.
        return Mth.clamp(unsociable * CrowdingTuning.GUARD_SYMPATHY_SHARE + Mth.clamp(nervousness, 0f, 1f) * (1f - CrowdingTuning.GUARD_SYMPATHY_SHARE), 0f, 1f);
    }

    /** How far inside a body's space another stands. */
    public static float within(double separation, float space) {
        return Territory.homeAdvantage(separation, space);
    }

    /** The pressure felt from another body inside one's space, scaled by its
     *  manner and by how surely it is found. */
    public static float press(double separation, float space, float manner, float find) {
        float depth = within(separation, space);
        // Outside the space there is no pressure at all.
        if (depth <= 0f) {
            return 0f;
        }
        // Depth is squared, so pressure builds slowly near the edge. Depth 0.5 with full manner
        // and find gives 0.25.
        return Mth.clamp(depth * depth * Mth.clamp(manner, 0f, 1f) * Mth.clamp(find, 0f, 1f), 0f, 1f);
    }

    /** A berth of one body width, at least one block. */
    public static double band(double width) {
        return Math.max(width, 1.0);
    }

    /** Trust in another: liking, damped by alarm. */
    public static float trust(float like, float alarm) {
        return Mth.clamp(like, 0f, 1f) * (1f - Mth.clamp(alarm, 0f, 1f));
    }

    /** How near a mind lets a friendly approacher close: the wider of its room
     *  and a guarded share of its sight, narrowing toward 4 blocks with trust. */
    public static double solicitStandoff(float space, double sightRadius, float guardedness, float trust) {
        // Example: space 10, sight radius 20 and guardedness 0.5 give room 8 and wary 3, so open is 8.
        // Trust 0.5 then gives 6. Open is never under 4, and full trust always gives 4.
        double room = space * CrowdingTuning.SOLICIT_SPACE_FRACTION;
        double wary = sightRadius * CrowdingTuning.SOLICIT_SIGHT_SHARE * Mth.clamp(guardedness, 0f, 1f);
        double open = Math.max(CrowdingTuning.HAND_REACH, Math.max(room, wary));
        return Mth.lerp(Mth.clamp(trust, 0f, 1f), open, CrowdingTuning.HAND_REACH);
    }
}
