package net.lannefen.liberanimalium.fauna.api;

/// How an offering reached the creature, with the share it weighs.
public enum Delivery {
    /// Offered from the hand.
    HAND(1.0f),
    /// Dropped on the ground.
    DROPPED(0.5f),
    /**
     * PREY weighs twice a hand offering and four times a dropped one.
     */
    PREY(2.0f),
    GIFT(1.0f);

    private final float share;

    Delivery(float share) {
        this.share = share;
    }

    public float share() {
        return share;
    }
}
