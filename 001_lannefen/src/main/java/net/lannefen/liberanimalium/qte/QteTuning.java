package net.lannefen.liberanimalium.qte;

import net.lannefen.liberanimalium.qte.games.TameCircleQte;

/**
 * Turns a fierceness value into the knobs of the tame-circle QTE.
 *
 * <p>Fierceness is clamped to {@code [0, 1]} and, with tap assist on, halved.
 * From it the shove strength, the jitter, the resistance re-roll interval and
 * the gap between skews are interpolated between their mild and fierce values.
 * Skews only occur from {@link #TAME_SKEW_FIERCENESS_FLOOR} upward.
 */
public final class QteTuning {

    /** Ticks between assisted re-taps of a held direction. */
    public static final int TAP_ASSIST_PERIOD = 2;

    /** Distance one tap moves the icon. */
    public static final float TAME_TAP_IMPULSE = 0.13f;
    /** Inside this radius taming fills fast, outside it slowly. */
    public static final float TAME_INNER_RADIUS = 0.35f;
    /**
     * Per-tick tame gain: a full bar takes 150 ticks at the fast rate and 375 at the slow rate.
     */
    public static final float TAME_FILL_FAST = 0.006666667f;
    public static final float TAME_FILL_SLOW = 0.0026666666f;

    /**
     * Base soul loss per tick: 375 ticks from full to empty, or 125 ticks while on the rim.
     */
    public static final float TAME_SOUL_DRAIN   = 0.0026666666f;
    /** Extra soul drain per tick while the icon sits on the rim, on top of {@link #TAME_SOUL_DRAIN}. */
    public static final float TAME_RIM_DRAIN    = 0.0053333333f;
    /**
     * Skew key presses needed to end a skew.
     */
    public static final int   TAME_SKEW_MASH_COUNT    = 5;
    /** Distance per tick the skew drags the icon toward its edge. */
    public static final float TAME_SKEW_PULL          = 0.15f;
    /**
     * While skewed, soul drains at this multiple of the base rate and the rim cost is not added,
     * so a full bar lasts about 94 ticks.
     */
    public static final float TAME_SKEW_DRAIN_MULTIPLE = 4f;
    /**
     * Ticks the icon takes to ease back to the centre after a skew.
     */
    public static final int   TAME_SKEW_RECOVER_TICKS = 4;
    public static final float TAME_DRUM_PER_TICK = 0.043333333f;

    /** Resistance strength range across the fierceness band. */
    public static final float TAME_SHOVE_CEILING = 0.025490195f;
    /**
     * Shove at fierceness 0 and 1; the fierce value is double the mild one.
     */
    public static final float TAME_SHOVE_MILD = 0.0063725486f;
    public static final float TAME_SHOVE_FIERCE = 0.012745097f;

    /** Ticks between resistance re-rolls at zero and at full fierceness. */
    public static final int TAME_REROLL_MILD = 16;
    public static final int TAME_REROLL_FIERCE = 6;

    /** Below this fierceness the skew does not run at all. */
    public static final float TAME_SKEW_FIERCENESS_FLOOR = 1f / 3f;
    /** Ticks between skews at the floor and at full fierceness. */
    public static final int TAME_SKEW_GAP_MILD = 120;
    public static final int   TAME_SKEW_GAP_FIERCE       = 40;
    /** Uniform random noise added to the icon each tick, at zero and at full fierceness. */
    public static final float TAME_JITTER_MILD = 0.008666667f;
    public static final float TAME_JITTER_FIERCE = 0.043333333f;
    /** Factor applied to fierceness while tap assist is on. */
    public static final float TAME_ASSIST_EASE = 0.5f;

    private QteTuning() {}

    public static TameCircleQte.Params rodeo(float fierceness, boolean tapAssist) {
        // Assist eases the fierceness itself, so every channel read from it softens.
        float t = Math.max(0f, Math.min(1f, fierceness)) * (tapAssist ? TAME_ASSIST_EASE : 1f);
        // Example: t = 0.5 gives a shove of about 0.00956.
        float shove = TAME_SHOVE_MILD + (TAME_SHOVE_FIERCE - TAME_SHOVE_MILD) * t;

        float jitter = TAME_JITTER_MILD + (TAME_JITTER_FIERCE - TAME_JITTER_MILD) * t;

        // --- Resistance re-roll interval ---------------------------------------------------
        int rerolls = Math.round(TAME_REROLL_MILD + (TAME_REROLL_FIERCE - TAME_REROLL_MILD) * t);

        // --- Skew gap, only above the fierceness floor -------------------------------------
        int gap = 0;
        // A gap of 0 below the floor is passed on as a zero minimum, which disables skews. With
        // assist on, t never exceeds 0.5.
        if (t >= TAME_SKEW_FIERCENESS_FLOOR) {
            float g = (t - TAME_SKEW_FIERCENESS_FLOOR) / (1f - TAME_SKEW_FIERCENESS_FLOOR);
            // Example: t = 1 gives g = 1 and a 40-tick gap; t = 0.5 gives g = 0.25 and a 100-tick
            // gap.
            gap = Math.round(TAME_SKEW_GAP_MILD + (TAME_SKEW_GAP_FIERCE - TAME_SKEW_GAP_MILD) * g);
        }

        // Intervals become [value / 2, value] ranges; t = 0.5 gives rerolls = round(16 - 10 * 0.5)
        // = 11, so 5 to 11 ticks. A zero gap keeps the skew minimum at 0.
        return new TameCircleQte.Params(
                shove,
                Math.max(1, rerolls / 2), Math.max(2, rerolls),
                TAME_TAP_IMPULSE, TAME_INNER_RADIUS,
                TAME_FILL_FAST, TAME_FILL_SLOW,
                TAME_SOUL_DRAIN, TAME_RIM_DRAIN,
                gap > 0 ? Math.max(1, gap / 2) : 0, Math.max(2, gap),
                TAME_SKEW_PULL, TAME_SKEW_DRAIN_MULTIPLE,
                TAME_SKEW_MASH_COUNT, TAME_SKEW_RECOVER_TICKS,
                tapAssist ? TAP_ASSIST_PERIOD : 0, jitter);
    }
}
