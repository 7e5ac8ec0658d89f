// Stand-in for the host API type net.minecraft.world.entity.Entity (skeleton; no registry serves it).
package net.minecraft.world.entity;

public class Entity {
    public static class MoveFunction {
    }
    public static class MovementEmission {
    }
    public static class RemovalReason {
    }
}
