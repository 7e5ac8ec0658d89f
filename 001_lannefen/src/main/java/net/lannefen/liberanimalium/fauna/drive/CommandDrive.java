package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.api.Order;

/**
 * Obeying a standing order: bids by how closely the animal is listening, and holds the body
 * while following.
 */
public final class CommandDrive implements Drive {

    public static final String ID = "command";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public boolean occupies(DriveContext context) {
        // Only FOLLOW holds the body; other orders that are not FREE still bid but leave it free.
        return context.order() == Order.FOLLOW;
    }

    @Override
    public float score(DriveContext context) {
        if (context.order() == Order.FREE) return 0f;
        // Example: listening 1 bids 0.7; listening 0 bids nothing even under an order.
        return context.listening() * 0.7f;
    }
}
