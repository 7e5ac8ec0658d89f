package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One remembered act of observed violence - something hurting something near a presence.
 *
 * @param victimId the living thing that was hurt
 * @param attackerId the living thing that dealt the blow, or null when the cause had no entity (fire, lava, a fall)
 * @param attackerKind what struck
 * @param position where the act happened
 * @param severity how bad, 0..1 by magnitude of harm
 * @param tick the world game tick it occurred
 * @param markId what the attacker was aiming at, or null when not knowable
 */
public record Witness(UUID victimId, @Nullable UUID attackerId, Kind attackerKind, Vec3 position, float severity, long tick,
        @Nullable UUID markId) {

    public Witness(UUID victimId, @Nullable UUID attackerId, Kind attackerKind, Vec3 position, float severity, long tick) {
        // No mark, so the blow counts as meant for its victim.
        this(victimId, attackerId, attackerKind, position, severity, tick, null);
    }

    /**
     * Whether the blow was meant for its victim rather than a stray: true when no mark is known.
     */
    public boolean meant() {
        return markId == null || markId.equals(victimId);
    }

    /**
     * Whether a living thing dealt the blow, so the act names an entity source rather than a bare environment harm.
     *
     * @return true when {@link #attackerId} is present
     */
    public boolean hasAttacker() {
        // A null attacker marks harm with no entity behind it, such as fire, lava or a fall.
        // attackerKind is still carried in that case.
        return attackerId != null;
    }
}
