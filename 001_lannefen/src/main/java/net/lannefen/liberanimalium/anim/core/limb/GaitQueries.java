/*
 * Lists the gait query variables and registers them as one Namespace under the "gait." prefix.
 * Each Var's key is its constant name in lower case, so FRONT_SWAY answers to "front_sway"; byKey
 * maps a key back to its constant.
 */
package net.lannefen.liberanimalium.anim.core.limb;

import java.util.Locale;

import net.lannefen.liberanimalium.anim.molang.Namespace;

/** The gait query namespace {@code gait.*}. */
public final class GaitQueries {
    private GaitQueries() {}

    /** {@code gait.<query>}. */
    public static final String PREFIX = "gait.";

    public enum Var {
        FRONT_SWAY, REAR_SWAY, FRONT_LIFT, REAR_LIFT, FRONT_STRIDE, REAR_STRIDE,
        SWAY, LIFT, STRIDE, SPEED, FORWARD_SPEED, LATERAL_SPEED, YAW_RATE, ACCEL_FORWARD,
        ACCEL_RIGHT, SUPPORT_RIGHT, SUPPORT_FORWARD;

        public static final int COUNT = values().length;
        /**
         * Locale.ROOT keeps the lower-casing the same under every default locale, so keys such as
         * "yaw_rate" stay ASCII.
         */
        public final String key = name().toLowerCase(Locale.ROOT);

        /** Linear scan over the values; null when no key matches. */
        public static Var byKey(String key) {
            for (Var v : values()) if (v.key.equals(key)) return v;
            return null;
        }
    }

    public static final Namespace NS = new Namespace(PREFIX, Var.values());
}
