package net.lannefen.liberanimalium.body.nav.pathfinding;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision tests for a body covering a cells-by-cells footprint, height blocks tall, within one
 * navigation region. Queries mutate the shared scan position and the caches, so an instance should
 * not be shared across threads.
 */
public final class BodyFit {

    private final PathNavigationRegion region;
    private final int cells;
    private final int height;
    /**
     * UNKNOWN must stay 0 because it is the caches' default return value; an entry holds only NO
     * or YES.
     */
    private static final byte UNKNOWN = 0, NO = 1, YES = 2;
    /**
     * Keyed by BlockPos.asLong of the body's bottom position and never cleared, so a cached answer
     * holds for the instance's whole lifetime.
     */
    private final Long2ByteOpenHashMap clearCache = new Long2ByteOpenHashMap();
    private final Long2ByteOpenHashMap swimCache = new Long2ByteOpenHashMap();
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
    public static final double DOOR_PANEL = 0.1875;
    public static final double DOOR_CLEAR_WIDTH = 0.625;

    public BodyFit(PathNavigationRegion region, float bodyWidth, float bodyHeight) {
        this.region = region;
        this.cells = cells(bodyWidth);
        // Rounded up and at least one: 1.8 gives 2, 0.3 gives 1.
        this.height = Math.max(1, Mth.ceil(bodyHeight));
        clearCache.defaultReturnValue(UNKNOWN);
        swimCache.defaultReturnValue(UNKNOWN);
    }

    /** Cells needed across a width, at least one. */
    public static int cells(float bodyWidth) {
        // The small bias keeps a whole width from rounding up: 1.0 gives 1, 1.4 gives 2, 0.6 gives
        // 1.
        return Math.max(1, Mth.ceil(bodyWidth - 0.001F));
    }

    /**
     * Lowest footprint offset. An even count reaches one cell further on the negative side: 2
     * gives -1..0, 3 gives -1..1, 4 gives -2..1.
     */
    public static int low(int cells) {
        return -(cells / 2);
    }

    public static int high(int cells) {
        return (cells - 1) / 2;
    }

    /** The offset of the body's centre within its node for a width: 0.5 for an odd cell count, 0 for an even one. */
    public static double aim(double bodyWidth) {
        return aimOf(cells((float) bodyWidth));
    }

    private static double aimOf(int cells) {
        // With an odd count the centre is a block centre. With an even count it lies on the block
        // edge at the node coordinate.
        return cells % 2 == 0 ? 0.0 : 0.5;
    }

    /** The grid node a body of this many cells is centred in, from a real coordinate. */
    public static int node(double pos, int cells) {
        // With 1 cell, 3.7 gives node 3 (centre 3.5). With 2 cells, 3.7 gives node 4, whose
        // footprint covers blocks 3 and 4 around 4.0.
        return net.minecraft.util.Mth.floor(pos - aimOf(cells) + 0.5);
    }

    /** Whether a body of this width fits through the clear gap of an open doorway. */
    public static boolean passesDoorway(double width) {
        return width <= DOOR_CLEAR_WIDTH;
    }

    /**
     * The point a body can pass through an open door's cell: the middle of the free space beside the door's thin
     * panel, at the cell's floor. Null when the door has no collision here or its shape is not a thin panel along
     * one axis.
     */
    @Nullable
    public static Vec3 doorPassage(BlockState openDoor, BlockGetter level, BlockPos cell) {
        VoxelShape shape = openDoor.getCollisionShape(level, cell);
        if (shape.isEmpty()) return null;
        AABB panel = shape.bounds();
        double x = 0.5;
        double z = 0.5;
        // Panel thin along X and spanning Z. Aim at the middle of the free side: a panel at
        // 0..0.1875 gives x = 0.59375, one at 0.8125..1 gives x = 0.40625.
        if (panel.getXsize() < 0.5 && panel.getZsize() >= 0.5) {
            x = panel.minX < 0.5 ? (panel.maxX + 1.0) * 0.5 : panel.minX * 0.5;
        } else if (panel.getZsize() < 0.5 && panel.getXsize() >= 0.5) {
            z = panel.minZ < 0.5 ? (panel.maxZ + 1.0) * 0.5 : panel.minZ * 0.5;
        } else {
            // A shape that is thin along neither axis, or along both, has no single free side.
            return null;
        }
        return new Vec3(cell.getX() + x, cell.getY(), cell.getZ() + z);
    }

    public int cells() {
        return cells;
    }

    /** Whole-block reach from the centre (cells / 2). */
    public int radius() {
        // Both 2 and 3 cells give 1; an even footprint reaches only 0 on the positive side.
        return cells / 2;
    }

    public int height() {
        return height;
    }

    /**
     * Can the body stand with its bottom at (x,y,z): every cell of its footprint is free of collision and fluid
     * for its full height, and no block under the footprint rises past a full block. Memoized per position.
     */
    public boolean fitsDry(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        byte cached = clearCache.get(key);
        if (cached != UNKNOWN) return cached == YES;
        // Any failing cell sets ok false. The break leaves only the dy loop, and the ok checks in
        // the outer loops end the rest.
        boolean ok = !risesInto(region, scan, cells, x, y, z);
        for (int dx = low(cells); ok && dx <= high(cells); dx++) {
            for (int dz = low(cells); ok && dz <= high(cells); dz++) {
                for (int dy = 0; dy < height; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()
                            || !region.getFluidState(scan).isEmpty()) {
                        ok = false;
                        break;
                    }
                }
            }
        }
        clearCache.put(key, ok ? YES : NO);
        return ok;
    }

    /**
     * Can it occupy this cell while swimming: water at the centre cell, no collision anywhere in its body volume,
     * and no block under the footprint rising past a full block. Memoized per position.
     */
    public boolean fitsSwimming(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        byte cached = swimCache.get(key);
        if (cached != UNKNOWN) return cached == YES;
        scan.set(x, y, z);
        // Water is required only at the centre cell; the other footprint cells just need no
        // collision.
        boolean ok = region.getFluidState(scan).is(FluidTags.WATER)
                && !risesInto(region, scan, cells, x, y, z);
        for (int dx = low(cells); ok && dx <= high(cells); dx++) {
            for (int dz = low(cells); ok && dz <= high(cells); dz++) {
                for (int dy = 0; dy < height; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()) {
                        ok = false;
                        break;
                    }
                }
            }
        }
        swimCache.put(key, ok ? YES : NO);
        return ok;
    }

    /**
     * Can it occupy this cell wet: any fluid at the centre cell, no collision anywhere in its body volume, and no
     * block under the footprint rising past a full block. Not memoized.
     */
    public boolean fitsWet(int x, int y, int z) {
        scan.set(x, y, z);
        // Any fluid counts here, not only water.
        if (region.getFluidState(scan).isEmpty() || risesInto(region, scan, cells, x, y, z)) return false;
        for (int dx = low(cells); dx <= high(cells); dx++) {
            for (int dz = low(cells); dz <= high(cells); dz++) {
                for (int dy = 0; dy < height; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Is the body's footprint free of collision from yFrom to yTo (inclusive), with no block under it at yFrom
     * rising past a full block?
     */
    public boolean columnClear(int x, int yFrom, int yTo, int z) {
        return columnClear(region, scan, cells, x, yFrom, yTo, z);
    }

    /** Static form of {@link #columnClear} for callers without a BodyFit. */
    public static boolean columnClear(BlockGetter level, BlockPos.MutableBlockPos scan, int cells,
                                      int x, int yFrom, int yTo, int z) {
        // The under-footprint check is made only at yFrom, not at each level up to yTo.
        if (risesInto(level, scan, cells, x, yFrom, z)) return false;
        for (int y = yFrom; y <= yTo; y++) {
            for (int dx = low(cells); dx <= high(cells); dx++) {
                for (int dz = low(cells); dz <= high(cells); dz++) {
                    scan.set(x + dx, y, z + dz);
                    if (!level.getBlockState(scan).getCollisionShape(level, scan).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Is the body's footprint free of collision and fluid for {@code depth} cells below its bottom Y {@code y}?
     */
    public boolean clearBelow(int x, int y, int z, int depth) {
        // Starts one below y, so the bottom cell itself is not tested; a depth of 0 or less
        // returns true.
        for (int dy = 1; dy <= depth; dy++) {
            for (int dx = low(cells); dx <= high(cells); dx++) {
                for (int dz = low(cells); dz <= high(cells); dz++) {
                    scan.set(x + dx, y - dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()
                            || !region.getFluidState(scan).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Does the collision shape of any block directly under the body's footprint rise above the top of its own cell?
     */
    public static boolean risesInto(BlockGetter level, BlockPos.MutableBlockPos scan, int cells, int x, int y, int z) {
        for (int dx = low(cells); dx <= high(cells); dx++) {
            for (int dz = low(cells); dz <= high(cells); dz++) {
                scan.set(x + dx, y - 1, z + dz);
                VoxelShape under = level.getBlockState(scan).getCollisionShape(level, scan);
                // Shapes taller than one block, such as fences and walls, intrude into the body's
                // bottom cell.
                if (under.max(net.minecraft.core.Direction.Axis.Y) > 1.0) return true;
            }
        }
        return false;
    }

    /** Is there a block with collision at (x,y-1,z)? Liquids do not count as floor. */
    public boolean floorAt(int x, int y, int z) {
        scan.set(x, y - 1, z);
        // Only the single cell under (x,z) is checked, not the whole footprint.
        return !region.getBlockState(scan).getCollisionShape(region, scan).isEmpty();
    }

    /** The cost of a step that cannot be taken. */
    public static float impossible() {
        return Float.POSITIVE_INFINITY;
    }

    /** True for any non-finite cost, such as {@link #impossible}. */
    public static boolean isImpossible(float cost) {
        // NaN also counts as impossible.
        return !Float.isFinite(cost);
    }
}
