// Stand-in for the host API type net.minecraft.world.level.block.entity.BlockEntityType (skeleton; no registry serves it).
package net.minecraft.world.level.block.entity;

public class BlockEntityType {
    public static class Builder {
    }
}
