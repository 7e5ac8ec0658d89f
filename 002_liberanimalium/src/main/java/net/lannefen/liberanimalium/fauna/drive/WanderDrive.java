package net.lannefen.liberanimalium.fauna.drive;

/**
 * The lowest bid: a constant {@link #FLOOR} that wins only when nothing else does.
 */
public final class WanderDrive implements Drive {

    public static final String ID = "wander";

    public static final float FLOOR = 0.05f;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public float score(DriveContext context) {
        // Any drive bidding more than 0.05 outranks wander.
        return FLOOR;
    }

    @Override
    public String store() {
        return null;
    }
}
