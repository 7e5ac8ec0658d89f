package net.lannefen.liberanimalium.body;

/**
 * Constants for the part body: the report that carries a creature's bone offsets to the client, and
 * the parts' collision.
 */
public final class BodyTuning {

    private BodyTuning() { }

    // ----- The report -----

    /** A watcher's tracking range for the part report. */
    public static final double REPORT_RANGE = 48.0;

    /** A watcher within this of the target keeps its report once it has one. */
    public static final double REPORT_KEEP_RANGE = 56.0;

    /** How many ticks a report is believed after its delivery. */
    public static final int REPORT_STALE_TICKS = 5;

    /** Maximum accepted distance of a reported offset from the body, in blocks. */
    public static final double REPORT_REACH_BLOCKS = 32.0;

    /** Wire resolution: offsets travel as millimetres in 16 bits. */
    public static final double REPORT_SCALE = 1000.0;

    /** The default fraction a swept hitbox spans between two bones. */
    public static final float DEFAULT_STRETCH = 0.75F;

    public static final float MIN_PART_SIZE = 0.5F;

    public static final int STILL_TICKS = 10;

    // ----- Hitbox -----

    public static final double ON_TOP_MARGIN = 1.0;

    public static final double ON_TOP_HEIGHT_FRACTION = 0.5;

    public static final double PUSH_MARGIN = 0.2;

    /** Resolution push, blocks per tick. */
    public static final double PUSH_STRENGTH = 0.05;
}
