package net.lannefen.bookofdragons.entity.data;

/**
 * Bonding score limits: the highest score a dragon can reach, and the score at which it counts
 * as bonded.
 */
public final class BondingThreshold {
    /**
     * The bonded score of 900 is 90% of this maximum.
     */
    public static final int MAX_BONDING = 1000;
    /** The score from which a dragon counts as bonded. */
    public static final int BONDED = 900;

    private BondingThreshold() {}
}
