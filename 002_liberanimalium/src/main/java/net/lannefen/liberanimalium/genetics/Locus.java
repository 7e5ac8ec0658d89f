/*
 * Each locus pairs a display name with a category, and the category drives which default alleles
 * the locus offers. GENOTYPE_ORDER fixes the order in which loci appear in a genotype. Per-locus
 * layout arrays elsewhere in the genetics code are read parallel to that array. The modifier locus
 * has no slot of its own in that order.
 */
package net.lannefen.liberanimalium.genetics;

/**
 * Enumeration of gene loci.
 * Uses short identifiers for loci pairs (e.g., `b` for base color, `r` for dorsal color, `d` for dorsal structure).
 */
public enum Locus {
    // ===== Color loci =====
    b("Base Color", LocusCategory.COLOR),
    r("Dorsal Color", LocusCategory.COLOR),
    y("Underbelly Color", LocusCategory.COLOR),
    n("Gradient Color", LocusCategory.COLOR),
    e("Eye Color", LocusCategory.COLOR),
    g("Glow Color", LocusCategory.COLOR),
    j("Body Marking Color", LocusCategory.COLOR),
    a("Overwing Color", LocusCategory.COLOR),
    i("Underwing Color", LocusCategory.COLOR),
    z("Face/Limb Color", LocusCategory.COLOR),
    v("Wing Gradient Color", LocusCategory.COLOR),

    /**
     * The only MODIFIER locus, and the only declared locus left out of GENOTYPE_ORDER.
     */
    m("Tier Modifier", LocusCategory.MODIFIER),

    // ===== Structure loci =====
    d("Dorsal Structure", LocusCategory.STRUCTURE),
    u("Underbelly Structure", LocusCategory.STRUCTURE),
    p("Body Pattern", LocusCategory.STRUCTURE),
    w("Wing Pattern", LocusCategory.STRUCTURE),
    x("Underwing Pattern", LocusCategory.STRUCTURE),
    f("Face Pattern", LocusCategory.STRUCTURE),
    l("Limb Pattern", LocusCategory.STRUCTURE),
    s("Eye Structure", LocusCategory.STRUCTURE),
    h("Gradient Structure", LocusCategory.STRUCTURE),
    k("Wing Gradient Pattern", LocusCategory.STRUCTURE),

    // ===== Attribute loci =====
    CON("Constitution", LocusCategory.ATTRIBUTE),
    ATH("Athleticism", LocusCategory.ATTRIBUTE),
    AGI("Agility", LocusCategory.ATTRIBUTE),
    PRW("Prowess", LocusCategory.ATTRIBUTE),
    POT("Potency", LocusCategory.ATTRIBUTE),
    VIG("Vigor", LocusCategory.ATTRIBUTE),

    // ===== Wing membrane loci =====
    c("Membrane Color", LocusCategory.COLOR),
    q("Membrane Structure", LocusCategory.STRUCTURE);

    private final String displayName;
    private final LocusCategory category;

    /**
     * Holds 29 entries: 12 color, 11 structure and 6 attribute loci. Layout arrays must match this
     * length and order exactly, so inserting or moving a locus changes how saved layouts are read.
     */
    public static final Locus[] GENOTYPE_ORDER = {
            b, r, y, n, e, g, j, a, i, z, v,     // colors (11)
            c,                                     // membrane color (1)
            d, u, p, w, x, f, l, s, h, k, q,      // structures + membrane structure (11)
            // Attributes
            CON, ATH, AGI, PRW, POT, VIG
    };

    Locus(String displayName, LocusCategory category) {
        this.displayName = displayName;
        this.category = category;
    }

    public String getDisplayName() {
        return displayName;
    }

    public LocusCategory getCategory() {
        return category;
    }

    /**
     * Gets the default set of allele instances available for this locus.
     */
    public Allele[] getDefaultAlleles() {
        // Ids are the constant name plus a number, so b yields b1 and b2 with values 1 and 2. A
        // new array is built on every call.
        return switch (category) {
            case COLOR -> new Allele[]{
                    Allele.of(name() + "1", 1),
                    Allele.of(name() + "2", 2)
            };
            // Ids are fixed as m1 to m4 rather than built from name(), matching the ids
            // ModifierConfig rolls and parses.
            case MODIFIER -> new Allele[]{
                    Allele.of("m1", 1),
                    Allele.of("m2", 2),
                    Allele.of("m3", 3),
                    Allele.of("m4", 4)
            };
            case STRUCTURE -> new Allele[]{
                    Allele.of(name() + "1", 1),
                    Allele.of(name() + "2", 2)
            };
            // Produces ten alleles, for example CON1 through CON10 with values 1 through 10.
            case ATTRIBUTE -> {
                Allele[] attrAlleles = new Allele[10];
                for (int i = 0; i < 10; i++) {
                    attrAlleles[i] = Allele.of(name() + (i + 1), i + 1);
                }
                yield attrAlleles;
            }
        };
    }

    public enum LocusCategory {
        COLOR,      // colour loci
        MODIFIER,   // tier modifiers
        STRUCTURE,  // structure and pattern loci
        ATTRIBUTE   // numeric attributes
    }
}
