package net.lannefen.liberanimalium.body.stats;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.genetics.Allele;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.Locus;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;

/**
 * Resolves gene alleles into raw attribute scores.
 */
public class FaunaStatResolver {

    /**
     * Resolve all attribute scores from a genotype.
     */
    public static Map<PrimaryAttribute, Integer> resolveAll(Genotype genotype, SpeciesGeneticsConfig config) {
        Map<PrimaryAttribute, Integer> scores = new EnumMap<>(PrimaryAttribute.class);

        for (PrimaryAttribute attr : PrimaryAttribute.values()) {
            Locus locus = getLocusForAttribute(attr);
            // The pair index comes from the species config, so one locus can sit at a different
            // genotype position in each species.
            int pairIndex = config.getPairIndexOffset(locus);

            // Get alleles from genotype
            // Default to avg if missing
            Allele defaultAttr = Allele.of(locus.name() + "5", 5);

            Allele a1 = genotype.getAllele1Safe(pairIndex, defaultAttr);
            Allele a2 = genotype.getAllele2Safe(pairIndex, defaultAttr);

            int score = resolveScore(a1, a2);
            scores.put(attr, score);
        }

        return scores;
    }

    /**
     * Resolve score from 2 alleles.
     */
    public static int resolveScore(Allele a1, Allele a2) {
        int dom1 = a1.getDominance();
        int dom2 = a2.getDominance();

        // Average dominance (lower is better)
        float avgDom = (dom1 + dom2) / 2.0f;

        // Map using the formula:
        // attribute quality = (10 − avgDom) / 9 × 100
        float qualityPercent = ((10f - avgDom) / 9f) * 100f;
        // Dominance 1+1 gives 100, 10+10 gives 0, and 5+5 gives 55.6, rounded to 56. Dominance
        // outside 1..10 takes the score outside 0..100.
        return Math.round(qualityPercent);
    }

    private static Locus getLocusForAttribute(PrimaryAttribute attr) {
        // There is no default branch, so a new PrimaryAttribute constant without a case here will
        // not compile.
        return switch (attr) {
            case CON -> Locus.CON;
            case ATH -> Locus.ATH;
            case AGI -> Locus.AGI;
            case PRW -> Locus.PRW;
            case POT -> Locus.POT;
            case VIG -> Locus.VIG;
        };
    }
}
