package net.lannefen.liberanimalium.body.nav.pathfinding;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Whether a body fits at a cell, judged over a {@link PathNavigationRegion}
 * for a body of a footprint {@link #radius()} and a clearance {@link #height()}
 * measured from the feet up.
 *
 * <p>The dry and swimming verdicts are cached under
 * {@link BlockPos#asLong packed} coordinates; the internal
 * {@link BlockPos.MutableBlockPos} avoids allocating a position per probe.
 */
public final class BodyFit {

    private final PathNavigationRegion region;
    private final int radius;
    private final int height;

    /** Cached verdicts — 0 = not yet probed, 1 = no, 2 = yes. */
    private static final byte UNKNOWN = 0;
    private static final byte NO = 1;
    private static final byte YES = 2;

    /** Cached {@link #fitsDry} verdicts, keyed by cell. */
    private final Long2ByteOpenHashMap clearCache = new Long2ByteOpenHashMap();
    /** Cached {@link #fitsSwimming} verdicts, keyed by cell. */
    private final Long2ByteOpenHashMap swimCache = new Long2ByteOpenHashMap();

    /** One reused cursor for block reads. */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    /** Share of a block the body's half-width may reach into a neighbouring cell before that cell counts. */
    public static final float CELL_OCCUPANCY = 0.25F;

    public BodyFit(PathNavigationRegion region, float bodyWidth, float bodyHeight) {
        this.region = region;
        this.radius = radiusCells(bodyWidth);
        // The clearance height rounds up to whole blocks.
        this.height = Math.max(1, Mth.ceil(bodyHeight));
        // A cache miss returns 0, the UNKNOWN marker.
        this.clearCache.defaultReturnValue(UNKNOWN);
        this.swimCache.defaultReturnValue(UNKNOWN);
    }

    /**
     * The footprint radius in blocks for a {@code bodyWidth}: the neighbouring
     * cells the half-width reaches beyond its own cell by more than
     * {@link #CELL_OCCUPANCY}.
     */
    public static int radiusCells(float bodyWidth) {
        // Width 0.6 or 1.5 gives 0 (own cell only), width 2 gives ceil(0.25) = 1, and width 3.6
        // gives ceil(1.05) = 2.
        return Math.max(0, Mth.ceil(bodyWidth * 0.5f - 0.5f - CELL_OCCUPANCY));
    }

    /** A door panel's thickness, in blocks. */
    public static final double DOOR_PANEL = 3.0 / 16.0;
    /** The widest body that passes an open door. */
    public static final double DOOR_CLEAR_WIDTH = 0.625;

    /** Whether a body of {@code width} passes an open door. */
    public static boolean passesDoorway(double width) {
        // The comparison is inclusive, so a body exactly 0.625 wide passes.
        return width <= DOOR_CLEAR_WIDTH;
    }

    /**
     * The point to aim at to pass an open door: the middle of the free gap
     * beside the door's panel, read from its collision shape. Returns
     * {@code null} for an empty shape, or one that is thin along neither or
     * both horizontal axes.
     */
    public static @Nullable Vec3 doorPassage(BlockState openDoor, BlockGetter level, BlockPos cell) {
        VoxelShape shape = openDoor.getCollisionShape(level, cell);
        if (shape.isEmpty()) return null;
        AABB panel = shape.bounds();
        final double CENTER = 0.5;
        double x = CENTER, z = CENTER;
        // A panel at z 0 to 3/16 aims at z = (0.1875 + 1) / 2 = 0.59375. A panel at 13/16 to 1
        // aims at 0.8125 / 2 = 0.40625.
        if (panel.getXsize() < CENTER && panel.getZsize() >= CENTER)
            x = panel.minX < CENTER ? (panel.maxX + 1.0) * 0.5 : panel.minX * 0.5;
        else if (panel.getZsize() < CENTER && panel.getXsize() >= CENTER)
            z = panel.minZ < CENTER ? (panel.maxZ + 1.0) * 0.5 : panel.minZ * 0.5;
        else return null; // neither a thin x panel nor a thin z panel
        // y is the cell's floor, not its centre.
        return new Vec3(cell.getX() + x, cell.getY(), cell.getZ() + z);
    }

    public int radius() {
        return radius;
    }

    public int height() {
        return height;
    }

    /**
     * A cell is clear iff the body's whole footprint column is free of collision
     * shapes and fluid. Memoised.
     */
    public boolean fitsDry(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        byte cached = clearCache.get(key);
        if (cached != UNKNOWN) return cached == YES;
        boolean ok = true;
        // ok in the outer loop conditions ends the scan; the break only leaves the dy loop.
        for (int dx = -radius; dx <= radius && ok; dx++)
            for (int dz = -radius; dz <= radius && ok; dz++)
                for (int dy = 0; dy < height; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    // Any fluid blocks here, so a flooded cell never fits dry even when it has no
                    // collision shape.
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()
                            || !region.getFluidState(scan).isEmpty()) {
                        ok = false;
                        break;
                    }
                }
        clearCache.put(key, ok ? YES : NO);
        return ok;
    }

    /**
     * A cell is swimmable iff it holds water and the body's footprint column
     * holds no collision shape. Memoised.
     */
    public boolean fitsSwimming(int x, int y, int z) {
        long key = BlockPos.asLong(x, y, z);
        byte cached = swimCache.get(key);
        if (cached != UNKNOWN) return cached == YES;
        scan.set(x, y, z);
        // Only the base cell must hold water. The rest of the column may be air, so a surface cell
        // passes.
        boolean ok = region.getFluidState(scan).is(FluidTags.WATER);
        for (int dx = -radius; ok && dx <= radius; dx++)
            for (int dz = -radius; ok && dz <= radius; dz++)
                for (int dy = 0; dy < height; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()) {
                        ok = false;
                        break;
                    }
                }
        swimCache.put(key, ok ? YES : NO);
        return ok;
    }

    /**
     * A cell is wet-fitting iff it holds any fluid and the body's footprint
     * column holds no collision shape. Not memoised.
     */
    public boolean fitsWet(int x, int y, int z) {
        // Not cached, so every call reads the region again. Unlike fitsSwimming, any fluid counts,
        // lava included.
        scan.set(x, y, z);
        if (region.getFluidState(scan).isEmpty()) return false;
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int dy = 0; dy < height; dy++) {
                    scan.set(x + dx, y + dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()) return false;
                }
        return true;
    }

    /**
     * Whether the footprint from {@code yFrom} through {@code yTo}, centered on
     * {@code (x, z)}, is free of collision shapes.
     */
    public boolean columnClear(int x, int yFrom, int yTo, int z) {
        // Uses the shared cursor, so it must not run alongside another probe on the same instance.
        return columnClear(region, scan, radius, x, yFrom, yTo, z);
    }

    /** The column test over any {@link BlockGetter}, with a caller-supplied cursor and radius. */
    public static boolean columnClear(BlockGetter level, BlockPos.MutableBlockPos scan, int radius,
            int x, int yFrom, int yTo, int z) {
        // Both ends are inclusive. If yFrom is greater than yTo, nothing is checked and the result
        // is true.
        for (int y = yFrom; y <= yTo; y++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    scan.set(x + dx, y, z + dz);
                    if (!level.getBlockState(scan).getCollisionShape(level, scan).isEmpty())
                        return false;
                }
        return true;
    }

    /**
     * {@code true} if every cell from {@code y - depth} to {@code y - 1} beneath
     * the footprint is free of collision shapes and fluid.
     */
    public boolean clearBelow(int x, int y, int z, int depth) {
        // A depth of 0 or less checks nothing and returns true.
        for (int dy = 1; dy <= depth; dy++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    scan.set(x + dx, y - dy, z + dz);
                    if (!region.getBlockState(scan).getCollisionShape(region, scan).isEmpty()
                            || !region.getFluidState(scan).isEmpty())
                        return false;
                }
        return true;
    }

    /** Whether the block at {@code (x, y - 1, z)} carries a collision shape — a floor. */
    public boolean floorAt(int x, int y, int z) {
        // Only the centre cell is checked, not the full footprint.
        scan.set(x, y - 1, z);
        return !region.getBlockState(scan).getCollisionShape(region, scan).isEmpty();
    }

    /** The cost that marks a move as impossible. */
    public static float impossible() {
        return Float.POSITIVE_INFINITY;
    }

    /** Whether {@code cost} is the impossible cost — see {@link #impossible()}. */
    public static boolean isImpossible(float cost) {
        // NaN and negative infinity also count as impossible.
        return !Float.isFinite(cost);
    }
}
