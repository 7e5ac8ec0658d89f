// Stand-in for Minecraft's net.minecraft.world.entity.PlayerRideable: marker for mounts a player steers.
package net.minecraft.world.entity;

public interface PlayerRideable {
}
