package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * A blow that landed - who, what kind, where.
 */
public record Hurt(
        @Nullable UUID attackerId,
        Kind kind,
        Vec3 position,
        float amount,
        long tick,
        /** Who the hurt is meant for; null for everyone. */
        @Nullable UUID markId) {

    public Hurt(@Nullable final UUID attackerId, final Kind kind, final Vec3 position, final float amount, final long tick) {
        // No mark, so the hurt is meant for everyone.
        this(attackerId, kind, position, amount, tick, null);
    }

    public boolean hasAttacker() {
        return attackerId != null;
    }

    /** Meant for {@code id}, or for anyone when no mark is set. */
    public boolean meantFor(final UUID id) {
        // A null mark matches every id; a set mark matches only an equal UUID.
        return markId == null || markId.equals(id);
    }
}
