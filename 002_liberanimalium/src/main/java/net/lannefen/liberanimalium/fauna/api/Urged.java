package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * An urging by an owner toward a target.
 *
 * @param ownerId    who urged
 * @param targetId   the target urged toward
 * @param targetKind the target's kind
 * @param position   where it happened
 * @param calm       whether the urging was calm
 * @param tick       when it happened
 */
public record Urged(UUID ownerId, UUID targetId, Kind targetKind, Vec3 position,
					boolean calm, long tick) {}
