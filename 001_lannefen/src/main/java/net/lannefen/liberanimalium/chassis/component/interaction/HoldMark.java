package net.lannefen.liberanimalium.chassis.component.interaction;

/**
 * The grip a body currently grants a player, as {@link PettingComponent} tells that
 * player's client.
 */
public enum HoldMark {
    NONE,
    HAND,
    PET;

    /**
     * HAND while a touch is asked for and not yet given, PET once touched unless a play
     * bout is on. Either only while courting at rung 1, at the hand stage, and with
     * grooming not hated.
     */
    public static HoldMark of(boolean courting, int rung, boolean touched, boolean asksTouch,
                              boolean handStage, boolean groomHated, boolean inPlay) {
        // Every grip needs all four of these conditions; if any fails the player gets NONE,
        // whatever the touch or play state.
        if (!courting || rung != 1 || !handStage || groomHated) return NONE;
        // Before the first touch, only an open touch request grants HAND. A play bout never
        // cancels HAND; it only cancels PET.
        if (!touched) return asksTouch ? HAND : NONE;
        return inPlay ? NONE : PET;
    }
}
