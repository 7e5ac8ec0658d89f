package net.lannefen.liberanimalium.genetics;

import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * Simple, data-driven configuration for tier modifier loci roll weights.
 * m1 = common baseline, m2 = uncommon, m3 = rare, m4 = very_rare.
 */
public final class ModifierConfig {

    public static final String TIER_COMMON = "common";
    public static final String TIER_UNCOMMON = "uncommon";
    public static final String TIER_RARE = "rare";
    public static final String TIER_VERY_RARE = "very_rare";

    /**
     * Slot 0 is null so that a suffix digit indexes directly. tierFor never reads it, because it
     * only accepts 1 to 4.
     */
    private static final String[] TIERS = { null, TIER_COMMON, TIER_UNCOMMON, TIER_RARE, TIER_VERY_RARE };

    private final int weightM1;
    private final int weightM2;
    private final int weightM3;
    private final int weightM4;
    private final int totalWeight;

    public ModifierConfig(int weightM1, int weightM2, int weightM3, int weightM4) {
        if (weightM1 < 0 || weightM2 < 0 || weightM3 < 0 || weightM4 < 0) {
            throw new IllegalArgumentException("Modifier weights must be non-negative");
        }
        this.weightM1 = weightM1;
        this.weightM2 = weightM2;
        this.weightM3 = weightM3;
        this.weightM4 = weightM4;
        // Each weight is non-negative, so a zero total means all four weights are zero.
        this.totalWeight = weightM1 + weightM2 + weightM3 + weightM4;
        if (this.totalWeight <= 0) {
            throw new IllegalArgumentException("Total modifier weight must be positive");
        }
    }

    public static ModifierConfig fromMap(Map<String, Integer> weights) {
        // Missing keys fall back to 40, 30, 20 and 10. A map that sets all four to 0 throws.
        return new ModifierConfig(
                weights.getOrDefault("m1", 40),
                weights.getOrDefault("m2", 30),
                weights.getOrDefault("m3", 20),
                weights.getOrDefault("m4", 10)
        );
    }

    public static ModifierConfig defaultConfig() {
        return new ModifierConfig(40, 30, 20, 10);
    }

    /**
     * Rolls an allele for a tier modifier locus based on the config weights.
     */
    public Allele rollAllele(RandomSource random) {
        // With 40/30/20/10, rolls 0 to 39 give m1, 40 to 69 give m2, 70 to 89 give m3 and 90 to 99
        // give m4. m4 takes whatever is left.
        int roll = random.nextInt(totalWeight);
        if (roll < weightM1) return Allele.of("m1", 1);
        roll -= weightM1;
        if (roll < weightM2) return Allele.of("m2", 2);
        roll -= weightM2;
        if (roll < weightM3) return Allele.of("m3", 3);
        return Allele.of("m4", 4);
    }

    /**
     * Returns the tier string for a given allele ID based on its numeric suffix.
     */
    public static String tierFor(String alleleId) {
        // Only the exact ids "m1" to "m4" map to a tier. "m5", "m10", "x1" and null all map to
        // common.
        if (alleleId == null || alleleId.length() != 2 || alleleId.charAt(0) != 'm') return TIER_COMMON;
        int num = alleleId.charAt(1) - '0';
        return (num >= 1 && num <= 4) ? TIERS[num] : TIER_COMMON;
    }

    public static String tierFor(Allele allele) {
        return tierFor(allele.getId());
    }

    /**
     * Resolves the active, dominant allele of a diploid locus pair based on dominance rules.
     * In case of a tie in dominance, returns the first allele.
     */
    public static Allele resolveDominant(Allele a, Allele b) {
        // A lower dominance value wins, and on a tie a is returned.
        return a.getDominance() <= b.getDominance() ? a : b;
    }

    /**
     * Resolves the tier string of the dominant allele in a diploid modifier locus pair.
     */
    public static String resolveTier(Allele a, Allele b) {
        return tierFor(resolveDominant(a, b));
    }

    /**
     * Returns the dominance rank for a given tier string.
     * Common = 1 (most dominant), Very Rare = 4 (least dominant).
     */
    public static int tierDominanceRank(String tier) {
        // Null and unknown tiers rank 1, the same as common.
        if (tier == null) return 1;
        return switch (tier) {
            case TIER_COMMON -> 1;
            case TIER_UNCOMMON -> 2;
            case TIER_RARE -> 3;
            case TIER_VERY_RARE -> 4;
            default -> 1;
        };
    }

    @Override
    public String toString() {
        return "ModifierConfig{m1=" + weightM1 + ", m2=" + weightM2 + ", m3=" + weightM3 + ", m4=" + weightM4 + "}";
    }
}
