package net.lannefen.liberanimalium.fauna.api;

import java.util.Locale;
import java.util.Set;

/// A registered taming check.
///
/// @param id               the check's handle — a lowercase word
/// @param engages          what the check engages
/// @param defaultHoldTicks the check's hold ticks — 0 when not set
/// @param fedBy            the deliveries that feed the check
public record Check(String id, Engagement engages, int defaultHoldTicks, Set<Delivery> fedBy) {

    /// What a check engages.
    public enum Engagement {
        APPROACH,
        FEEDING,
        TOUCH,
        TAG,
        SPAR,
        DEFEND,
        RODEO,
        REST,
        WALK,
        HUNT_TOGETHER,
        GIFT,
    }

    /// @param id the check's handle — a lowercase word
    /// @return a check of this id with no hold ticks, fed by nothing — retune it with
    ///         [#holding] and [#fedBy]
    public static Check of(String id, Engagement engages) {
        // Starts with no feeds. Callers chain holding and fedBy, and each returns a new Check
        // because records are immutable.
        return new Check(id, engages, 0, Set.of());
    }

    /// @param defaultHoldTicks the hold ticks for this check
    /// @return a copy of this check with these hold ticks
    public Check holding(int defaultHoldTicks) {
        return new Check(id, engages, defaultHoldTicks, fedBy);
    }

    /// @param deliveries the deliveries feeding this check
    /// @return a copy of this check fed by these deliveries
    public Check fedBy(Delivery... deliveries) {
        // Replaces the feeds rather than adding to them. Set.of throws on a null or a repeated
        // delivery, e.g. fedBy(HAND, HAND).
        return new Check(id, engages, defaultHoldTicks, Set.of(deliveries));
    }

    /// @return the id, upper-cased
    @Override
    public String toString() {
        return id.toUpperCase(Locale.ROOT);
    }

    public Check {
        // Rejects null, blank or mixed-case ids. Locale.ROOT keeps the lowercase test independent
        // of the default locale. Colons pass, so namespaced ids are accepted.
        if (id == null || id.isBlank() || !id.equals(id.toLowerCase(Locale.ROOT)))
            throw new IllegalArgumentException("a check id is a lowercase word: " + id);
        // Set.copyOf yields an unmodifiable set and rejects null elements, so later edits to the
        // caller's set never reach the record.
        fedBy = Set.copyOf(fedBy);
    }
}
