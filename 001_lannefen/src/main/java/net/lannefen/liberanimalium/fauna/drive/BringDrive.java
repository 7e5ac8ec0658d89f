package net.lannefen.liberanimalium.fauna.drive;

/**
 * Bringing a gift, once unlocked: a higher bid while carrying one, a lower one while one is in sight.
 */
public final class BringDrive implements Drive {

    public static final String ID = "bring";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public float score(DriveContext context) {
        if (!context.unlocked(ID)) return 0f;
        // Checked before sight, so carrying bids 0.55 even with another gift in view.
        if (context.carriesGift()) return ComfortTuning.BRING_CARRY_BID;
        return context.giftInSight() != null ? ComfortTuning.BRING_FIND_BID : 0f;
    }
}
