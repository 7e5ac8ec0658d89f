package net.lannefen.liberanimalium.anim.rig;

/** A rig pass — a solver applied to the pose. */
public interface RigPass {

    /** Id of this pass; keys its config block. */
    String name();

    /**
     * Runs once per frame, before any pass's repeat.
     */
    void solve(RigFrame frame);

    /** A second application after every solver has run once. Default: nothing. */
    default void repeat(RigFrame frame) {}
}
