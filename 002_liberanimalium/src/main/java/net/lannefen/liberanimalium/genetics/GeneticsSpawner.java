package net.lannefen.liberanimalium.genetics;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;

/**
 * Generates wild-spawn genotypes.
 *
 * <p>For each colour / structure expression the spawner writes 6 alleles: the slot pair
 * ({@code c1, c2}) first, then the two modifier pairs. Modifier pairs roll independently for
 * {@code c1} (m1, m2) and {@code c2} (m3, m4), each resolving to a tier via
 * {@link ModifierConfig#resolveTier(Allele, Allele)}; one palette entry per slot is drawn from its
 * tier ({@link PalettePoolRegistry}) and recorded in {@link PaletteDraws}. Attribute loci get a
 * flat allele pair with no modifier layer.
 *
 * <p>Colour channels sharing a link group ({@link SpeciesGeneticsConfig#getLinkGroup}) coordinate
 * their draws: the first draw in a group is its anchor, and later draws in that group reuse it,
 * draw a similar palette, or draw freely according to the group's {@link LinkRule}.
 */
public class GeneticsSpawner {

    private final RandomSource random;

    /**
     * All rolls come from this one source, so the order of calls below fixes what a seeded source
     * produces; reordering them changes every later roll.
     */
    public GeneticsSpawner(RandomSource random) {
        this.random = random;
    }

    public GeneticsSpawner() {
        this(RandomSource.create());
    }

    /** Result of wild spawning: the genotype, the palette draws and a debug log. */
    public static class SpawnResult {
        public final Genotype genotype;
        public final PaletteDraws paletteDraws;
        public final String debugLog;

        public SpawnResult(Genotype genotype, PaletteDraws paletteDraws, String debugLog) {
            this.genotype = genotype;
            this.paletteDraws = paletteDraws;
            this.debugLog = debugLog;
        }
    }

    /**
     * Generate a wild genotype with no preset.
     */
    public SpawnResult generateWildGenotype(SpeciesGeneticsConfig config, String speciesId,
                                             Holder<Biome> biome) {
        return generateWildGenotype(config, speciesId, biome, GeneticsPreset.NONE);
    }

    public SpawnResult generateWildGenotype(SpeciesGeneticsConfig config, String speciesId) {
        return generateWildGenotype(config, speciesId, null, GeneticsPreset.NONE);
    }

    /**
     * A wild genotype under a {@link GeneticsPreset}: palette pools narrowed per channel, slot
     * alleles locked, modifier tiers forced and attribute stats fixed where the preset says so.
     */
    public SpawnResult generateWildGenotype(SpeciesGeneticsConfig config, String speciesId,
                                             Holder<Biome> biome, GeneticsPreset preset) {
        Genotype.Builder genotypeBuilder = Genotype.builder();
        PaletteDraws paletteDraws = new PaletteDraws();
        StringBuilder debugLog = new StringBuilder();
        debugLog.append("=== v4 Spawn: ").append(speciesId).append(" ===\n");

        // Tracks the first draw of each linked group; later draws in that group are made against it.
        Map<String, ResourceLocation> linkAnchors = new HashMap<>();

        // GENOTYPE_ORDER fixes the allele order in the genotype and which linked colour channel
        // draws a group's anchor first.
        for (Locus locus : Locus.GENOTYPE_ORDER) {
            int exprCount = config.getExpressionCount(locus);
            ModifierConfig locusModConfig = config.getModifierConfig(locus);

            // A count of zero leaves the locus out entirely. Each ATTRIBUTE expression adds one
            // more flat pair, and the index is not passed on.
            for (int expr = 0; expr < exprCount; expr++) {
                switch (locus.getCategory()) {
                    case COLOR -> spawnColorExpression(locus, expr, config, locusModConfig,
                            speciesId, biome, preset, genotypeBuilder, paletteDraws, linkAnchors, debugLog);
                    case STRUCTURE -> spawnStructureExpression(locus, expr, config, locusModConfig,
                            speciesId, biome, preset, genotypeBuilder, paletteDraws, debugLog);
                    case ATTRIBUTE -> spawnAttributeExpression(locus, config, preset, genotypeBuilder, debugLog);
                    default -> {
                    }
                }
            }
        }

        debugLog.append("=== Spawn complete ===\n");
        return new SpawnResult(genotypeBuilder.build(), paletteDraws, debugLog.toString());
    }

    /**
     * Re-lays a genotype from {@code oldLayout} into the config's current expression counts via
     * {@link GenotypeRelayout}; expressions that need new alleles are rolled as in a wild spawn
     * (no preset, no biome), writing their draws into {@code draws}.
     */
    public Genotype relay(SpeciesGeneticsConfig config, String speciesId, int[] oldLayout,
                           Genotype old, PaletteDraws draws) {
        int[] newLayout = config.getExpressionCounts();
        // seed each colour link group's anchor from the first carried c1 draw
        Map<String, ResourceLocation> linkAnchors = new HashMap<>();
        for (Locus locus : Locus.GENOTYPE_ORDER) {
            if (locus.getCategory() == Locus.LocusCategory.COLOR) {
                String group = config.getLinkGroup(locus.name());
                ResourceLocation first = draws.getC1(locus, 0);
                if (group != null && first != null) {
                    linkAnchors.putIfAbsent(group, first);
                }
            }
        }
        StringBuilder debugLog = new StringBuilder("=== relay: " + speciesId + " ===\n");
        GenotypeRelayout.Roller roller = (locus, exprIndex, into) -> {
            ModifierConfig locusModConfig = config.getModifierConfig(locus);
            switch (locus.getCategory()) {
                case COLOR -> spawnColorExpression(locus, exprIndex, config, locusModConfig,
                        speciesId, null, GeneticsPreset.NONE, into, draws, linkAnchors, debugLog);
                case STRUCTURE -> spawnStructureExpression(locus, exprIndex, config, locusModConfig,
                        speciesId, null, GeneticsPreset.NONE, into, draws, debugLog);
                case ATTRIBUTE -> spawnAttributeExpression(locus, config, GeneticsPreset.NONE, into, debugLog);
                default -> {
                }
            }
        };
        return GenotypeRelayout.relay(oldLayout, newLayout, old, roller);
    }

    /** One COLOR expression: roll two modifier pairs, resolve two tiers, draw, write, record draw. */
    private void spawnColorExpression(Locus locus, int exprIndex, SpeciesGeneticsConfig config,
                                       ModifierConfig modConfig, String speciesId, Holder<Biome> biome,
                                       GeneticsPreset preset, Genotype.Builder builder,
                                       PaletteDraws draws, Map<String, ResourceLocation> linkAnchors,
                                       StringBuilder debugLog) {
        String channel = locus.name(); // channel == locus name
        // A config lock returns before any modifier is rolled or palette drawn, so it consumes no
        // randomness and records no draw for this expression.
        if (addLocked(locus, exprIndex, config, builder, debugLog)) return;

        // Roll two independent modifier pairs: c1's (m1, m2) and c2's (m3, m4).
        Allele[] mods = rollModifiers(modConfig, preset, channel);
        Allele modA1 = mods[0], modA2 = mods[1], modB1 = mods[2], modB2 = mods[3];

        String tier1 = ModifierConfig.resolveTier(modA1, modA2);
        String tier2 = ModifierConfig.resolveTier(modB1, modB2);

        debugLog.append("  ").append(channel).append("[").append(exprIndex).append("] mods: ")
                .append("(").append(modA1).append(",").append(modA2).append(")->").append(tier1)
                .append(" (").append(modB1).append(",").append(modB2).append(")->").append(tier2).append("\n");

        // The preset narrows the resolved pool before any draw, so both slots and any free or
        // SIMILAR linked draw see only permitted entries.
        Map<String, java.util.List<ResourceLocation>> pool =
                preset.narrow(channel, PalettePoolRegistry.resolve(speciesId, channel, biome));
        // Linked channels draw against their group's anchor.
        ResourceLocation c1Draw = drawWithLinkage(pool, tier1, channel, config, linkAnchors, debugLog);
        ResourceLocation c2Draw = drawWithLinkage(pool, tier2, channel, config, linkAnchors, debugLog);

        // Each slot independently picks one of the locus's first two alleles.
        Allele[] slotAlleles = locus.getDefaultAlleles();
        // Only indices 0 and 1 are used, so the locus needs at least two default alleles. Both
        // slot rolls happen even under a preset lock, which keeps the random sequence the same
        // with or without it.
        Allele c1 = slotAlleles[random.nextBoolean() ? 0 : 1];
        Allele c2 = slotAlleles[random.nextBoolean() ? 0 : 1];
        if (preset.lock(channel) != null) {
            // A preset lock pins both slots to one allele.
            c1 = c2 = slotAllele(slotAlleles, preset.lock(channel));
        }

        // Six alleles: slots first, modifiers last.
        builder.addPair(c1, c2);
        builder.addPair(modA1, modA2); // m1, m2 → c1 tier
        builder.addPair(modB1, modB2); // m3, m4 → c2 tier

        // Homozygous slots: one of the two draws is marked dormant by tier rank.
        boolean homozygous = c1.equals(c2);
        String dormantSlot = dormantSlot(homozygous, tier1, tier2);
        draws.setColorDraw(locus, exprIndex, c1Draw, c2Draw, dormantSlot);

        debugLog.append("    → locus: (").append(c1.getId()).append(",").append(c2.getId()).append(")")
                .append(" c1=").append(c1Draw).append(" c2=").append(c2Draw)
                .append(homozygous ? " [" + dormantSlot + " DORMANT]" : "").append("\n");
    }

    /** One STRUCTURE expression: the same two-modifier, tiered-draw mechanism, without linkage. */
    private void spawnStructureExpression(Locus locus, int exprIndex, SpeciesGeneticsConfig config,
                                           ModifierConfig modConfig, String speciesId, Holder<Biome> biome,
                                           GeneticsPreset preset, Genotype.Builder builder,
                                           PaletteDraws draws, StringBuilder debugLog) {
        String channel = locus.name(); // channel == locus name
        if (addLocked(locus, exprIndex, config, builder, debugLog)) return;

        // Roll two independent modifier pairs: s1's (m1, m2) and s2's (m3, m4).
        Allele[] mods = rollModifiers(modConfig, preset, channel);
        Allele modA1 = mods[0], modA2 = mods[1], modB1 = mods[2], modB2 = mods[3];

        String tier1 = ModifierConfig.resolveTier(modA1, modA2);
        String tier2 = ModifierConfig.resolveTier(modB1, modB2);

        Allele[] structureAlleles = locus.getDefaultAlleles();
        Map<String, java.util.List<ResourceLocation>> pool =
                preset.narrow(channel, PalettePoolRegistry.resolve(speciesId, channel, biome));
        // Each slot draws independently from its own tier.
        ResourceLocation primaryDraw = PalettePoolRegistry.drawFromPool(pool, tier1, random);
        ResourceLocation secondaryDraw = PalettePoolRegistry.drawFromPool(pool, tier2, random);

        // Each slot independently picks one of the locus's first two alleles.
        Allele s1 = structureAlleles[random.nextBoolean() ? 0 : 1];
        Allele s2 = structureAlleles[random.nextBoolean() ? 0 : 1];
        if (preset.lock(channel) != null) {
            s1 = s2 = slotAllele(structureAlleles, preset.lock(channel));
        }

        // Six alleles: slots first, modifiers last.
        builder.addPair(s1, s2);
        builder.addPair(modA1, modA2); // m1, m2 → s1 tier
        builder.addPair(modB1, modB2); // m3, m4 → s2 tier

        boolean homozygous = s1.equals(s2);
        String dormantSlot = dormantSlot(homozygous, tier1, tier2);
        draws.setStructureDraw(locus, exprIndex, primaryDraw, secondaryDraw, dormantSlot);

        debugLog.append("  ").append(channel).append("[").append(exprIndex).append("] struct: (")
                .append(s1.getId()).append(",").append(s2.getId()).append(")")
                .append(" mods: ")
                .append("(").append(modA1).append(",").append(modA2).append(")→").append(tier1)
                .append(" (").append(modB1).append(",").append(modB2).append(")→").append(tier2)
                .append(" c1=").append(primaryDraw).append(" c2=").append(secondaryDraw)
                .append(homozygous ? " [" + dormantSlot + " DORMANT]" : "").append("\n");
    }

    /** Shared LOCK block: returns true (and writes 6 alleles) when the locus is locked. */
    private static boolean addLocked(Locus locus, int exprIndex, SpeciesGeneticsConfig config,
                                      Genotype.Builder builder, StringBuilder debugLog) {
        if (!config.isLocusLocked(locus)) return false;
        Allele locked = config.getLockedAllele(locus);
        builder.addHomozygousPair(locked);           // slot pair
        // Locked expressions still write six alleles, so the layout matches rolled ones, with
        // homozygous m1 modifiers on both pairs.
        builder.addPair(Allele.of("m1", 1), Allele.of("m1", 1)); // m1/m2
        builder.addPair(Allele.of("m1", 1), Allele.of("m1", 1)); // m3/m4
        debugLog.append("  ").append(locus.name()).append("[").append(exprIndex).append("] LOCKED -> ").append(locked.getId()).append("\n");
        return true;
    }

    /** Roll the two modifier pairs (m1, m2, m3, m4), replacing them with the preset's tier if it has one. */
    private Allele[] rollModifiers(ModifierConfig modConfig, GeneticsPreset preset, String channel) {
        Allele modA1 = modConfig.rollAllele(random);
        Allele modA2 = modConfig.rollAllele(random);
        Allele modB1 = modConfig.rollAllele(random);
        Allele modB2 = modConfig.rollAllele(random);
        // All four modifiers are rolled before the preset check, so a forced tier consumes the
        // same randomness as a free roll.
        String presetTier = preset.tier(channel);
        if (presetTier != null) {
            // a forced tier: homozygous m-genes for both slots (see GeneticsPreset)
            Allele allele = GeneticsPreset.modifierOf(presetTier);
            modA1 = modA2 = modB1 = modB2 = allele;
        }
        return new Allele[]{modA1, modA2, modB1, modB2};
    }

    /**
     * The dormant slot of a homozygous expression: {@code c1} when tier1 ranks higher than tier2,
     * otherwise {@code c2}; {@code null} when the slots differ.
     */
    private static String dormantSlot(boolean homozygous, String tier1, String tier2) {
        if (!homozygous) {
            return null;
        }
        int rank1 = ModifierConfig.tierDominanceRank(tier1);
        int rank2 = ModifierConfig.tierDominanceRank(tier2);
        // Equal ranks leave c2 dormant; only a strictly higher c1 rank makes c1 dormant.
        return rank1 > rank2 ? "c1" : "c2";
    }

    /** The slot allele whose id matches, or the first default when none does. */
    private static Allele slotAllele(Allele[] alleles, String id) {
        for (Allele allele : alleles) {
            if (allele.getId().equalsIgnoreCase(id)) {
                return allele;
            }
        }
        return alleles[0];
    }

    /** An ATTRIBUTE: a flat allele pair — the preset's stat first, then the lock, then a random roll. */
    private void spawnAttributeExpression(Locus locus, SpeciesGeneticsConfig config,
                                           GeneticsPreset preset, Genotype.Builder builder,
                                           StringBuilder debugLog) {
        // The preset's stat takes precedence over a config lock on the same attribute.
        Allele fixed = preset.stat(locus);
        if (fixed != null) {
            // the preset fixes this attribute
            builder.addHomozygousPair(fixed);
            debugLog.append("  ").append(locus.name()).append(": ").append(fixed).append(" (preset)\n");
            return;
        }
        if (config.isLocusLocked(locus)) {
            Allele locked = config.getLockedAllele(locus);
            builder.addHomozygousPair(locked);
            return;
        }
        Allele[] alleles = locus.getDefaultAlleles();
        // Unlike colour and structure slots, attributes draw from all default alleles, each side
        // independently.
        Allele a1 = alleles[random.nextInt(alleles.length)];
        Allele a2 = alleles[random.nextInt(alleles.length)];
        builder.addPair(a1, a2);
        debugLog.append("  ").append(locus.name()).append(": ").append(a1).append(",").append(a2).append("\n");
    }

    /**
     * Draws a palette for a channel, honouring its link group. Unlinked channels draw from the pool.
     * The first draw in a group becomes the group's anchor; later draws roll the rule's mode:
     * SAME reuses the anchor, SIMILAR draws a palette near it, anything else draws freely. A missing
     * rule falls back to a plain draw.
     */
    private ResourceLocation drawWithLinkage(Map<String, java.util.List<ResourceLocation>> pool, String tier,
                                              String channel, SpeciesGeneticsConfig config,
                                              Map<String, ResourceLocation> linkAnchors,
                                              StringBuilder debugLog) {
        String linkGroup = config.getLinkGroup(channel);
        ResourceLocation linkRuleId = config.getLinkRuleId(channel);
        // Both the group and the rule id are needed; if either is missing, the draw is unlinked.
        if (linkGroup == null || linkRuleId == null) {
            return PalettePoolRegistry.drawFromPool(pool, tier, random);
        }
        ResourceLocation anchorPaletteId = linkAnchors.get(linkGroup);
        if (anchorPaletteId == null) {
            // First draw in this group: it becomes the anchor later draws are made against.
            ResourceLocation drawn = PalettePoolRegistry.drawFromPool(pool, tier, random);
            // A null draw leaves the group without an anchor, so the next draw in the group tries
            // again to become it.
            if (drawn != null) {
                linkAnchors.put(linkGroup, drawn);
            }
            debugLog.append("    link[").append(linkGroup).append("] ANCHOR set -> ").append(drawn).append("\n");
            return drawn;
        }

        LinkRule rule = LinkRuleRegistry.get(linkRuleId);
        // An unknown rule id falls back to a plain draw instead of failing the spawn.
        if (rule == null) {
            debugLog.append("    link[").append(linkGroup).append("] rule not found -> raw draw\n");
            return PalettePoolRegistry.drawFromPool(pool, tier, random);
        }
        LinkRule.Mode mode = rule.rollMode(random);
        debugLog.append("    link[").append(linkGroup).append("] mode=").append(mode);
        switch (mode) {
            case SAME -> {
                debugLog.append(" -> reusing anchor ").append(anchorPaletteId).append("\n");
                // The anchor is returned as is, even when this channel's narrowed pool or this
                // tier does not contain it.
                return anchorPaletteId;
            }
            case SIMILAR -> {
                return drawSimilar(pool, tier, anchorPaletteId, rule, debugLog);
            }
            default -> {
                debugLog.append(" -> free draw\n");
                return PalettePoolRegistry.drawFromPool(pool, tier, random);
            }
        }
    }

    /**
     * SIMILAR: buckets the tier's candidates by distance from {@code anchorPaletteId}, rolls a
     * target step from the rule, takes the bucket with the smallest key ≥ target (or the largest
     * bucket key when none is), narrows it to the entries nearest the anchor and picks one at
     * random. Falls back to a plain draw when the tier has no candidates or no buckets.
     */
    private ResourceLocation drawSimilar(Map<String, java.util.List<ResourceLocation>> pool, String tier,
                                              ResourceLocation anchorPaletteId, LinkRule rule,
                                              StringBuilder debugLog) {
        java.util.List<ResourceLocation> candidates = pool.get(tier);
        if (candidates == null || candidates.isEmpty()) {
            debugLog.append(" -> no candidates in tier ").append(tier).append("\n");
            return PalettePoolRegistry.drawFromPool(pool, tier, random);
        }
        TreeMap<Integer, java.util.List<ResourceLocation>> buckets =
                PaletteTaxonomyRegistry.findCandidatesByTier(candidates, anchorPaletteId, -1);
        if (buckets.isEmpty()) {
            debugLog.append(" -> no bucketed candidates\n");
            return PalettePoolRegistry.drawFromPool(pool, tier, random);
        }
        int targetTier = rule.rollTier(random);
        // With bucket keys {0, 2, 5}, a target of 3 takes 5, while a target of 6 finds nothing and
        // falls back to 5.
        Map.Entry<Integer, java.util.List<ResourceLocation>> best = buckets.ceilingEntry(targetTier);
        if (best == null) best = buckets.lastEntry();
        java.util.List<ResourceLocation> bucket =
                PaletteTaxonomyRegistry.nearestByFineDistance(best.getValue(), anchorPaletteId);
        ResourceLocation drawn = bucket.get(random.nextInt(bucket.size()));
        debugLog.append(" -> tier=").append(best.getKey()).append(" drawn=").append(drawn).append("\n");
        return drawn;
    }
}
