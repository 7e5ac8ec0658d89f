/*
 * Records one damage event: the attacker's id when there was one, the damage kind, where it
 * happened, the amount and the tick.
 */
package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record Hurt(
        /// Null for damage with no attacker.
        @Nullable UUID attackerId,
        Kind kind,
        Vec3 position,
        float amount,
        long tick) {

    public boolean hasAttacker() {
        return attackerId != null;
    }
}
