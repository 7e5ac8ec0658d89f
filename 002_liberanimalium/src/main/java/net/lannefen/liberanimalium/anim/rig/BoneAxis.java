package net.lannefen.liberanimalium.anim.rig;

import java.util.Locale;

/**
 * One axis of a bone: rotation, position or scale along X, Y or Z.
 */
public enum BoneAxis {
    ROT_X, ROT_Y, ROT_Z,
    POS_X, POS_Y, POS_Z,
    SCALE_X, SCALE_Y, SCALE_Z;

    /**
     * Nine axes in all, which suits arrays indexed by ordinal.
     */
    public static final int COUNT = values().length;

    /** Parses a channel-axis token, short and long spellings both; null if unknown. */
    public static BoneAxis byKey(String key) {
        if (key == null) {
            return null;
        }
        // Lower-casing with Locale.ROOT keeps parsing independent of the default locale, for
        // example the Turkish dotless i.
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
