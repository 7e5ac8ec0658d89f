// Stand-in for the host API type net.minecraft.world.entity.SpawnPlacementTypes (skeleton; no registry serves it).
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
