package net.lannefen.liberanimalium.body.state;

/** The primary transport mode, looked up by ordinal. */
public enum TransportMode {
    /**
     * Reordering or inserting constants changes which mode a stored ordinal maps to.
     */
    GROUNDED, AIRBORNE, AQUATIC, CLIMBING;

    private static final TransportMode[] VALUES = values();

    /** Safe ordinal lookup: out-of-range values fall back to GROUNDED
     *  rather than throwing. */
    public static TransportMode fromOrdinal(int ordinal) {
        if (ordinal < 0 || ordinal >= VALUES.length) return GROUNDED;
        return VALUES[ordinal];
    }
}
