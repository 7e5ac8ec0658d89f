package net.lannefen.liberanimalium.fauna.move;

import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * One cell of the navigation graph: a block position and the mode the animal holds there. Two
 * nodes are equal when both the cell and the mode match, so the same block can be a ground node
 * and an air node at once.
 */
public record NavNode(int x, int y, int z, MoveMode mode) {

    public static NavNode of(BlockPos pos, MoveMode mode) {
        return new NavNode(pos.getX(), pos.getY(), pos.getZ(), mode);
    }

    /** The block this node stands in. */
    public BlockPos pos() {
        return new BlockPos(x, y, z);
    }

    /** The node's point: the block's bottom centre, where a body stands or floats. */
    public Vec3 center() {
        return new Vec3(x + 0.5, y, z + 0.5);
    }
}
