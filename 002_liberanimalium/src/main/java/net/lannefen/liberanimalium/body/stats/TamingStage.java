/*
 * Maps a bond score and ownership to a single acclimation stage; the declaration order ranks the
 * stages, and atLeast compares those positions.
 */
package net.lannefen.liberanimalium.body.stats;

/** Unified acclimation stage derived from bond + ownership. */
public enum TamingStage {
    UNAWARE, WARY, CURIOUS, TOLERANT, COMPANION, OFFERING, TAMED, BONDED;
    public boolean atLeast(TamingStage other) { return ordinal() >= other.ordinal(); }

    /**
     * Ownership decides between only TAMED and BONDED: bond 900 owned gives BONDED, 650 unowned
     * gives OFFERING, and 1 gives CURIOUS.
     */
    public static TamingStage of(int bond, boolean owned) {
        if (owned) return bond >= BondLevel.BONDED.getMinAffection() ? BONDED : TAMED;
        if (bond >= BondLevel.FRIENDLY.getMinAffection()) return OFFERING;
        if (bond >= BondLevel.CURIOUS.getMinAffection()) return COMPANION;
        if (bond >= BondLevel.TOLERANT.getMinAffection()) return TOLERANT;
        if (bond > 0) return CURIOUS;
        return UNAWARE;
    }
}
