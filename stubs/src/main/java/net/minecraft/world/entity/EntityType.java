// Stand-in for the host API type net.minecraft.world.entity.EntityType (skeleton; no registry serves it).
package net.minecraft.world.entity;

public class EntityType {
    public static class Builder {
    }
}
