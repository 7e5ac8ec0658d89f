package net.lannefen.liberanimalium.fauna.drive;

/**
 * Catching a falling owner, once unlocked: bids at full urgency while the owner falls, and keeps
 * bidding while the owner is held until the animal sets them down.
 */
public final class RescueDrive implements Drive {

    public static final String ID = "rescue";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean occupies(DriveContext context) {
        return true;
    }

    @Override
    public float score(DriveContext context) {
        if (!context.unlocked(ID)) return 0f;
        // Holding is checked first, so a caught owner is carried down whether or not they still fall.
        if (context.holdsOwner() || context.ownerFalling()) return SurvivalTuning.FLEE_URGENCY;
        return 0f;
    }
}
