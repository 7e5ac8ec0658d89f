package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

/**
 * Records who was thrown, whether they lived, and on which tick.
 */
public record Buck(
        UUID riderId,
        /// Whether the thrown rider survived.
        boolean survived,
        /// When the creature threw its rider.
        long tick) {
}
