package net.lannefen.liberanimalium.spawn;

/**
 * The default distances, counts and durations of the spawn pass, in blocks and ticks.
 */
public final class SpawnTuning {

    /** The scan period in ticks. */
    public static final int PERIOD_TICKS = 600;

    /**
     * The world's roostless ceiling; each species's share of it is
     * {@linkplain SpawnSettings#speciesRoostlessCap}.
     */
    public static final int ROOSTLESS_CAP = 30;

    /** The sampling radius around every watched player. */
    public static final double ROOSTLESS_RADIUS = 512.0;

    /** Each player beyond the first adds this many to the roostless cap. */
    public static final int PER_EXTRA_PLAYER = 4;

    /** The near cap: members within {@link #DENSITY_RADIUS} of a watched player. */
    public static final int DENSITY_CAP = 10;

    /** The radius of the near cap. */
    public static final double DENSITY_RADIUS = 128.0;

    /**
     * Each species's share of the ceilings above. Rounded up, so a species whose share
     * is less than one individual still gets one.
     */
    public static final double SPECIES_SHARE = 0.35;

    /** The region size in blocks for the per-region abundance lookup. */
    public static final int ABUNDANCE_REGION = 512;

    /** The days of the abundance ramp (see {@link SpawnSettings.Abundance}). */
    public static final double ABUNDANCE_DAYS = 3.0;

    /** The default abundance floor (see {@link SpawnSettings.Abundance}). */
    public static final double ABUNDANCE_FLOOR = 0.0;

    /** The default tide floor (see {@link SpawnSettings.Abundance}). */
    public static final double TIDE_FLOOR = 0.4;

    /** The presence bands, in model abundance. */
    public static final double ABUNDANCE_LOW = 0.3;

    /**
     * The upper band edge; ABUNDANCE_LOW is the lower one.
     */
    public static final double ABUNDANCE_HIGH = 0.7;

    /** The despawn timeline (the {@link SpawnSettings.Despawn} defaults). */
    public static final double DESPAWN_SAFE_RADIUS = 64.0;

    /**
     * 6000 ticks is 5 minutes at 20 ticks a second. The despawn, guard and abundance values here
     * are repeated as literals in the SpawnSettings defaults, so change both.
     */
    public static final int DESPAWN_UNWATCHED_TICKS = 6000;
    /**
     * Once despawning may begin, the expected wait is 1 / 0.0005 = 2000 ticks, about 100 seconds.
     */
    public static final double DESPAWN_CHANCE = 0.0005;

    /** No spawn is sampled for despawning within this many ticks of its birth. */
    public static final int MIN_LIFE_TICKS = 600;

    /** The scan circle's chunk radius. */
    public static final int CHUNK_REACH = 8;

    /** Never spawn closer than this to a player. */
    public static final double MIN_PLAYER_DISTANCE = 24.0;

    /** The player guard margin (the {@link SpawnSettings.Guard} defaults). */
    public static final double SIGHT_MARGIN = 8.0;

    /** The home radius of the player guard (the {@link SpawnSettings.Guard} defaults). */
    public static final double HOME_RADIUS = 64.0;

    /** The lived ticks of the player guard (the {@link SpawnSettings.Guard} defaults). */
    public static final int LIVED_TICKS = 36000;

    /** The step between dwell trace points, in ticks. */
    public static final int DWELL_STEP_TICKS = 100;

    /** The half-life of dwell trust, in ticks. */
    public static final long DWELL_HALF_LIFE_TICKS = 168000L;

    /** The span of the dwell trace, in ticks. */
    public static final float DWELL_TRACE_TICKS = 600.0F;

    /** How often dwell data is flushed, in ticks. */
    public static final int DWELL_FLUSH_TICKS = 6000;

    /** Half-angle of a player's view cone, in degrees. */
    public static final double VIEW_HALF_ANGLE = 70.0;

    /** The view cone's range. */
    public static final double VIEW_RANGE = 128.0;

    /** The height band for airborne spawns. */
    public static final int AIR_HEIGHT_MIN = 16;

    /**
     * With AIR_HEIGHT_MIN, a band 32 blocks tall.
     */
    public static final int AIR_HEIGHT_MAX = 48;

    /** The reach around a station or bed, in blocks. */
    public static final int BEACON_REACH = 64;

    /** Ring of chunks searched for a fitting spot. */
    public static final int FIT_REACH = 2;

    /** Attempts per group spawn. */
    public static final int GROUP_TRIES = 3;

    /** Hops a group's clustered fills may take. */
    public static final int GROUP_HOPS = 4;

    /** The reach of the seed scan. */
    public static final int SCAN_REACH = 8;

    /** Cave floors considered around each point. */
    public static final int CAVE_FLOORS_TRIED = 4;

    /** The floor scan's vertical reach on either side of the point. */
    public static final int CAVE_FLOOR_REACH = 16;

    /** The minimum cave depth below a floor. */
    public static final int CAVE_MIN_DEPTH = 12;

    /** The flood fill's step budget. */
    public static final int CAVE_FILL_LIMIT = 512;

    /** Most recent spawns kept per server. */
    public static final int LOG_SIZE = 20;

    /**
     * Holds constants only; never instantiated.
     */
    private SpawnTuning() {
    }
}
