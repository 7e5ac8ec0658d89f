package net.lannefen.liberanimalium.anim.core.rig;

import java.util.Locale;

/**
 * A channel of a bone's local transform — the nine values a {@link Pose} holds per bone.
 *
 * <p>Each is a {@code float}: the rotations in radians, the translations in rig units (16 per
 * block), the scales a multiplier. They are declared in the order of the {@link Pose} channels
 * ({@code rotX rotY rotZ posX posY posZ scaleX scaleY scaleZ}).
 */
public enum BoneAxis {

    /**
     * The order must match the Pose channel indices 0..8, so ROT_X..SCALE_Z line up with
     * Pose.ROT_X..Pose.SCALE_Z.
     */
    ROT_X, ROT_Y, ROT_Z,
    POS_X, POS_Y, POS_Z,
    SCALE_X, SCALE_Y, SCALE_Z;

    /** The number of axes. */
    public static final int COUNT = values().length;

    /**
     * The axis a loose {@code key} names ({@code "rx"}, {@code "posX"}, {@code "scale_z"}, case
     * immaterial), {@code null} for none.
     */
    public static BoneAxis byKey(String key) {
        if (key == null) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "ROTX" still
        // matches "rotx". An unknown key gives null, not an exception.
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "rx", "rotx", "rot_x" -> ROT_X;
            case "ry", "roty", "rot_y" -> ROT_Y;
            case "rz", "rotz", "rot_z" -> ROT_Z;
            case "tx", "posx", "pos_x" -> POS_X;
            case "ty", "posy", "pos_y" -> POS_Y;
            case "tz", "posz", "pos_z" -> POS_Z;
            case "sx", "scalex", "scale_x" -> SCALE_X;
            case "sy", "scaley", "scale_y" -> SCALE_Y;
            case "sz", "scalez", "scale_z" -> SCALE_Z;
            default -> null;
        };
    }
}
