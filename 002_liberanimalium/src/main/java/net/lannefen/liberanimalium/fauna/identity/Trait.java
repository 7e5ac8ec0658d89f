package net.lannefen.liberanimalium.fauna.identity;

import java.util.Locale;

/**
 * The six temperament traits that shape how an individual feels and acts. Each individual's
 * readings are drawn in {@link Temper}.
 */
public enum Trait {
    AGGRESSION,
    BRAVERY,
    DOMINANCE,
    ENERGY,
    NERVOUSNESS,
    SYMPATHY;

    /**
     * Derived from the constant's name, so renaming a constant changes which species band it
     * reads.
     */
    private final String key = name().toLowerCase(Locale.ROOT);

    /**
     * The stable lowercase key used to look up the trait's phenotype band in a
     * {@link net.lannefen.liberanimalium.fauna.api.SpeciesProfile}.
     */
    public String key() {
        return key;
    }
}
