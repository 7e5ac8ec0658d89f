package net.lannefen.liberanimalium.anim.core.rig;

/**
 * A helper on a bone: its kind and a factor.
 */
public record RigHelper(

        /** The helped bone's index. */
        int bone,

        /** A helper kind, such as {@link #HALF}. */
        int kind,

        float factor) {

    /** The only helper kind. */
    public static final int HALF = 0;
}
