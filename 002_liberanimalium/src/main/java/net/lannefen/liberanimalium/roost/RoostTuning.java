package net.lannefen.liberanimalium.roost;

/**
 * One place for the numbers the roost stack runs on.
 */
public final class RoostTuning {
    /** Ticks between heartbeats. */
    public static final int HEARTBEAT_TICKS = 200;
    /** Ticks between searches for a roost. */
    public static final int SEARCH_TICKS = 20;
    /**
     * Radius in blocks used by Roosts.nearest.
     */
    public static final int CLAIM_RANGE = 96;
    /**
     * Most roosts that Roosts.nearest returns.
     */
    public static final int CANDIDATES = 4;
    /** Ticks of silence after which a roster entry counts as stale. */
    public static final long STALE_TICKS = 24000;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    public static final long CONQUEST_WINDOW_TICKS = 1200;
    public static final int EXTRA_SLOTS = 1;
    /** Largest number of blocks in one roost. */
    public static final int MAX_BLOCKS = 9;

    private RoostTuning() {}
}
