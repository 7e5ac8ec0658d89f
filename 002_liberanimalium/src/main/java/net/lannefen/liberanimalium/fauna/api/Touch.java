package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * One remembered touch.
 *
 * @param sourceId  who touched (entity or player UUID)
 * @param kind      their kind
 * @param position  where it happened
 * @param tick      when it happened
 * @param heldTicks how long the touch lasted
 * @param fits      whether the toucher's body fit
 */
public record Touch(UUID sourceId, Kind kind, Vec3 position, long tick, int heldTicks,
					boolean fits) {}
