package net.lannefen.liberanimalium.fauna.arbiter;

/**
 * The tuning of the urgency arbiter: the constants that shape how a set of drive scores becomes a single behaviour held long enough to act on.
 */
public final class ArbiterTuning {

    /**
     * Only static constants live here. With the defaults, a rising score closes half its gap each
     * tick, while a falling one sheds 0.005 a tick and so needs 200 ticks to fall from 1 to 0.
     * Note that 0.95 caps the preempt barrier.
     */
    private ArbiterTuning() {
        // tuning only
    }

    /**
     * The floor under the arbitration: a drive scoring at or below this is off the table.
     */
    public static final float NOISE_FLOOR = 0.02F;

    /**
     * The default rise rate used when a drive's tuning carries no usable rate - the fraction of the gap to a higher raw score a smoothed score closes per tick.
     */
    public static final float RISE_RATE = 0.5F;
    /**
     * The default per-tick decay used when a drive's tuning carries no usable rate - how much a smoothed score sheds each tick while it falls.
     */
    public static final float DECAY_PER_TICK = 0.005F;

    /**
     * The hysteresis between drives, as a share of the holder's standing: a challenger must stand this much higher than the current holder, capped at {@link #EMERGENCY_CEILING}.
     */
    public static final float PREEMPT_BAND = 0.30F;

    /** The ceiling the preempt barrier is capped at, so a challenger at or above it can always take over. */
    public static final float EMERGENCY_CEILING = 0.95F;

    /**
     * The lower edge of the sated-release band: a holder releases once its store falls to a share of its level at seizure, drawn once per hand-off from this band.
     * <p>The spread de-synchronises a herd that all eat at once.
     */
    public static final float RELEASE_LO = 0.35F;
    /** The upper edge of the sated band - see {@link #RELEASE_LO}. */
    public static final float RELEASE_HI = 0.75F;
    /**
     * The salt the release draw uses, offset by the world age so each hand-off rolls a fresh share.
     */
    public static final long RELEASE_DRAW_SALT = 98691678L;
}
