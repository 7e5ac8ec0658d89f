package net.lannefen.liberanimalium.genetics.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.genetics.Allele;
import net.lannefen.liberanimalium.genetics.GeneticsLayer;
import net.lannefen.liberanimalium.genetics.GenotypeRelayout;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.ModifierConfig;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The genetics of one species: how many expressions each locus has (and so the genotype's
 * layout), locked and allowed alleles, modifier weights, mutation chances, attribute ranges,
 * colour link groups and which optional layers render. Built by {@link Builder}, one builder per
 * species that every config layer of the resource stack is parsed into
 * ({@link SpeciesGeneticsJsonLoader}). Immutable once built.
 *
 * <p>Without any config a locus has no expression, except the ATTRIBUTE loci, which have one
 * each, so every species carries its six attribute pairs at the end of the genotype.
 */
public final class SpeciesGeneticsConfig {

    /** Layers that only render when the species' config names their channel. */
    public enum OptionalLayer {
        GRADIENT,
        WING_GRADIENT,
        MEMBRANE,
        GLOW
    }

    /** The species' span for one attribute: a raw score of 0 maps to floor, 100 to ceiling. */
    public record AttributeRange(int floor, int ceiling) {}

    private static final ModifierConfig DEFAULT_MODIFIERS = ModifierConfig.defaultConfig();

    private final String speciesId;
    private final int artVersion;
    /** One count per locus, parallel to {@link Locus#GENOTYPE_ORDER}. */
    private final int[] expressionCounts;
    /** The pair index each locus of GENOTYPE_ORDER starts at. */
    private final int[] pairOffsets;
    private final int totalPairs;
    private final Map<Locus, Integer> multiChannelCounts;
    private final Map<Locus, ModifierConfig> modifierConfigs;
    private final Map<Locus, Allele> lockedAlleles;
    private final Map<Locus, List<Allele>> allowedAlleles;
    private final Set<GeneticsLayer> disabledLayers;
    private final Set<OptionalLayer> optionalLayers;
    private final float alleleMutationChance;
    private final float paletteMutationChance;
    private final Map<Integer, Integer> deviationTierWeights;
    private final Map<Locus, AttributeRange> attributeRanges;
    private final Map<String, String> linkGroups;
    private final Map<String, ResourceLocation> linkRuleIds;

    private SpeciesGeneticsConfig(Builder b) {
        this.speciesId = b.speciesId;
        this.artVersion = b.artVersion;
        this.expressionCounts = b.expressionCounts.clone();
        this.pairOffsets = new int[Locus.GENOTYPE_ORDER.length];
        int pairs = 0;
        for (int i = 0; i < Locus.GENOTYPE_ORDER.length; i++) {
            pairOffsets[i] = pairs;
            pairs += expressionCounts[i] * GenotypeRelayout.pairsPerExpression(Locus.GENOTYPE_ORDER[i]);
        }
        this.totalPairs = pairs;
        this.multiChannelCounts = Collections.unmodifiableMap(new EnumMap<>(b.multiChannelCounts));
        this.modifierConfigs = Collections.unmodifiableMap(new EnumMap<>(b.modifierConfigs));
        this.lockedAlleles = Collections.unmodifiableMap(new EnumMap<>(b.lockedAlleles));
        this.allowedAlleles = Collections.unmodifiableMap(new EnumMap<>(b.allowedAlleles));
        this.disabledLayers = Collections.unmodifiableSet(b.disabledLayers.clone());
        this.optionalLayers = Collections.unmodifiableSet(b.optionalLayers.clone());
        this.alleleMutationChance = b.alleleMutationChance;
        this.paletteMutationChance = b.paletteMutationChance;
        this.deviationTierWeights = Map.copyOf(b.deviationTierWeights);
        this.attributeRanges = Collections.unmodifiableMap(new EnumMap<>(b.attributeRanges));
        this.linkGroups = Map.copyOf(b.linkGroups);
        this.linkRuleIds = Map.copyOf(b.linkRuleIds);
    }

    public static Builder builder(String speciesId) {
        return new Builder(speciesId);
    }

    public String getSpeciesId() {
        return speciesId;
    }

    /** Art version of the species' textures; bodies saved under a lower one are regenerated. */
    public int getArtVersion() {
        return artVersion;
    }

    /** How many expressions {@code locus} has; 0 for a locus outside GENOTYPE_ORDER. */
    public int getExpressionCount(Locus locus) {
        int i = indexOf(locus);
        return i < 0 ? 0 : expressionCounts[i];
    }

    /** The layout: one expression count per locus of {@link Locus#GENOTYPE_ORDER}. A fresh copy. */
    public int[] getExpressionCounts() {
        return expressionCounts.clone();
    }

    /**
     * The pair index at which {@code locus} starts in a genotype of this layout: the pairs of every
     * locus before it in GENOTYPE_ORDER. A locus outside the order gets the total pair count.
     */
    public int getPairIndexOffset(Locus locus) {
        int i = indexOf(locus);
        return i < 0 ? totalPairs : pairOffsets[i];
    }

    /** Alleles a genotype of this layout holds: two per pair. */
    public int getTotalAlleleCount() {
        return totalPairs * 2;
    }

    /** Colour channels one expression of a structure locus reserves; 1 unless configured. */
    public int getMultiChannelCount(Locus locus) {
        return multiChannelCounts.getOrDefault(locus, 1);
    }

    /** Modifier roll weights of a locus; the fixed 40/30/20/10 unless configured. */
    public ModifierConfig getModifierConfig(Locus locus) {
        return modifierConfigs.getOrDefault(locus, DEFAULT_MODIFIERS);
    }

    public boolean isLocusLocked(Locus locus) {
        return lockedAlleles.containsKey(locus);
    }

    /** The allele a locked locus always carries; {@code null} when the locus is not locked. */
    @Nullable
    public Allele getLockedAllele(Locus locus) {
        return lockedAlleles.get(locus);
    }

    /** Alleles a main pair of the locus may take; the locus's defaults unless configured. */
    public List<Allele> getAllowedAlleles(Locus locus) {
        List<Allele> allowed = allowedAlleles.get(locus);
        return allowed != null ? allowed : List.of(locus.getDefaultAlleles());
    }

    public boolean isLayerDisabled(GeneticsLayer layer) {
        return disabledLayers.contains(layer);
    }

    public boolean hasOptionalLayer(OptionalLayer layer) {
        return optionalLayers.contains(layer);
    }

    /** Chance that an inherited allele is replaced by a random one; 0 unless configured. */
    public float getAlleleMutationChance() {
        return alleleMutationChance;
    }

    /** Chance that an inherited palette draw is redrawn; 0 unless configured. */
    public float getPaletteMutationChance() {
        return paletteMutationChance;
    }

    /** Palette mutation weight by taxonomy distance; distances not listed are absent. */
    public Map<Integer, Integer> getDeviationTierWeights() {
        return deviationTierWeights;
    }

    /** The species' range for an attribute locus; {@code null} when none is configured. */
    @Nullable
    public AttributeRange getAttributeRange(Locus locus) {
        return attributeRanges.get(locus);
    }

    /** The link group of a colour channel (a locus name); {@code null} when unlinked. */
    @Nullable
    public String getLinkGroup(String channel) {
        return linkGroups.get(channel);
    }

    /** The link rule of a colour channel's group; {@code null} when unlinked. */
    @Nullable
    public ResourceLocation getLinkRuleId(String channel) {
        return linkRuleIds.get(channel);
    }

    private static int indexOf(Locus locus) {
        for (int i = 0; i < Locus.GENOTYPE_ORDER.length; i++) {
            if (Locus.GENOTYPE_ORDER[i] == locus) return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        return "SpeciesGeneticsConfig{" + speciesId + ", art v" + artVersion
                + ", layout " + Arrays.toString(expressionCounts) + "}";
    }

    /**
     * Gathers a species' config. Every setter replaces what an earlier layer set for the same key,
     * so a layer only needs to carry what it changes.
     */
    public static final class Builder {
        private final String speciesId;
        private int artVersion = 1;
        private final int[] expressionCounts = new int[Locus.GENOTYPE_ORDER.length];
        private final Map<Locus, Integer> multiChannelCounts = new EnumMap<>(Locus.class);
        private final Map<Locus, ModifierConfig> modifierConfigs = new EnumMap<>(Locus.class);
        private final Map<Locus, Allele> lockedAlleles = new EnumMap<>(Locus.class);
        private final Map<Locus, List<Allele>> allowedAlleles = new EnumMap<>(Locus.class);
        private final EnumSet<GeneticsLayer> disabledLayers = EnumSet.noneOf(GeneticsLayer.class);
        private final EnumSet<OptionalLayer> optionalLayers = EnumSet.noneOf(OptionalLayer.class);
        private float alleleMutationChance = 0f;
        private float paletteMutationChance = 0f;
        private Map<Integer, Integer> deviationTierWeights = new HashMap<>();
        private final Map<Locus, AttributeRange> attributeRanges = new EnumMap<>(Locus.class);
        private final Map<String, String> linkGroups = new HashMap<>();
        private final Map<String, ResourceLocation> linkRuleIds = new HashMap<>();

        private Builder(String speciesId) {
            this.speciesId = speciesId;
            // Each attribute locus carries one flat pair unless a config says otherwise.
            for (int i = 0; i < Locus.GENOTYPE_ORDER.length; i++) {
                if (Locus.GENOTYPE_ORDER[i].getCategory() == Locus.LocusCategory.ATTRIBUTE) {
                    expressionCounts[i] = 1;
                }
            }
        }

        public Builder artVersion(int artVersion) {
            this.artVersion = artVersion;
            return this;
        }

        /** Pins the locus to one allele, by id (for example {@code "b2"}). */
        public Builder lockLocus(Locus locus, String alleleId) {
            lockedAlleles.put(locus, Allele.of(alleleId));
            return this;
        }

        public Builder allowedAlleles(Locus locus, String... alleleIds) {
            List<Allele> alleles = new ArrayList<>(alleleIds.length);
            for (String id : alleleIds) {
                alleles.add(Allele.of(id));
            }
            allowedAlleles.put(locus, List.copyOf(alleles));
            return this;
        }

        public Builder disableLayer(GeneticsLayer layer) {
            disabledLayers.add(layer);
            return this;
        }

        public float getAlleleMutationChance() {
            return alleleMutationChance;
        }

        public float getPaletteMutationChance() {
            return paletteMutationChance;
        }

        public Map<Integer, Integer> getDeviationTierWeights() {
            return Collections.unmodifiableMap(deviationTierWeights);
        }

        public Builder mutation(float alleleChance, float paletteChance, Map<Integer, Integer> deviationWeights) {
            this.alleleMutationChance = alleleChance;
            this.paletteMutationChance = paletteChance;
            this.deviationTierWeights = new HashMap<>(deviationWeights);
            return this;
        }

        public Builder attributeRange(Locus locus, int floor, int ceiling) {
            attributeRanges.put(locus, new AttributeRange(floor, ceiling));
            return this;
        }

        /** Sets how many expressions a colour locus has. */
        public Builder addColorLayer(Locus locus, int expressionCount) {
            return expressions(locus, expressionCount);
        }

        /** Sets how many expressions a structure locus has. */
        public Builder addStructureLayer(Locus locus, int expressionCount) {
            return expressions(locus, expressionCount);
        }

        public Builder setMultiChannelCount(Locus locus, int channels) {
            multiChannelCounts.put(locus, channels);
            return this;
        }

        public Builder setLocusModifierConfig(Locus locus, ModifierConfig config) {
            modifierConfigs.put(locus, config);
            return this;
        }

        /** Puts a colour channel into a link group drawn under the rule {@code ruleId}. */
        public Builder linkChannel(String channel, String group, ResourceLocation ruleId) {
            linkGroups.put(channel, group);
            linkRuleIds.put(channel, ruleId);
            return this;
        }

        public Builder enableGradient() {
            optionalLayers.add(OptionalLayer.GRADIENT);
            return this;
        }

        public Builder enableWingGradient() {
            optionalLayers.add(OptionalLayer.WING_GRADIENT);
            return this;
        }

        public Builder enableMembrane() {
            optionalLayers.add(OptionalLayer.MEMBRANE);
            return this;
        }

        public Builder enableGlow() {
            optionalLayers.add(OptionalLayer.GLOW);
            return this;
        }

        public SpeciesGeneticsConfig build() {
            return new SpeciesGeneticsConfig(this);
        }

        private Builder expressions(Locus locus, int expressionCount) {
            // A negative count would shift every later locus's offset backwards.
            if (expressionCount < 0) {
                throw new IllegalArgumentException(locus + ": expression_count must not be negative");
            }
            int i = indexOf(locus);
            // The tier-modifier locus is outside GENOTYPE_ORDER and carries no expressions.
            if (i < 0) {
                throw new IllegalArgumentException(locus + " carries no expressions");
            }
            expressionCounts[i] = expressionCount;
            return this;
        }
    }
}
