package net.lannefen.liberanimalium.roost;

/**
 * All times are game ticks, at 20 per second. A heartbeat comes every 10 s, the conquest window
 * lasts one minute, and stale occupants go after twenty minutes.
 */
public final class RoostTuning {
	/** how often a roost looks over its occupants (ticks). */
	public static final int HEARTBEAT_TICKS = 200;
	/** how often a loose creature looks for a roost to claim (ticks). */
	public static final int SEARCH_TICKS = 20;
	/** how far a loose creature looks for a roost to claim. */
	public static final int CLAIM_REACH = 8;
	/** nearest roosts offered per search. */
	public static final int CANDIDATES = 4;
	/** how long a roost keeps an occupant it hasn't seen before dropping it (game ticks = 20 min). */
	public static final long STALE_TICKS = 24000L;

	/** How long after a conquest the winner passes the roost's admission walls (ticks). */
	public static final long CONQUEST_WINDOW_TICKS = 1200L;

	/** Resting spots added on top of the block count. */
	public static final int EXTRA_SLOTS = 1;

	/** The most blocks one structure may take in. */
	public static final int MAX_BLOCKS = 9;

	private RoostTuning() {}
}
