package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Translates live animal metrics into the concrete inputs consumed by one behavior.
 *
 * <ul>
 *   <li>{@link #brief} instructs the behavior.
 *   <li>{@link #debrief} settles knowledge side effects.
 *   <li>{@link #collectYield} harvests behavior results.
 *   <li>{@link #subject} exposes the tracked subject, if any.
 * </ul>
 */
public interface Handoff {
    /** Pushes the current animal metrics into the live behavior. */
    void brief(HandoffContext ctx);

    /** Settles knowledge side effects of the behavior. */
    default void debrief(HandoffContext ctx) {}

    /** Harvests behavior results. */
    default void collectYield(HandoffContext ctx) {}

    /** The tracked subject, or {@code null} for handoffs that track none. */
    @Nullable
    default UUID subject() {
        // The null default lets handoffs that track nothing skip overriding subject and forget.
        return null;
    }

    /** Drops the tracked subject if it has this id. */
    default void forget(UUID id) {}
}
