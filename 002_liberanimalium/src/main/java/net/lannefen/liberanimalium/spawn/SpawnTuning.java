package net.lannefen.liberanimalium.spawn;

/**
 * The default values and limits of the spawn system, in one place.
 */
public final class SpawnTuning {
    /** Default ticks between two spawn passes. */
    public static final int PERIOD_TICKS = 600;

    /** Default cap on creatures without a roost, for a single player. */
    public static final int ROOSTLESS_CAP = 30;

    /** Extra roostless creatures allowed per player beyond the first. */
    public static final int PER_EXTRA_PLAYER = 4;

    /** Default cap on creatures counted within {@link #DENSITY_RADIUS}. */
    public static final int DENSITY_CAP = 10;

    /** Default radius within which the density cap counts creatures. */
    public static final double DENSITY_RADIUS = 128.0;

    /** Default share of each cap one species may fill. */
    public static final double SPECIES_SHARE = 0.35;

    /** Default size of an abundance region, in blocks. */
    public static final int ABUNDANCE_REGION = 512;

    /** Default abundance period, in days. */
    public static final double ABUNDANCE_DAYS = 3.0;

    /** Default abundance floor. */
    public static final double ABUNDANCE_FLOOR = 0.0;

    /** Default tide floor of the abundance settings. */
    public static final double TIDE_FLOOR = 0.4;

    /** Low abundance threshold. */
    public static final double ABUNDANCE_LOW = 0.3;

    /** High abundance threshold. */
    public static final double ABUNDANCE_HIGH = 0.7;

    /** Default distance from players within which nothing despawns. */
    public static final double DESPAWN_SAFE_RADIUS = 64.0;

    /** Default number of unwatched ticks before a creature may despawn. */
    public static final int DESPAWN_UNWATCHED_TICKS = 6000;

    /** Default per-tick chance an eligible creature despawns. */
    public static final double DESPAWN_CHANCE = 0.0005;

    /** A freshly added creature is spared despawning for this many ticks (~30 s). */
    public static final int MIN_LIFE_TICKS = 600;

    /** Reach of the spawn search, in chunks. */
    public static final int CHUNK_REACH = 8;

    /** Floor for a spawn's distance from any player, so nothing pops up under them. */
    public static final double MIN_PLAYER_DISTANCE = 24.0;

    /** Default margin added to a player's sight when keeping spawns out of view. */
    public static final double SIGHT_MARGIN = 8.0;

    /** Default radius of the protected ground around a home. */
    public static final double HOME_RADIUS = 64.0;

    /** Half-angle of a view cone, in degrees. */
    public static final double VIEW_HALF_ANGLE = 70.0;

    /** Range of a view cone, in blocks. */
    public static final double VIEW_RANGE = 128.0;

    /** Air placements roll their altitude between these offsets above the terrain. */
    public static final int AIR_HEIGHT_MIN = 16;
    /**
     * Together with AIR_HEIGHT_MIN, this gives a span of 32 blocks for air placements.
     */
    public static final int AIR_HEIGHT_MAX = 48;

    /** Beacon reach, in blocks. */
    public static final int BEACON_REACH = 64;

    /** Reach of the fit check. */
    public static final int FIT_REACH = 2;

    /** Tries for placing a group. */
    public static final int GROUP_TRIES = 3;
    /** Hops a group member may be placed away from the anchor. */
    public static final int GROUP_HOPS = 4;

    /** Reach of the scan for a free column. */
    public static final int SCAN_REACH = 8;

    /** How many cave floors are tried, and how far the floor search reaches. */
    public static final int CAVE_FLOORS_TRIED = 4;
    /**
     * Together with CAVE_FLOORS_TRIED, at most 4 floors are tried, each within 16 blocks.
     */
    public static final int CAVE_FLOOR_REACH = 16;
    /** Minimum depth below the surface for a cave placement. */
    public static final int CAVE_MIN_DEPTH = 12;
    /** Most positions a cave fill visits. */
    public static final int CAVE_FILL_LIMIT = 512;

    /** Most recent spawns remembered. */
    public static final int LOG_SIZE = 20;

    /**
     * This class holds only constants and is never instantiated.
     */
    private SpawnTuning() {
    }
}
