package net.lannefen.liberanimalium.ride.render;

import java.util.Locale;

/**
 * The rider's rigged bones: quantities are indexed by this enum's {@code ordinal()}, and each bone's {@code key} is the name the pose file uses.
 */
public enum RiderBone {
    /**
     * Ordinals index every per-bone array; pose files name bones only by key, so reordering moves
     * array slots but not file data.
     */
    ROOT, TORSO, HEAD, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

    public static final int COUNT = values().length;

    /** The key the pose file writes this bone under. */
    public final String key = name().toLowerCase(Locale.ROOT);

    /** This bone under body mirroring; a centreline bone mirrors to itself. */
    public RiderBone mirror() {
        return switch (this) {
            case RIGHT_ARM -> LEFT_ARM;
            case LEFT_ARM -> RIGHT_ARM;
            case RIGHT_LEG -> LEFT_LEG;
            case LEFT_LEG -> RIGHT_LEG;
            default -> this;
        };
    }

    /**
     * Null for a key that names no bone.
     */
    public static RiderBone byKey(String key) {
        for (RiderBone b : values()) if (b.key.equals(key)) return b;
        return null;
    }

    /**
     * One degree of freedom of a bone: three rotations, then three translations, and what mirroring
     * the body does to each.
     */
    public enum Dof {
        /**
         * Rotations must stay in slots 0–2: rotation() and the animator's degree-to-radian
         * conversion test the ordinal below 3.
         */
        RX, RY, RZ, TX, TY, TZ;

        public static final int COUNT = values().length;

        public final String key = name().toLowerCase(Locale.ROOT);

        public boolean rotation() { return ordinal() < 3; }

        /** Whether the mirrored value is the negation rather than the same. */
        public boolean mirrorNegates() { return this == RY || this == RZ || this == TX; }

        public static Dof byKey(String key) {
            for (Dof d : values()) if (d.key.equals(key)) return d;
            return null;
        }
    }
}
