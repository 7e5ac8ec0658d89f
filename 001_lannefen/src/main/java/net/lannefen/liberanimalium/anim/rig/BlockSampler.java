package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lannefen.liberanimalium.anim.core.math.Box;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PowderSnowBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gathers block collision boxes for an entity, caching block states and collision shapes
 * per cell of a window set in {@link #begin}. An absent or oversized
 * (&gt; {@link #MAX_WINDOW_CELLS}) window is gathered straight off the level, uncached.
 */
public final class BlockSampler {
    /** Cache window bound in cells; above it the gather runs straight off the level. */
    private static final int MAX_WINDOW_CELLS = 1 << 16;

    private Level level;
    private CollisionContext context;
    /** The cached window origin and dimensions in blocks; {@code w = h = d = 0} = uncached. */
    private int x0, y0, z0, w, h, d;
    /** Per cell of the window: cell read / block state / shape (parallel arrays). */
    private byte[] read = new byte[0];
    private BlockState[] states = new BlockState[0];
    private VoxelShape[] shapes = new VoxelShape[0];
    /** Reused position for block lookups. */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /** Last chunk fetched, reused while lookups stay in the same chunk. */
    private BlockGetter chunk;
    private long chunkKey;
    /** Set when the latest gather met a block with a dynamic shape. */
    private boolean sawDynamic;
    /** Set when the latest gather met scaffolding or powder snow. */
    private boolean sawContextual;

    /**
     * Point the sampler at the entity's level with the caches sized for {@code window}
     * (null &rarr; uncached). Returns {@code this}.
     */
    public BlockSampler begin(Entity entity, Box window) {
        level = entity.level();
        context = CollisionContext.of(entity);
        chunk = null;
        // Reset to uncached first, so a null, inverted or oversized window leaves the sampler
        // uncached.
        w = h = d = 0;
        if (window != null) {
            int ax = Mth.floor(window.minX), bx = Mth.floor(window.maxX);
            int ay = Mth.floor(window.minY), by = Mth.floor(window.maxY);
            int az = Mth.floor(window.minZ), bz = Mth.floor(window.maxZ);
            // The max corner is floored and included, hence the +1. A window from 0.5 to 2.5
            // covers cells 0..2, which is 3 wide. Using long keeps the product from overflowing,
            // and cells > 0 rejects inverted windows.
            long cells = (long) (bx - ax + 1) * (by - ay + 1) * (bz - az + 1);
            if (cells > 0 && cells <= MAX_WINDOW_CELLS) {
                x0 = ax; y0 = ay; z0 = az;
                w = bx - ax + 1; h = by - ay + 1; d = bz - az + 1;
                int n = (int) cells;
                // The arrays only grow. On reuse, only read is cleared. Stale states are ignored
                // until read is set, and state() nulls the stale shape when it fills a cell.
                if (read.length < n) {
                    read = new byte[n];
                    states = new BlockState[n];
                    shapes = new VoxelShape[n];
                } else {
                    Arrays.fill(read, 0, n, (byte) 0);
                }
            }
        }
        return this;
    }

    /**
     * Every block collision box crossing {@code region}. A one-block border around the
     * region is scanned as well; each returned box owns its coordinates.
     */
    public List<Box> gather(Box region) {
        sawDynamic = false;
        sawContextual = false;
        List<Box> boxes = new ArrayList<>();
        VoxelShape regionShape = null;
        // The 1e-7 margin pulls in a neighbour whose face lies exactly on a region edge, and the
        // -1/+1 adds the border. Example: minX 3.0 gives floor(2.9999999) - 1 = 1.
        int ax = Mth.floor(region.minX - 1.0e-7) - 1, bx = Mth.floor(region.maxX + 1.0e-7) + 1;
        int ay = Mth.floor(region.minY - 1.0e-7) - 1, by = Mth.floor(region.maxY + 1.0e-7) + 1;
        int az = Mth.floor(region.minZ - 1.0e-7) - 1, bz = Mth.floor(region.maxZ + 1.0e-7) + 1;
        for (int z = az; z <= bz; z++)
            for (int y = ay; y <= by; y++)
                for (int x = ax; x <= bx; x++) {
                    // Number of axes on which this cell lies on the border: border corners
                    // are skipped, border edges count only for moving pistons, border faces
                    // only for blocks with a large collision shape.
                    int edges = (x == ax || x == bx ? 1 : 0) + (y == ay || y == by ? 1 : 0)
                            + (z == az || z == bz ? 1 : 0);
                    if (edges == 3) continue;
                    int cell = cell(x, y, z);
                    BlockState state = state(cell, x, y, z);
                    // No chunk loaded for collisions here.
                    if (state == null) continue;
                    if (edges == 1 && !state.hasLargeCollisionShape()) continue;
                    if (edges == 2 && !state.is(Blocks.MOVING_PISTON)) continue;
                    if (state.getBlock().hasDynamicShape()) sawDynamic = true;
                    if (state.getBlock() instanceof ScaffoldingBlock || state.getBlock() instanceof PowderSnowBlock)
                        sawContextual = true;
                    VoxelShape shape = shape(cell, x, y, z, state);
                    // Reference test against the full-cube shape. Full cubes skip the move and the
                    // shape join and use a plain box overlap test.
                    if (shape == Shapes.block()) {
                        if (region.intersects(x, y, z, x + 1.0, y + 1.0, z + 1.0))
                            boxes.add(new Box(x, y, z, x + 1.0, y + 1.0, z + 1.0));
                    } else {
                        VoxelShape moved = shape.move(x, y, z);
                        if (moved.isEmpty()) continue;
                        // Region shape built lazily, once per gather.
                        if (regionShape == null)
                            regionShape = Shapes.create(region.minX, region.minY, region.minZ,
                                    region.maxX, region.maxY, region.maxZ);
                        // Keep only shapes that actually overlap the region, not just its block
                        // cells.
                        if (!Shapes.joinIsNotEmpty(moved, regionShape, BooleanOp.AND)) continue;
                        for (AABB a : moved.toAabbs())
                            boxes.add(new Box(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ));
                    }
                }
        return boxes;
    }

    /** Did the latest gather meet a block with a dynamic shape? */
    public boolean lastGatherVolatile() { return sawDynamic; }

    /** Did the latest gather meet scaffolding or powder snow? */
    public boolean lastGatherContextual() { return sawContextual; }

    /** Window index of block {@code (x,y,z)}, or -1 when uncached or outside. */
    private int cell(int x, int y, int z) {
        int cx = x - x0, cy = y - y0, cz = z - z0;
        if (w == 0 || cx < 0 || cy < 0 || cz < 0 || cx >= w || cy >= h || cz >= d) return -1;
        return (cz * h + cy) * w + cx;
    }

    private BlockState state(int cell, int x, int y, int z) {
        if (cell >= 0 && read[cell] != 0) return states[cell];
        // One key per 16-block column, from the section coordinates of x and z.
        long key = ChunkPos.asLong(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // Refetch only when the column changes. A null chunk is fetched again on every lookup.
        if (chunk == null || chunkKey != key) {
            chunk = level.getChunkForCollisions(SectionPos.blockToSectionCoord(x),
                    SectionPos.blockToSectionCoord(z));
            chunkKey = key;
        }
        // No chunk means a null state. Inside the window that null is cached for the rest of this
        // begin().
        BlockState state = chunk == null ? null : chunk.getBlockState(pos.set(x, y, z));
        if (cell >= 0) { read[cell] = 1; states[cell] = state; shapes[cell] = null; }
        return state;
    }

    private VoxelShape shape(int cell, int x, int y, int z, BlockState state) {
        // A null entry means the shape has not been computed yet for this begin().
        if (cell >= 0 && shapes[cell] != null) return shapes[cell];
        // Set pos again here, because other lookups may have moved it since state() used it.
        VoxelShape shape = state.getCollisionShape(level, pos.set(x, y, z), context);
        if (cell >= 0) shapes[cell] = shape;
        return shape;
    }

    /** One uncached gather of the collision boxes crossing {@code region}. */
    public static List<Box> blocks(Entity entity, Box region) {
        // A fresh sampler each call, so nothing is shared or cached between calls.
        return new BlockSampler().begin(entity, null).gather(region);
    }
}
