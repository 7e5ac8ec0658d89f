package net.lannefen.liberanimalium.qte;

import net.lannefen.liberanimalium.qte.games.TameCircleQte;

/**
 * Tuning constants for the minigames.
 *
 * Shove, reroll and skew gap are interpolated by fierceness in {@link #rodeo};
 * the other values are passed through unchanged.
 */
public final class QteTuning {

    private QteTuning() {
    }

    /**
     * Tame rhythm assist
     */
    public static final int TAP_ASSIST_PERIOD = 4;

    // Tame rotation

    /**
     * Advance per tap
     */
    public static final float TAME_TAP_IMPULSE = 0.13f;

    /**
     * Inner ring radius
     */
    public static final float TAME_INNER_RADIUS = 0.35f;

    public static final float TAME_FILL_FAST = 0.010f;
    public static final float TAME_FILL_SLOW = 0.004f;
    public static final float TAME_SOUL_DRAIN = 0.004f;
    public static final float TAME_RIM_DRAIN = 0.008f;

    /**
     * The skew mash-out
     */
    public static final int TAME_SKEW_MASH_COUNT = 5;

    public static final float TAME_SKEW_PULL = 0.15f;
    public static final float TAME_SKEW_DRAIN_MULTIPLE = 4f;
    public static final int TAME_SKEW_MASH_REFERENCE_TICKS = 20;

    public static final float TAME_SKEW_REFUND = 0.32000002f;

    public static final int TAME_SKEW_RECOVER_TICKS = 4;

    public static final float TAME_DRUM_PER_TICK = 0.043333333f;
    /**
     * Mild shove is a quarter of the ceiling and fierce a half, so interpolated shove stays at or
     * below half the ceiling.
     */
    public static final float TAME_SHOVE_CEILING = 0.025490195f;
    public static final float TAME_SHOVE_MILD = TAME_SHOVE_CEILING * 0.25f;
    public static final float TAME_SHOVE_FIERCE = TAME_SHOVE_CEILING * 0.5f;
    /**
     * Reroll shrinks as fierceness rises, from 16 when mild to 6 when fierce.
     */
    public static final int TAME_REROLL_MILD = 16;
    public static final int TAME_REROLL_FIERCE = 6;
    public static final float TAME_SKEW_FIERCENESS_FLOOR = 0.33333334f;
    /**
     * The skew gap shrinks from 120 to 40 as fierceness climbs from the floor to 1.
     */
    public static final int TAME_SKEW_GAP_MILD = 120;
    public static final int TAME_SKEW_GAP_FIERCE = 40;

    /**
     * The tame-circle parameters for the given fierceness (clamped to 0..1),
     * interpolated between the mild and fierce constants above.
     */
    public static TameCircleQte.Params rodeo(float fierceness, boolean tapAssistOn) {
        // Clamping stops an out-of-range fierceness from pushing values past the mild and fierce
        // constants.
        float t = Math.max(0f, Math.min(1f, fierceness));
        float shove = TAME_SHOVE_MILD + (TAME_SHOVE_FIERCE - TAME_SHOVE_MILD) * t;
        // Example: t = 0.5 gives round(16 - 10 * 0.5) = 11.
        int reroll = Math.round(TAME_REROLL_MILD + (TAME_REROLL_FIERCE - TAME_REROLL_MILD) * t);
        // The gap participates only past the floor; below it there is no gap
        int gap = 0;
        if (t >= TAME_SKEW_FIERCENESS_FLOOR) {
            // u rescales the floor..1 range to 0..1, so the gap starts at 120 right at the floor.
            // At t = 0.5, u = 0.25 and the gap is 100.
            float u = (t - TAME_SKEW_FIERCENESS_FLOOR) / (1f - TAME_SKEW_FIERCENESS_FLOOR);
            gap = Math.round(TAME_SKEW_GAP_MILD + (TAME_SKEW_GAP_FIERCE - TAME_SKEW_GAP_MILD) * u);
        }
        // Reroll and gap each pass as a half value and a full value, floored at 1 and 2. Reroll 11
        // gives 5 and 11. No gap gives 0 and 2.
        return new TameCircleQte.Params(
                shove, Math.max(1, reroll / 2), Math.max(2, reroll),
                TAME_TAP_IMPULSE, TAME_INNER_RADIUS,
                TAME_FILL_FAST, TAME_FILL_SLOW, TAME_SOUL_DRAIN, TAME_RIM_DRAIN,
                gap > 0 ? Math.max(1, gap / 2) : 0, Math.max(2, gap),
                TAME_SKEW_PULL, TAME_SKEW_DRAIN_MULTIPLE, TAME_SKEW_MASH_COUNT,
                TAME_SKEW_REFUND, TAME_SKEW_RECOVER_TICKS,
                tapAssistOn ? TAP_ASSIST_PERIOD : 0);
    }
}
