package net.lannefen.liberanimalium.genetics;

/**
 * Resolves the visible phenotype from allele pairs and computes
 * color blend percentages from palette tiers.
 */
public class PhenotypeResolver {

    /**
     * Resolves the visible phenotype at a locus from the genotype.
     *
     * @param genotype The full genotype
     * @param locus The locus being resolved
     * @param pairIndex Which pair to resolve
     * @return The expressed allele's ID
     */
    public String resolve(Genotype genotype, Locus locus, int pairIndex) {
        var allele1 = genotype.getAllele1(pairIndex);
        var allele2 = genotype.getAllele2(pairIndex);
        return resolve(locus, allele1, allele2);
    }

    /**
     * Resolves two alleles to a single visible phenotype.
     * Principle: the more dominant allele shows.
     */
    public String resolve(Locus locus, Allele allele1, Allele allele2) {
        // Equal alleles return the first one's id. Otherwise the lower dominance number shows, and
        // a tie goes to allele1.
        if (allele1.equals(allele2)) return allele1.getId();

        // Lower dominance number = expressed
        return allele1.getDominance() <= allele2.getDominance()
                ? allele1.getId()
                : allele2.getId();
    }

    /**
     * Holds the result of a color blend computation: two allele IDs and their percentages.
     * {@code isSinglePalette} is true when either percentage is 100.
     */
    public static class ColorBlendResult {
        /** ID of the first allele's palette */
        public final String allele1Id;
        /** ID of the second allele's palette */
        public final String allele2Id;
        /** Percentage for allele1 */
        public final int allele1Percent;
        /** Percentage for allele2 */
        public final int allele2Percent;
        public final boolean isSinglePalette;

        public ColorBlendResult(String id1, String id2, int pct1, int pct2) {
            this.allele1Id = id1;
            this.allele2Id = id2;
            this.allele1Percent = pct1;
            this.allele2Percent = pct2;
            // From resolveColorBlend, only the homozygous 100/0 result is single-palette; every
            // blended split stays below 100.
            this.isSinglePalette = (pct1 == 100 || pct2 == 100);
        }
    }

    /**
     * Computes color blend percentages from the rank distance between two tiers.
     *
     * <p>IDs are left empty; only percentages are computed here. The more
     * common tier receives the larger share; equal tiers split 45/55.
     * Homozygous pairs give 100/0.
     *
     * @param tier1 tier of allele1 (e.g. "common", "uncommon", "rare", "very_rare")
     * @param tier2 tier of allele2
     * @param isHomozygous whether both alleles are identical
     * @return ColorBlendResult with percentages for visual blending
     */
    public ColorBlendResult resolveColorBlend(String tier1, String tier2,
                                               boolean isHomozygous) {
        if (isHomozygous) {
            return new ColorBlendResult("", "", 100, 0);
        }

        // Ranks run from 1 to 4, so the distance is at most 3.
        int r1 = getTierRank(tier1);
        int r2 = getTierRank(tier2);
        int distance = Math.abs(r1 - r2);

        int pct2;
        switch (distance) {
            // The share of the rarer allele falls from 55 to 35, 15 and 5 as ranks drift apart.
            // With equal ranks, allele2 gets 55 and allele1 gets 45.
            case 0:  pct2 = 55; break;
            case 1:  pct2 = 35; break;
            case 2:  pct2 = 15; break;
            case 3:  pct2 = 5; break;
            default: pct2 = 50; break;
        }
        // Example: common against rare gives distance 2, so 85/15 with 85 to allele1; rare against
        // common gives 15/85.
        int pct1 = 100 - pct2;

        // Only percentages are determined here; the caller supplies the IDs.
        // Order matches INPUT (allele1 first, allele2 second).
        if (r2 < r1) {
            // tier2 is more common → give IT dominant percentage
            return new ColorBlendResult("", "", pct2, pct1);
        } else {
            // tier1 is at least as common → allele1 gets pct1
            return new ColorBlendResult("", "", pct1, pct2);
        }
    }

    /** Maps tier name to a numeric rank (lower = more common). */
    private int getTierRank(String tier) {
        // Null and unrecognized tiers rank as common.
        if (tier == null) return 1;
        switch (tier.toLowerCase()) {
            case "common":    return 1;
            case "uncommon":  return 2;
            case "rare":      return 3;
            case "very_rare": return 4;
            default:          return 1;
        }
    }
}
