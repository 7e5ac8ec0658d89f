package net.lannefen.liberanimalium.body.stats;

/**
 * The six primary attribute scores (0-100) every stat sheet derives from. Each constant shares
 * its name with an ATTRIBUTE {@link net.lannefen.liberanimalium.genetics.Locus}, which is how
 * genes and species ranges are looked up for it.
 */
public enum PrimaryAttribute {
    /** Constitution. */
    CON,
    /** Athleticism. */
    ATH,
    /** Agility. */
    AGI,
    /** Prowess. */
    PRW,
    /** Potency. */
    POT,
    /** Vigor. */
    VIG
}
