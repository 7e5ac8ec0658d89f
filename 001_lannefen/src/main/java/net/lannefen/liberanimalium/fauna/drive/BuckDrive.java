package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * Kicks an unwelcome rider off.
 * <p>
 * Holds the body while running. The bid is how uneasy the rider makes the animal.
 */
public final class BuckDrive implements Drive {

    public static final String ID = "buck";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean occupies(DriveContext context) {
        return true;
    }

    /**
     * No reservoir, so bucking spends nothing and satiates() is false.
     */
    @Override
    public String store() {
        return null;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext context) {
        java.util.UUID rider = context.unwelcomeRider();
        if (rider == null) return 0f;
        return net.lannefen.liberanimalium.fauna.drive.BidShape.feltUrgent(unease(context, rider), 0.25f);
    }

    /**
     * How uneasy the rider makes the animal.
     * <p>
     * An animal nobody owns bucks at any rider. An owned one is at ease with its pack, those it ignores and its playmates,
     * is as uneasy with an uncomfortable rider as it is annoyed, and is fully uneasy with anyone else or anyone it does not know.
     */
    public static float unease(DriveContext context, java.util.UUID rider) {
        // Unowned: any rider gives full unease.
        if (!context.owned()) return 1f;
        for (Representation rep : context.known()) {
            if (!rep.id().equals(rider)) continue;
            return switch (rep.relation().type()) {
                case PACK, IGNORES, PLAYS_WITH -> 0f;
                // The annoyance level is used as the unease directly.
                case UNCOMFORTABLE -> context.reservoir("annoyance");
                default -> 1f;
            };
        }
        // A rider who is not among the known individuals gives full unease.
        return 1f;
    }
}
