package net.lannefen.liberanimalium.fauna.reservoir;

/** Mind reservoir rates, per refresh. */
public final class ReservoirTuning {
    /** How much each startle adds to the startle charge. ~3 startles fill it. */
    public static final float ANNOYANCE_PER_STARTLE = 0.34f;
    /** Quiet span for annoyance, in ticks. */
    public static final int ANNOYANCE_QUIET_TICKS = 6000;
    /** Annoyance fade per refresh: from full to zero in 300 refreshes. */
    public static final float ANNOYANCE_DECAY_PER_REFRESH = 0.0033333334f;
    /** Eased chafe's step toward a higher pressure, per refresh. */
    public static final float ANNOYANCE_EASE_RISE = 0.025f;
    /** Eased chafe's step toward a lower pressure, as a share of {@link #ANNOYANCE_EASE_RISE}. */
    public static final float ANNOYANCE_EASE_FALL_SHARE = 0.5f;

    /** Refresh ticks in an in-game day (24000 / 20). */
    public static final float REFRESHES_PER_DAY = 1200f;
    /** Sleep debt a refresh of being awake adds: a full day of wakefulness reads full debt. */
    public static final float SLEEP_DEBT_PER_REFRESH = 1f / REFRESHES_PER_DAY;
    /** Sleep debt a refresh of sleep repays, as a multiple of what wakefulness adds. */
    public static final float SLEEP_RESTORE_MULTIPLE = 16f / 12f;
    /** Sleep debt a refresh of sleep repays. */
    public static final float SLEEP_RESTORE_PER_REFRESH = 0.0011111111f;

    /** Loneliness a refresh of solitude adds. */
    public static final float COMPANY_PER_REFRESH = 0.0033333334f;
    /** Loneliness a refresh of company spends. */
    public static final float COMPANY_DRAIN_PER_REFRESH = 0.016666668f;

    /** Boredom a refresh of idling adds. */
    public static final float BOREDOM_PER_REFRESH = 0.0016666667f;
    /** Boredom a refresh of being occupied spends. */
    public static final float BOREDOM_BUSY_DRAIN_PER_REFRESH = 0.0016666667f;

    /** Ticks of romping that empty boredom at zero play appetite. */
    public static final int BOREDOM_ROMP_EMPTIES_TICKS = 300;
    /** Ticks of romping that empty boredom at full play appetite. */
    public static final int BOREDOM_ROMP_EMPTIES_TICKS_KEEN = 3 * BOREDOM_ROMP_EMPTIES_TICKS;

    /** The boredom a refresh of romping spends, scaled by play appetite. */
    public static float boredomRompDrainPerRefresh(float playAppetite) {
        // Romping ticks to empty full boredom, with appetite clamped to 0..1: 300 at 0, 900 at 1,
        // 600 at 0.5.
        float lean = BOREDOM_ROMP_EMPTIES_TICKS
                + (BOREDOM_ROMP_EMPTIES_TICKS_KEEN - BOREDOM_ROMP_EMPTIES_TICKS)
                * Math.max(0f, Math.min(1f, playAppetite));
        // A refresh is 20 ticks (24000 / 1200), so this is the share drained per refresh: 20/300 ≈
        // 0.067 at appetite 0, 20/900 ≈ 0.022 at appetite 1.
        return 20f / lean;
    }

    /**
     * Constants only; never instantiated.
     */
    private ReservoirTuning() {}
}
