package net.lannefen.bookofdragons.entity.base.dragon;

import java.util.Locale;

import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;

/**
 * the class of a dragon. a species with no class, or an unknown one, falls to STRIKE.
 */
public enum DragonClass {

    BOULDER,

    MYSTERY,

    SHARP,

    STOKER,

    STRIKE,

    TIDAL,

    TRACKER;

    public String getDisplayName() {
        // STOKER gives "Stoker".
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * the class named by {@code word}, matched to a {@link #name() name} ignoring case. a null word or
     * one nothing answers to falls to {@link #STRIKE} rather than erroring.
     */
    public static DragonClass of(String word) {
        if (word == null) return STRIKE;
        // "tidal" and "TIDAL" both give TIDAL. An empty or unmatched word gives STRIKE.
        for (DragonClass c : values()) if (c.name().equalsIgnoreCase(word)) return c;
        return STRIKE;
    }

    /**
     * the class of a species, read through the gameplay registry. a species with no class falls to
     * {@link #STRIKE}.
     */
    public static DragonClass ofSpecies(String speciesId) {
        return of(SpeciesGameplayRegistry.speciesClassOf(speciesId));
    }
}
