package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record Kindness(
        UUID sourceId,
        Kind kind,
        Vec3 position,
        long tick,
        /// How the offer was delivered ([Delivery#share]).
        Delivery delivery,
        float craving,
        float relish) {

    /// An offer with relish 1.
    public Kindness(UUID sourceId, Kind kind, Vec3 position, long tick, Delivery delivery, float craving) {
        // The constructors chain, so the four-argument form means HAND delivery, craving 1 and
        // relish 1.
        this(sourceId, kind, position, tick, delivery, craving, 1f);
    }

    /// An offer with craving 1.
    public Kindness(UUID sourceId, Kind kind, Vec3 position, long tick, Delivery delivery) {
        this(sourceId, kind, position, tick, delivery, 1f);
    }

    /// An offer delivered by [Delivery#HAND].
    public Kindness(UUID sourceId, Kind kind, Vec3 position, long tick) {
        this(sourceId, kind, position, tick, Delivery.HAND);
    }

    /// @return the delivery's share
    public float share() {
        // Example: a DROPPED offer reports 0.5 and a PREY offer 2.0.
        return delivery.share();
    }
}
