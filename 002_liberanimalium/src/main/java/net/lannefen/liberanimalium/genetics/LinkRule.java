package net.lannefen.liberanimalium.genetics;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.util.RandomSource;

/**
 * Defines how genotype loci pairs should be linked (paired up) for breeding and
 * genome generation.
 *
 * Contains weighted modes (SAME, SIMILAR, NONE) and weighted tiers, each
 * rolled at random.
 */
public final class LinkRule {

    public enum Mode {
        SAME,
        SIMILAR,
        NONE
    }

    private final Map<Mode, Integer> modeWeights;
    private final Map<Integer, Integer> tierWeights;
    private final int totalModeWeight;

    public LinkRule(Map<Mode, Integer> modeWeights, Map<Integer, Integer> tierWeights) {
        // EnumMap iterates SAME, SIMILAR, NONE in declaration order and TreeMap iterates tiers in
        // ascending key order, so each roll value maps to a fixed result.
        this.modeWeights = Collections.unmodifiableMap(new EnumMap<>(Objects.requireNonNull(modeWeights)));
        this.tierWeights = Collections.unmodifiableMap(new TreeMap<>(Objects.requireNonNull(tierWeights)));
        
        int total = 0;
        for (int w : this.modeWeights.values()) {
            if (w < 0) throw new IllegalArgumentException("Mode weight cannot be negative");
            total += w;
        }
        if (total <= 0) {
            throw new IllegalArgumentException("Total mode weight must be positive");
        }
        this.totalModeWeight = total;
    }

    /**
     * Rolls a mode (SAME, SIMILAR, NONE) based on the specified weights.
     */
    public Mode rollMode(RandomSource random) {
        // The roll picks from cumulative ranges. With weights 5, 3 and 2, rolls 0 to 4 give SAME,
        // 5 to 7 give SIMILAR and 8 to 9 give NONE.
        int roll = random.nextInt(totalModeWeight);
        for (Map.Entry<Mode, Integer> entry : modeWeights.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        // This is not reached, because the roll is below the sum of the same weights.
        return Mode.NONE;
    }

    /**
     * Total weight across all tier options.
     */
    public int totalTierWeight() {
        int sum = 0;
        // The sum is recomputed on every call. Tier weights are not validated in the constructor.
        for (int w : tierWeights.values()) sum += w;
        return sum;
    }

    /**
     * Rolls a tier index based on the specified weights.
     */
    public int rollTier(RandomSource random) {
        int total = totalTierWeight();
        // With no tiers, or weights that sum to zero, this returns tier 0 without drawing a random
        // number.
        if (total <= 0) return 0;
        int roll = random.nextInt(total);
        for (Map.Entry<Integer, Integer> entry : tierWeights.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) return entry.getKey();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "LinkRule{modes=" + modeWeights + ", tiers=" + tierWeights + "}";
    }
}
