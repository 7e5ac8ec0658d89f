// Stand-in for the host API type net.minecraft.world.entity.SpawnPlacements (skeleton; no registry serves it).
package net.minecraft.world.entity;

public class SpawnPlacements {
    public static class Type {
    }
}
