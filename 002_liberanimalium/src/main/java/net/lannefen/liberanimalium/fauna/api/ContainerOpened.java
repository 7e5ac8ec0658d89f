package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/// @param opener the player who opened the container
/// @param at     the container's position
public record ContainerOpened(UUID opener, BlockPos at) {
}
