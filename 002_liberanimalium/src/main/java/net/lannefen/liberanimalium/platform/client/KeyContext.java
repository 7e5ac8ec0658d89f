package net.lannefen.liberanimalium.platform.client;

import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * When a key mapping counts as active — a loader-neutral description of the key context.
 */
public sealed interface KeyContext
        permits KeyContext.Standard, KeyContext.Custom {

    /** The fixed contexts. */
    enum Standard implements KeyContext {
        /** Active everywhere. */
        UNIVERSAL,
        /** Active only in game. */
        IN_GAME,
        /** Active only inside a screen. */
        GUI
    }

    /** Active only while the predicate reports true. */
    final class Custom implements KeyContext {
        private final BooleanSupplier active;

        private Custom(final BooleanSupplier active) {
            // A null predicate fails here, at construction, not later when the key is checked.
            this.active = Objects.requireNonNull(active, "active");
        }

        /**
         * Calls the predicate on every check; the result is never cached.
         */
        public boolean isActive() {
            return active.getAsBoolean();
        }
    }

    /**
     * The same instances as the enum constants, so identity checks against either form agree.
     */
    KeyContext UNIVERSAL = Standard.UNIVERSAL;
    KeyContext IN_GAME = Standard.IN_GAME;
    KeyContext GUI = Standard.GUI;

    /** A context driven by an arbitrary predicate. */
    static KeyContext custom(final BooleanSupplier active) {
        // The constructor is private, so this is the only way to create a Custom context.
        return new Custom(active);
    }
}
