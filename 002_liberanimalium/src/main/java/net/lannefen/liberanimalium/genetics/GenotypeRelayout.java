package net.lannefen.liberanimalium.genetics;

/**
 * Carries a saved genotype across a change of locus layout.
 *
 * <p>The per-locus layout decides how many allele pairs each locus occupies, so a genotype is
 * only readable in that layout. When the saved and current layouts disagree, {@link #relay}
 * rebuilds the genotype into the current shape: a locus common to both keeps every allele it
 * still has, and a locus that grew has its extra channels filled by {@link Roller}.
 *
 * <p>A locus that <em>shrank</em> keeps its leading copies and drops the rest.
 */
public final class GenotypeRelayout {

    /** Fills one brand-new channel of a locus that grew. */
    @FunctionalInterface
    public interface Roller {
        void roll(Locus locus, int channel, Genotype.Builder into);
    }

    private GenotypeRelayout() {}

    /** How many allele pairs one expression of {@code locus} occupies. */
    public static int pairsPerExpression(Locus locus) {
        // The number of pairs one channel of the locus takes, so a colour locus with two channels
        // spans 6 pairs.
        return switch (locus.getCategory()) {
            case COLOR, STRUCTURE -> 3;
            case ATTRIBUTE -> 1;
            case MODIFIER -> 0;         // not part of GENOTYPE_ORDER, so carries no expression
        };
    }

    /**
     * The total allele pairs a per-locus layout describes, in {@link Locus#GENOTYPE_ORDER} — the
     * size a genotype of that shape must have.
     */
    public static int pairsOf(int[] layout) {
        int total = 0;
        for (int i = 0; i < Locus.GENOTYPE_ORDER.length; i++) {
            // For example, a colour entry of 2 adds 6 pairs and an attribute entry of 1 adds 1
            // pair.
            total += layout[i] * pairsPerExpression(Locus.GENOTYPE_ORDER[i]);
        }
        return total;
    }

    /**
     * Rebuilds {@code old} (shaped by {@code oldLayout}) into {@code newLayout}, one channel count per
     * entry of each array, both parallel to {@link Locus#GENOTYPE_ORDER}.
     */
    public static Genotype relay(int[] oldLayout, int[] newLayout, Genotype old, Roller roller) {
        if (oldLayout.length != Locus.GENOTYPE_ORDER.length || newLayout.length != Locus.GENOTYPE_ORDER.length) {
            throw new IllegalArgumentException("a layout has one entry per locus of GENOTYPE_ORDER");
        }
        // The genotype must hold at least the pairs the old layout describes, or the walk below
        // reads out of range. Fail loudly rather than hand back genes under the wrong locus.
        if (old.getPairCount() < pairsOf(oldLayout)) {
            throw new IllegalArgumentException("saved genotype has " + old.getPairCount()
                    + " pairs but its layout says " + pairsOf(oldLayout));
        }

        Genotype.Builder into = Genotype.builder();
        // This advances by what the old layout had, not by what was kept, so the surplus copies of
        // a shrunk locus are stepped over.
        int oldOffset = 0; // running pair index of the kept region, in old-layout terms

        for (int i = 0; i < Locus.GENOTYPE_ORDER.length; i++) {
            Locus locus = Locus.GENOTYPE_ORDER[i];
            int per = pairsPerExpression(locus);
            int had = oldLayout[i];
            int wants = newLayout[i];
            int kept = Math.min(had, wants);

            // The allele pairs this locus carried, kept verbatim.
            for (int e = 0; e < kept; e++) {
                for (int p = 0; p < per; p++) {
                    // With oldOffset 6, per 3, e = 1 and p = 2, this reads pair 11.
                    int pair = oldOffset + e * per + p;
                    into.addPair(old.getAllele1(pair), old.getAllele2(pair));
                }
            }

            // New channels beyond what it had.
            for (int e = kept; e < wants; e++) {
                // The roller must add exactly pairsPerExpression(locus) pairs, or every later
                // locus lands at the wrong offset.
                roller.roll(locus, e, into);
            }
            // A shrunk locus's surplus old copies are intentionally dropped.

            oldOffset += had * per;
        }
        // This throws if the new layout describes no pairs at all.
        return into.build();
    }
}
