package net.lannefen.liberanimalium.body.data;

/**
 * Broad body plan of a species. The {@code class} string on
 * {@code SpeciesGameplayProfile} carries the finer taxon.
 */
public enum FaunaBodyPlan {
    /**
     * Profiles name these constants exactly through valueOf, so renaming one breaks existing data
     * files.
     */
    FALCON,
    CONDOR,
    SPARROW,
    HUMMINGBIRD,
    LOONG;
}
