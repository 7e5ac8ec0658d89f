// Stand-in for the host API type net.minecraft.world.entity.PlayerRideableJumping (skeleton; no registry serves it).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
