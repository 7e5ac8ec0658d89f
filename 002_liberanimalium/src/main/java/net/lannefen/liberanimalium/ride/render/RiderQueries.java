package net.lannefen.liberanimalium.ride.render;

import java.util.Locale;

import net.lannefen.liberanimalium.anim.molang.Namespace;

/**
 * The rider's query vocabulary: the {@code rider.*} variables.
 */
public final class RiderQueries {

    /**
     * Queries are written as PREFIX plus a Var key, e.g. "rider.look_yaw".
     */
    public static final String PREFIX = "rider.";

    private RiderQueries() {}

    /** The rider variables. Ordinal is the slot position; {@code key} is the lowercased name. */
    public enum Var {
        // Load: acceleration reaction plus gravity, in the mount's frame.
        LOAD_FORWARD,
        LOAD_RIGHT,
        LOAD_UP,
        // Acceleration reaction alone.
        ACCEL_FORWARD, ACCEL_RIGHT, ACCEL_UP,
        // Gravity from the mount's orientation.
        GRAVITY_FORWARD, GRAVITY_RIGHT, GRAVITY_UP,
        SPEED,
        TIME,
        MOUNTED,
        // The look, in degrees, in the mount's frame.
        LOOK_YAW, LOOK_PITCH,
        // The body offset along the mount's up.
        BOB;

        /**
         * Number of slots, one per constant.
         */
        public static final int COUNT = values().length;

        public final String key = name().toLowerCase(Locale.ROOT);

        /**
         * Takes the key without the "rider." prefix; returns null for an unknown key.
         */
        public static Var byKey(String key) {
            for (Var v : values()) {
                if (v.key.equals(key)) {
                    return v;
                }
            }
            return null;
        }
    }

    // ── The vocabulary ───────────────────────────────────────────────────────

    public static final Namespace NS = new Namespace(PREFIX, Var.values());
}
