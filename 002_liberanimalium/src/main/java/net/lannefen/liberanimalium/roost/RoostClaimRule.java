package net.lannefen.liberanimalium.roost;

import javax.annotation.Nullable;

/**
 * Whether a roost will take a creature that asks to claim it.
 *
 * <p>Pure data in, decision out. Everything the check needs is gathered by the roost and handed over
 * flat, which keeps it independent of the entity it is judging.
 */
public final class RoostClaimRule {
    private RoostClaimRule() {}

    /**
     * @param young            The creature is a baby.
     * @param alreadyHolds     This creature already owns a section of it.
     * @param freeSlots        How many creatures this roost still has the room for.
     * @param tame             The creature is tame.
     * @param placedByPlayer   The roost was placed by a player.
     * @param friendsWithAll   Every creature already living here likes this one, and does so back.
     * @param conqueror        This is the creature that recently drove another out of here.
     */
    public record Facts(boolean young, boolean alreadyHolds, int freeSlots,
                        boolean tame, boolean placedByPlayer,
                        boolean friendsWithAll, boolean conqueror) {}

    /** Returns why the claim fails, or null when it may proceed. */
    @Nullable
    public static String refusal(Facts f) {
        // The first failing check names the reason, so the order matters. Being young, already
        // holding it, or a full roost refuses even a conqueror.
        if (f.young) {
            return "young";
        }
        if (f.alreadyHolds) {
            return "already holds it";
        }
        // Also catches the zero that freeSlots() reports after flooring.
        if (f.freeSlots <= 0) {
            return "full";
        }
        // A recent conqueror skips the tameness and friendship checks.
        if (f.conqueror) {
            return null;
        }
        // Reached only by a creature that is not a recent conqueror.
        if (f.tame && !f.placedByPlayer) {
            return "a tame creature claims only a roost a player built";
        }
        if (!f.friendsWithAll) {
            return "held by a creature it is not friends with";
        }
        return null;
    }
}
