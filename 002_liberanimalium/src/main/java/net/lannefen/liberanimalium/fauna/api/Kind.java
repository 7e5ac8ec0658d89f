package net.lannefen.liberanimalium.fauna.api;

import java.util.Set;

public record Kind(
        /// The registry key of the classified kind, `"minecraft:player"` for a player.
        String typeKey,
        /// The kind's tags.
        Set<String> tags,
        /// Whether the kind is the hearer's own species.
        boolean sameSpecies) {

    public static final String SAME_SPECIES_SELECTOR = "#fauna:same_species";

    /**
     * Carries no tags and is never the same species, so it matches only its own key.
     */
    public static final Kind UNKNOWN = new Kind("fauna:unseen", Set.of(), false);

    public static final String PLAYER = "minecraft:player";

    /// @return whether the kind is the player
    public boolean isPlayer() {
        return PLAYER.equals(typeKey);
    }

    /// @param selector a kind selector — `#tag`, a registry key, or [#SAME_SPECIES_SELECTOR]
    /// @return whether this kind answers to it
    public boolean matches(String selector) {
        if (selector == null || selector.isEmpty()) return false;
        // Checked before the '#' branch, because this selector itself starts with '#' but is not a
        // tag.
        if (SAME_SPECIES_SELECTOR.equals(selector)) return sameSpecies;
        // Tags are stored with their leading '#', so a "#name" selector is looked up as-is.
        if (selector.charAt(0) == '#') return tags.contains(selector);
        return selector.equals(typeKey);
    }
}
