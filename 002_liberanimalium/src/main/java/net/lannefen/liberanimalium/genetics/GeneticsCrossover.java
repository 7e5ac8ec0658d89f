package net.lannefen.liberanimalium.genetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntUnaryOperator;

import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * Crossover genetics: position-aware allele selection, then palette draw inheritance.
 *
 * Pipeline (inheritance + optional colour mutation):
 *   1. Child's drawn slot c1/c2 is inherited from one of the parents' draws for that locus/expression.
 *   2. Optional palette mutation: for COLOR loci, a draw weighted by the species deviationTierWeights;
 *      for STRUCTURE loci, a plain draw from the pool of the resolved tier.
 */
public class GeneticsCrossover {
    /**
     * Every choice below draws from this source in a fixed order. Changing the order of calls
     * changes the children produced from a seeded source.
     */
    private final RandomSource random;
    
    public GeneticsCrossover(RandomSource random) {
        this.random = random;
    }
    
    /**
     * Réalise le crossover génétique entre deux parents pour une espèce donnée.
     * Sans palette draws parentales.
     */
    public CrossoverResult cross(Genotype parent1, Genotype parent2, SpeciesGeneticsConfig config) {
        return cross(parent1, parent2, new PaletteDraws(), new PaletteDraws(), config, config.getSpeciesId());
    }

    /**
     * Réalise le crossover génétique entre deux parents pour une espèce donnée.
     * 
     * 1. Alignement genotypique et sélection d'allèles (position-aware)
     * 2. Héritage et mutation des palette draws avec modifier alleles
     * 
     * @param parent1 Chromosomes du premier parent
     * @param parent2 Chromosomes du second parent
     * @param parent1Draws Palette draws du premier parent (peut être vide)
     * @param parent2Draws Palette draws du second parent (peut être vide)
     * @param config Configuration de l'espèce (nombre d'expressions, allèles autorisés, etc.)
     * @param speciesId Identifiant de l'espèce pour la résolution des pools
     * @return Résultat contenant le génotype et les palette draws de l'enfant
     */
    public CrossoverResult cross(Genotype parent1, Genotype parent2,
                                 PaletteDraws parent1Draws, PaletteDraws parent2Draws,
                                 SpeciesGeneticsConfig config, String speciesId) {
        // 1. Produire le génotype enfant (série d'allèles)
        Genotype.Builder childBuilder = Genotype.builder();
        PaletteDraws childDraws = new PaletteDraws();

        // pairIndex walks the flat pair list. Each expression takes 3 pairs for COLOR and
        // STRUCTURE loci (main, then two modifiers) and 1 pair otherwise. generateOffspringDraws
        // repeats this exact walk, so the two loops must stay in step.
        int pairIndex = 0;
        for (Locus locus : Locus.GENOTYPE_ORDER) {
            // Locus m contributes no pairs of its own, here or in generateOffspringDraws.
            if (locus == Locus.m) continue;

            int expressionCount = config.getExpressionCount(locus);
            // Expressions to take (COLOR/STRUCTURE loci: main allele + 2 modifier pairs for tier selection)
            for (int expr = 0; expr < expressionCount; expr++) {
                // Pour chaque expression des loci COLOR et STRUCTURE, on a 1 paire principale + 2 paires de modificateurs
                // Les autres catégories n'utilisent que la paire principale
                int pairsThisExpression;
                switch (locus.getCategory()) {
                    case COLOR:
                    case STRUCTURE:
                        pairsThisExpression = 3; // Paire principale + 2 paires de modificateurs
                        break;
                    default:
                        pairsThisExpression = 1; // Seulement la paire principale
                        break;
                }
                
                // Vérifier si ce locus est verrouillé
                if (config.isLocusLocked(locus)) {
                    // A locked locus ignores both parents and draws no randomness, but it still
                    // advances pairIndex so later loci stay aligned with the parents' pairs.
                    Allele locked = config.getLockedAllele(locus);
                    for (int p = 0; p < pairsThisExpression; p++) {
                        if (p == 0) {
                            // Paire 0 : l'allèle verrouillé lui-même (homozygote)
                            childBuilder.addHomozygousPair(locked);
                        } else {
                            // Paires de modificateurs : homozygote m1
                            childBuilder.addHomozygousPair(Allele.of("m1", 1));
                        }
                        pairIndex++;
                    }
                } else {
                    for (int p = 0; p < pairsThisExpression; p++) {
                        // getAlleleCount() / 2 is the pair count, and the pair is inherited only
                        // when both parents have it.
                        if (pairIndex < parent1.getAlleleCount() / 2 && pairIndex < parent2.getAlleleCount() / 2) {
                            // Paire présente dans les deux parents : sélection position-aware
                            Allele[] parent1Pair = parent1.getAllelePair(pairIndex);
                            Allele[] parent2Pair = parent2.getAllelePair(pairIndex);

                            // Slot 1 always comes from parent1 and slot 2 from parent2, each a
                            // coin flip between that parent's two alleles.
                            Allele childAllele1 = random.nextBoolean() ? parent1Pair[0] : parent1Pair[1];
                            Allele childAllele2 = random.nextBoolean() ? parent2Pair[0] : parent2Pair[1];

                            // Each allele mutates independently. nextFloat is in [0, 1), so a
                            // chance of 0 never mutates and 1 or more always does.
                            if (random.nextFloat() < config.getAlleleMutationChance()) {
                                childAllele1 = getRandomAlleleForPair(config, locus, p);
                            }
                            if (random.nextFloat() < config.getAlleleMutationChance()) {
                                childAllele2 = getRandomAlleleForPair(config, locus, p);
                            }

                            childBuilder.addPair(childAllele1, childAllele2);
                            pairIndex++;
                        } else {
                            // Paire absente chez un parent (génotype plus court) :
                            // homozygote du premier allèle par défaut du locus.
                            Allele[] defaults = locus.getDefaultAlleles();
                            // Modifier positions also fall back to the locus's first default
                            // allele; m1 is used only when the locus has no defaults.
                            Allele fallback = defaults.length > 0 ? defaults[0] : Allele.of("m1", 1);
                            childBuilder.addHomozygousPair(fallback);
                            pairIndex++;
                        }
                    }
                }
            }
        }

        Genotype childGenotype = childBuilder.build();
        
        // 2. Générer et muter les palette draws de l'enfant pour chaque expression
        generateOffspringDraws(childGenotype, childDraws, parent1Draws, parent2Draws, config, speciesId);
        
        return new CrossoverResult(childGenotype, childDraws);
    }
    
    /**
     * Génère les palette draws de l'enfant par inheritance stochastique + optionnelle mutation.
     * 
     * Pour chaque expression de chaque locus couleur/structurel :
     * 1. Résoudre le tier de chaque slot via sa paire de modificateurs
     * 2. Pour chaque slot (c1, c2) :
     *    a. Choisir au hasard un parent qui a un draw pour cette expression
     *    b. Inheritance stochastique : favoriser les tiers proches du parent
     *    c. Si mutation (selon paletteMutationChance) : nouveau tirage dans le tier
     * 
     * @return nombre de mutations de palette
     */
    private int generateOffspringDraws(Genotype childGenotype, PaletteDraws childDraws,
                                       PaletteDraws parent1Draws, PaletteDraws parent2Draws,
                                       SpeciesGeneticsConfig config, String speciesId) {
        int paletteMutations = 0;
        // Same pair walk as cross(): 3 pairs per COLOR/STRUCTURE expression and 1 for every other
        // one.
        int pairIndex = 0;

        for (Locus locus : Locus.GENOTYPE_ORDER) {
            if (locus == Locus.m) continue;

            int expressionCount = config.getExpressionCount(locus);
            Locus.LocusCategory category = locus.getCategory();

            for (int expr = 0; expr < expressionCount; expr++) {
                // Les loci COLOR et STRUCTURE utilisent le système de couleur (c1/c2).
                if (category != Locus.LocusCategory.COLOR && category != Locus.LocusCategory.STRUCTURE) {
                    // Other categories get no draw and only skip their single pair.
                    pairIndex++;
                    continue;
                }

                // Extraire les paires de modificateurs (2 paires suivant le locus)
                int locusPairIdx = pairIndex;
                int modPair1Idx = pairIndex + 1;
                int modPair2Idx = pairIndex + 2;

                // Indices past the end of the genotype read as m1, so a short genotype still
                // resolves a tier.
                Allele modA1 = childGenotype.getAllele1Safe(modPair1Idx, Allele.of("m1", 1));
                Allele modA2 = childGenotype.getAllele2Safe(modPair1Idx, Allele.of("m1", 1));
                Allele modB1 = childGenotype.getAllele1Safe(modPair2Idx, Allele.of("m1", 1));
                Allele modB2 = childGenotype.getAllele2Safe(modPair2Idx, Allele.of("m1", 1));

                // Résoudre le tier de chaque slot via les modificateurs
                String tier1 = ModifierConfig.resolveTier(modA1, modA2);
                String tier2 = ModifierConfig.resolveTier(modB1, modB2);

                String channel = locus.name();
                // Pool de palettes du canal pour cette espèce, par tier
                Map<String, List<ResourceLocation>> pool =
                        PalettePoolRegistry.resolve(speciesId, channel, null);

                // === Draw pour c1 et c2 ===
                // Hérite le draw c1/c2 d'un parent, puis mutation optionnelle : pour la
                // structure, on tire directement dans le pool du tier.
                ResourceLocation parentC1 = pickParentPalette(parent1Draws, parent2Draws, locus, expr, "c1");
                ResourceLocation c1Draw = drawWithInheritance(pool, tier1, parentC1);
                // STRUCTURE mutations redraw uniformly in the tier, while COLOR mutations stay
                // tied to the inherited parent palette through deviation weights.
                if (random.nextFloat() < config.getPaletteMutationChance()) {
                    if (category == Locus.LocusCategory.STRUCTURE) {
                        c1Draw = PalettePoolRegistry.drawFromPool(pool, tier1, random);
                    } else {
                        c1Draw = drawWithMutation(pool, tier1, parentC1, config);
                    }
                    paletteMutations++;
                }

                ResourceLocation parentC2 = pickParentPalette(parent1Draws, parent2Draws, locus, expr, "c2");
                ResourceLocation c2Draw = drawWithInheritance(pool, tier2, parentC2);
                if (random.nextFloat() < config.getPaletteMutationChance()) {
                    if (category == Locus.LocusCategory.STRUCTURE) {
                        c2Draw = PalettePoolRegistry.drawFromPool(pool, tier2, random);
                    } else {
                        c2Draw = drawWithMutation(pool, tier2, parentC2, config);
                    }
                    paletteMutations++;
                }

                // Déterminer le slot dormant si homozygote.
                Allele locusPairA1 = childGenotype.getAllele1Safe(locusPairIdx, Allele.of("b1", 1));
                Allele locusPairA2 = childGenotype.getAllele2Safe(locusPairIdx, Allele.of("b1", 1));
                boolean homozygous = locusPairA1.equals(locusPairA2);

                String dormantSlot = null;
                // Only a homozygous main pair marks a dormant slot: c1 when its tier ranks
                // strictly higher, otherwise c2, ties included. Heterozygous pairs store null.
                if (homozygous) {
                    int rank1 = ModifierConfig.tierDominanceRank(tier1);
                    int rank2 = ModifierConfig.tierDominanceRank(tier2);
                    dormantSlot = (rank1 > rank2) ? "c1" : "c2";
                }

                childDraws.setDraw(locus, expr, c1Draw, c2Draw, dormantSlot);
                pairIndex += 3; // paire principale + 2 paires de modificateurs
            }
        }

        // Count of palette mutations; cross() does not use it.
        return paletteMutations;
    }
    
    /**
     * Choisit une palette parentale pour l'héritage stochastique d'un slot de canal
     * (soit parent1, soit parent2 ; l'autre parent sert de repli s'il n'a pas de draw).
     */
    private ResourceLocation pickParentPalette(PaletteDraws parent1Draws, PaletteDraws parent2Draws,
                                               Locus locus, int exprIndex, String slot) {
        // One coin flip is always consumed. If the chosen parent has no draw the other is tried,
        // and null is returned when neither has one.
        PaletteDraws chosen = random.nextBoolean() ? parent1Draws : parent2Draws;
        ResourceLocation draw = chosen.getColorDraw(locus, exprIndex, slot);
        if (draw == null) {
            PaletteDraws other = (chosen == parent1Draws) ? parent2Draws : parent1Draws;
            draw = other.getColorDraw(locus, exprIndex, slot);
        }
        return draw;
    }

    /**
     * Inheritance stochastique : favorise la proximité au parent (poids 8 au même tier,
     * 4 à distance 1, 2 à 2, 1 à 3+), la distance étant fournie par PaletteTaxonomyRegistry.
     */
    private ResourceLocation drawWithInheritance(Map<String, List<ResourceLocation>> pool, String tier,
                                                 ResourceLocation parentPaletteId) {
        // 8 >> min(d, 3) gives weights 8, 4, 2 and 1 for distances 0, 1, 2 and 3 or more; the max
        // keeps every weight at least 1.
        return drawByDistance(pool, tier, parentPaletteId, tierDist -> Math.max(1, 8 >> Math.min(tierDist, 3)));
    }

    /**
     * Mutation par déviation : poids par distance tirés de deviationTierWeights de la config
     * espèce (par défaut distance + 1, au minimum 1).
     */
    private ResourceLocation drawWithMutation(Map<String, List<ResourceLocation>> pool, String tier,
                                              ResourceLocation parentPaletteId, SpeciesGeneticsConfig config) {
        // Configured weights are used as given. Unlisted distances weigh distance + 1, so without
        // config distance 0 weighs 1 and distance 2 weighs 3, the reverse of inheritance, which
        // favours nearby tiers.
        return drawByDistance(pool, tier, parentPaletteId,
                tierDist -> config.getDeviationTierWeights().getOrDefault(tierDist, Math.max(1, tierDist + 1)));
    }

    /**
     * Core of inheritance and mutation: groups the tier's candidates by distance to the parent
     * palette, picks a distance bucket weighted by weightAt(distance) and a palette in it.
     * Without a parent or usable buckets: uniform pick among the candidates.
     * Without candidates: draw from the pool at the tier.
     */
    private ResourceLocation drawByDistance(Map<String, List<ResourceLocation>> pool, String tier,
                                            ResourceLocation parentPaletteId,
                                            IntUnaryOperator weightAt) {
        List<ResourceLocation> candidates = pool.get(tier);
        if (candidates != null && !candidates.isEmpty()) {
            if (parentPaletteId == null) {
                return candidates.get(random.nextInt(candidates.size()));
            }
            TreeMap<Integer, List<ResourceLocation>> buckets =
                    PaletteTaxonomyRegistry.findCandidatesByTier(candidates, parentPaletteId, -1);
            if (!buckets.isEmpty()) {
                List<Map.Entry<Integer, List<ResourceLocation>>> entries = new ArrayList<>(buckets.entrySet());
                int[] weights = new int[entries.size()];
                int totalWeight = 0;
                for (int i = 0; i < entries.size(); i++) {
                    int weight = weightAt.applyAsInt(entries.get(i).getKey());
                    weights[i] = weight;
                    totalWeight += weight;
                }
                if (totalWeight > 0) {
                    // Cumulative pick: weights 8, 4 and 1 give a total of 13, so rolls 0 to 7 pick
                    // the first bucket, 8 to 11 the second and 12 the third.
                    int roll = random.nextInt(totalWeight);
                    for (int i = 0; i < entries.size(); i++) {
                        roll -= weights[i];
                        if (roll < 0) {
                            List<ResourceLocation> bucket = entries.get(i).getValue();
                            return bucket.get(random.nextInt(bucket.size()));
                        }
                    }
                }
            }
            // Repli : echantillonnage uniforme parmi les candidats.
            return candidates.get(random.nextInt(candidates.size()));
        }

        // With no candidates in this tier, the registry's own pool draw decides the result.
        return PalettePoolRegistry.drawFromPool(pool, tier, random);
    }
    
    /**
     * Sélectionne un allèle aléatoire pour une position donnée
     * Position 0 = allèle principal, positions 1-2 = modificateurs
     */
    private Allele getRandomAlleleForPair(SpeciesGeneticsConfig config, Locus locus, int pairPosition) {
        // Main alleles are uniform over the species' allowed list, which must be non-empty.
        // Modifiers use the locus modifier config's own roll.
        if (pairPosition == 0) {
            // Allèle principal: taille variable selon l'espèce
            var allowedAlleles = config.getAllowedAlleles(locus);
            return allowedAlleles.get(random.nextInt(allowedAlleles.size()));
        } else {
            // Modificateur: pool par locus
            return config.getModifierConfig(locus).rollAllele(random);
        }
    }
    
    /**
     * Résultat du crossover contenant le génotype enfant et ses palette draws
     */
    public static class CrossoverResult {
        private final Genotype genotype;
        private final PaletteDraws paletteDraws;
        
        public CrossoverResult(Genotype genotype, PaletteDraws paletteDraws) {
            this.genotype = genotype;
            this.paletteDraws = paletteDraws;
        }
        
        public Genotype getGenotype() {
            return genotype;
        }
        
        public PaletteDraws getPaletteDraws() {
            return paletteDraws;
        }
    }
}
