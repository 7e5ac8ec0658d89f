package net.lannefen.liberanimalium.fauna.core;

import java.util.UUID;

/**
 * An unordered pair of creatures. Both parties canonicalize to the same key, the lower id
 * first.
 */
public record PairKey(UUID lo, UUID hi) {

    /**
     * Only of() puts the lower id first; constructing directly keeps the given order, and such a
     * key need not equal the one of() builds.
     */
    public PairKey(UUID lo, UUID hi) {
        if (lo == null || hi == null) {
            throw new IllegalArgumentException("a pair needs two parties");
        }
        this.lo = lo;
        this.hi = hi;
    }

    /** Canonical key for a pair, order-insensitive by construction. */
    public static PairKey of(UUID a, UUID b) {
        int cmp = a.compareTo(b);
        if (cmp == 0) {
            // Self-pairs are rejected, so lo and hi always differ for keys from of().
            throw new IllegalArgumentException("a creature cannot pair with itself: " + a);
        }
        return cmp < 0 ? new PairKey(a, b) : new PairKey(b, a);
    }

    public boolean involves(UUID creature) {
        return lo.equals(creature) || hi.equals(creature);
    }

    /** The other party. Throws for a creature that is not part of the pair. */
    public UUID other(UUID creature) {
        if (lo.equals(creature)) return hi;
        if (hi.equals(creature)) return lo;
        // Throws rather than returning a party, so a stranger is never mapped onto the pair.
        throw new IllegalArgumentException(creature + " is not part of " + this);
    }
}
