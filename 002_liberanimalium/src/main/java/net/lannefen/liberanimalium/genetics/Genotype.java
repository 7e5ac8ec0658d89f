package net.lannefen.liberanimalium.genetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents the complete genetic makeup of an entity.
 * Consists of dynamic number of diploid allele gene loci pairs.
 *
 * This is an immutable value object.
 */
public final class Genotype {

    private final List<Allele> alleles;

    private Genotype(List<Allele> alleles) {
        // The list is copied before wrapping, so later addPair calls on the builder that made it
        // never change this genotype.
        this.alleles = Collections.unmodifiableList(new ArrayList<>(alleles));
    }

    /**
     * Gets the total number of allele entries in the genotype.
     */
    public int getAlleleCount() {
        return alleles.size();
    }

    /**
     * Gets an allele by its linear index.
     */
    public Allele getAllele(int index) {
        return alleles.get(index);
    }

    /**
     * Gets first allele of the given chromosome pair index.
     */
    public Allele getAllele1(int pairIndex) {
        // Pair k occupies linear indices 2k and 2k+1, so pair 3 reads index 6. An index past the
        // end throws IndexOutOfBoundsException.
        return alleles.get(pairIndex * 2);
    }

    /**
     * Gets second allele of the given chromosome pair index.
     */
    public Allele getAllele2(int pairIndex) {
        return alleles.get(pairIndex * 2 + 1);
    }

    /**
     * Gets first allele of the given chromosome pair index, returning a fallback if out of bounds.
     */
    public Allele getAllele1Safe(int pairIndex, Allele defaultAllele) {
        int idx = pairIndex * 2;
        // Any index at or past the allele count returns the fallback instead of throwing.
        return idx < alleles.size() ? alleles.get(idx) : defaultAllele;
    }

    /**
     * Gets second allele of the given chromosome pair index, returning a fallback if out of bounds.
     */
    public Allele getAllele2Safe(int pairIndex, Allele defaultAllele) {
        int idx = pairIndex * 2 + 1;
        return idx < alleles.size() ? alleles.get(idx) : defaultAllele;
    }

    /**
     * Gets the number of chromosome pairs in the genotype.
     */
    public int getPairCount() {
        // build() rejects odd allele counts, so this division is exact.
        return alleles.size() / 2;
    }

    /**
     * Returns both alleles at the given chromosome pair index.
     */
    public Allele[] getAllelePair(int pairIndex) {
        return new Allele[] { getAllele1(pairIndex), getAllele2(pairIndex) };
    }

    /**
     * Returns true if both alleles at the given chromosome pair index share the same identity.
     */
    public boolean isHomozygous(int pairIndex) {
        // This compares with Allele's own equality, while the overload below compares ids only.
        return getAllele1(pairIndex).equals(getAllele2(pairIndex));
    }

    /**
     * Returns true if both alleles at the given chromosome pair index have the given allele ID.
     */
    public boolean isHomozygous(int pairIndex, String alleleId) {
        Allele a1 = getAllele1(pairIndex);
        Allele a2 = getAllele2(pairIndex);
        return a1.getId().equals(alleleId) && a2.getId().equals(alleleId);
    }

    /**
     * Returns the linear string representation (e.g., "b1b2-r1r2").
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The step of two depends on build() guaranteeing an even count, so i + 1 is always in
        // range.
        for (int i = 0; i < alleles.size(); i += 2) {
            if (i > 0) sb.append("-");
            sb.append(alleles.get(i).getId());
            sb.append(alleles.get(i + 1).getId());
        }
        return sb.toString();
    }

    /**
     * Returns a compact representation (e.g., "b:12[12,34] r:11 | CON:1/2,ATH:3/4").
     * The last six pairs are treated as attribute pairs.
     */
    public String toCompactString() {
        StringBuilder sb = new StringBuilder();
        // Everything before the last six pairs is treated as colour or structure. With 10 pairs,
        // pairs 0 to 3 go to the first section and 4 to 9 to the attribute section.
        int attributeStart = Math.max(0, getPairCount() - 6);

        // 1. Non-attribute pairs (colors, structures) with linked-modifier support
        for (int i = 0; i < attributeStart; i++) {
            Allele c1 = getAllele1(i);
            Allele c2 = getAllele2(i);
            String id1 = c1.getId();
            // The prefix is the id with its digits removed, so "b12" gives prefix "b" and digits
            // "12". Pairs prefixed "m" print only inside the brackets of the pair before them.
            String prefix = id1.replaceAll("[0-9]", "");
            
            if (!prefix.equals("m")) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(prefix).append(":")
                  .append(id1.replaceAll("[^0-9]", ""))
                  .append(c2.getId().replaceAll("[^0-9]", ""));
                // Two modifier pairs directly following this pair are appended in brackets and skipped
                if (i + 2 < attributeStart) {
                    Allele m1A = getAllele1(i + 1);
                    Allele m1B = getAllele2(i + 1);
                    Allele m2A = getAllele1(i + 2);
                    Allele m2B = getAllele2(i + 2);
                    
                    // Only the first allele of each following pair is checked. substring(1) drops
                    // the leading "m", so pairs m1/m3 and m2/m2 print as "[13,22]".
                    if (m1A.getId().startsWith("m") && m2A.getId().startsWith("m")) {
                        sb.append("[")
                          .append(m1A.getId().substring(1))
                          .append(m1B.getId().substring(1))
                          .append(",")
                          .append(m2A.getId().substring(1))
                          .append(m2B.getId().substring(1))
                          .append("]");
                        // Together with the loop's i++, this skips both modifier pairs so they are
                        // not printed again.
                        i += 2;
                    }
                }
            }
        }
        
        // 2. Attribute Pairs
        sb.append(" | ");
        for (int i = attributeStart; i < getPairCount(); i++) {
            if (i > attributeStart) sb.append(",");
            Allele a1 = getAllele1(i);
            Allele a2 = getAllele2(i);
            String label = a1.getId().replaceAll("[0-9]", "");
            // Attribute pairs print as label:n/n, so CON3 with CON7 gives "CON:3/7".
            sb.append(label).append(":")
              .append(a1.getId().replaceAll("[^0-9]", ""))
              .append("/")
              .append(a2.getId().replaceAll("[^0-9]", ""));
        }
        
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Genotype genotype)) return false;
        // This is list equality, so the same alleles in a different order or slot are not equal.
        return alleles.equals(genotype.alleles);
    }

    @Override
    public int hashCode() {
        return alleles.hashCode();
    }

    // ===== Builder =====

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Allele> alleles = new ArrayList<>();

        public Builder addPair(Allele allele1, Allele allele2) {
            Objects.requireNonNull(allele1, "Allele 1 cannot be null");
            Objects.requireNonNull(allele2, "Allele 2 cannot be null");
            alleles.add(allele1);
            alleles.add(allele2);
            return this;
        }

        public Builder addHomozygousPair(Allele allele) {
            // The same instance fills both slots of the pair.
            return addPair(allele, allele);
        }

        public Builder addPair(String allele1Id, String allele2Id) {
            return addPair(Allele.of(allele1Id), Allele.of(allele2Id));
        }

        public Genotype build() {
            // addPair always adds two alleles, so in practice this only rejects a builder with no
            // pairs.
            if (alleles.isEmpty()) {
                throw new IllegalStateException("Genotype must have at least one allele pair");
            }
            if (alleles.size() % 2 != 0) {
                throw new IllegalStateException("Genotype must have an even number of alleles (diploid pairs)");
            }
            // The constructor copies the list, so this builder can keep adding pairs without
            // changing a genotype it already built.
            return new Genotype(alleles);
        }
    }
}
