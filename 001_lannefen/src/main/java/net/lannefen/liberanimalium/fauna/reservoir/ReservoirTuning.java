package net.lannefen.liberanimalium.fauna.reservoir;

import net.lannefen.liberanimalium.fauna.core.MindValue;

/**
 * Rates for the slow needs advanced by {@link Reservoirs#refresh}. Each level moves by a small
 * fixed step per refresh. The {@code MindValue} entries are looked up by key, with the number
 * given here as their default.
 */
public final class ReservoirTuning {

    /**
     * All rates here are static. At the defaults, with 1200 refreshes a day, a full fatigue level
     * clears in 300 refreshes of sleep (20 / 6000 = 1/300). Company need fills in 300 refreshes
     * alone and drains in 60 refreshes in company (600 / 36000 = 1/60).
     */
    private ReservoirTuning() {
    }

    /** Refresh passes per in-game day. */
    public static final float REFRESHES_PER_DAY = 1200.0F;

    /** Fatigue gained per refresh while awake, before exertion: full after one day of refreshes. */
    public static final float SLEEP_DEBT_PER_REFRESH = 1.0F / REFRESHES_PER_DAY;

    /** Ticks of sleep that clear a full fatigue level, set along the energy line. */
    public static final MindValue SLEEP_FILL_TICKS = MindValue.line("reservoir.sleep_fill_ticks", "energy", 6000.0, 3000.0);

    /** Fatigue cleared per refresh while asleep, derived from {@link #SLEEP_FILL_TICKS}. */
    public static final MindValue SLEEP_RESTORE_PER_REFRESH = MindValue.derived(() -> 20.0F / Math.max(1.0F, SLEEP_FILL_TICKS.f()));

    /**
     * Exertion gain: the awake fatigue step is multiplied by
     * {@code 1 + exertion × fatigueLevel}, so a tired animal builds debt faster.
     */
    public static final MindValue EXERTION = MindValue.of("fatigue.exertion", 2.0);

    public static final MindValue SPENT_REGEN = MindValue.of("fatigue.spent_regen", 0.3);

    /** Company need built up per refresh while the animal is alone. */
    public static final float COMPANY_PER_REFRESH = 1.0F / (REFRESHES_PER_DAY * 0.25F);

    /** Company need drained per refresh while the animal is in company. */
    public static final float COMPANY_DRAIN_PER_REFRESH = 600.0F / (REFRESHES_PER_DAY * 30.0F);

    /** How much each startle adds to the startle charge. ~3 startles fill it. */
    public static final float ANNOYANCE_PER_STARTLE = 0.34f;
    /** Annoyance fade per refresh: from full to zero in 300 refreshes. */
    public static final float ANNOYANCE_DECAY_PER_REFRESH = 1.0F / 300.0F;
    /** Eased chafe's step toward a higher pressure, per refresh. */
    public static final float ANNOYANCE_EASE_RISE = 0.025f;
    /** Eased chafe's step toward a lower pressure, as a share of {@link #ANNOYANCE_EASE_RISE}. */
    public static final float ANNOYANCE_EASE_FALL_SHARE = 0.5f;

    /** Boredom an idle refresh adds: full from empty in 600 refreshes. */
    public static final float BOREDOM_PER_REFRESH = 1.0F / 600.0F;
    /** Boredom a busy refresh drains, at the rate idling fills it. */
    public static final float BOREDOM_BUSY_DRAIN_PER_REFRESH = 1.0F / 600.0F;
    /** Ticks of romping that empty full boredom at no play appetite. */
    public static final int BOREDOM_ROMP_EMPTIES_TICKS = 300;
    /** Ticks of romping that empty full boredom at full play appetite. */
    public static final int BOREDOM_ROMP_EMPTIES_TICKS_KEEN = 3 * BOREDOM_ROMP_EMPTIES_TICKS;

    /** The boredom a refresh of romping spends, scaled by play appetite. */
    public static float boredomRompDrainPerRefresh(float playAppetite) {
        float lean = BOREDOM_ROMP_EMPTIES_TICKS
                + (BOREDOM_ROMP_EMPTIES_TICKS_KEEN - BOREDOM_ROMP_EMPTIES_TICKS)
                * Math.max(0f, Math.min(1f, playAppetite));
        // A refresh is 20 ticks (24000 / 1200), so this is the share drained per refresh.
        return 20f / lean;
    }
}
