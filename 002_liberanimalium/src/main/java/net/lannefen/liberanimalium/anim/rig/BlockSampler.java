/*
 * Collects collision boxes near an area for one entity, caching each cell's block state and
 * collision shape inside an optional grid window. begin must come first: it fixes the level and
 * collision context and lays the window out as flat arrays, which gather then reaches through
 * cell, state and shape, each checking the memo before reading the world. The arrays, one mutable
 * position and the last chunk looked up are shared by every call. gather also sets two flags that
 * lastGatherVolatile and lastGatherContextual report until the next gather.
 */
package net.lannefen.liberanimalium.anim.rig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * Reads block states and collision shapes for one entity, memoising them per cell inside an
 * optional grid window; cells outside it are read live.
 */
public final class BlockSampler {
    /* Largest window that gets a memo; a larger one is read live. */
    private static final int MAX_WINDOW_CELLS = 65536;

    private Level level;
    private CollisionContext context;
    /**
     * Window origin and size in cells; w of 0 marks no window, so every cell reads live.
     */
    private int x0, y0, z0, w, h, d;
    /**
     * Per-cell flag: nonzero once states holds a read for that cell, even a null one.
     */
    private byte[] read = new byte[0];
    private BlockState[] states = new BlockState[0];
    private VoxelShape[] shapes = new VoxelShape[0];
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private BlockGetter chunk;
    private long chunkKey;
    private boolean sawDynamic;
    private boolean sawContextual;

    /** Arm with this entity's context and grid window. A null or oversized window keeps the live read. */
    public BlockSampler begin(Entity entity, AABB window) {
        this.level = entity.level();
        this.context = CollisionContext.of(entity);
        this.chunk = null;
        this.w = this.h = this.d = 0;
        if (window != null) {
            int ax = Mth.floor(window.minX);
            int bx = Mth.floor(window.maxX);
            int ay = Mth.floor(window.minY);
            int by = Mth.floor(window.maxY);
            int az = Mth.floor(window.minZ);
            int bz = Mth.floor(window.maxZ);
            // Counted in long so a huge window cannot overflow; a window whose max floors below
            // its min gives a count of 0 or less and stays live.
            long cells = (long) (bx - ax + 1) * (by - ay + 1) * (bz - az + 1);
            if (cells > 0 && cells <= MAX_WINDOW_CELLS) {
                this.x0 = ax;
                this.y0 = ay;
                this.z0 = az;
                this.w = bx - ax + 1;
                this.h = by - ay + 1;
                this.d = bz - az + 1;
                int n = (int) cells;
                // The arrays only grow. On reuse just the read flags are cleared; stale states and
                // shapes entries are harmless because state overwrites both on a cell's first
                // read.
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
     * Collision boxes of every block shape that touches {@code area}; each touching shape is
     * returned whole, not cut to the area.
     */
    public List<AABB> gather(AABB area) {
        // Reset here so both flags describe only this gather.
        this.sawDynamic = false;
        this.sawContextual = false;
        List<AABB> boxes = new ArrayList<>();
        VoxelShape regionShape = null;
        // Bounds reach one cell past every cell the area touches, with a small epsilon so an area
        // edge lying exactly on a block face still counts that block. Example: minX 0.5 gives
        // floor(0.4999999) - 1 = -1.
        int ax = Mth.floor(area.minX - 1.0E-7D) - 1;
        int bx = Mth.floor(area.maxX + 1.0E-7D) + 1;
        int ay = Mth.floor(area.minY - 1.0E-7D) - 1;
        int by = Mth.floor(area.maxY + 1.0E-7D) + 1;
        int az = Mth.floor(area.minZ - 1.0E-7D) - 1;
        int bz = Mth.floor(area.maxZ + 1.0E-7D) + 1;
        for (int cz = az; cz <= bz; cz++) {
            for (int cy = ay; cy <= by; cy++) {
                for (int cx = ax; cx <= bx; cx++) {
                    // Cells on the outer ring: faces count only for large collision shapes,
                    // edges only for moving pistons, corners never.
                    int edges = (cx == ax || cx == bx ? 1 : 0) + (cy == ay || cy == by ? 1 : 0) + (cz == az || cz == bz ? 1 : 0);
                    if (edges == 3) {
                        continue;
                    }
                    int cell = cell(cx, cy, cz);
                    BlockState state = state(cell, cx, cy, cz);
                    // A null state means the chunk was unavailable; that cell is skipped.
                    if (state == null || (edges == 1 && !state.hasLargeCollisionShape()) || (edges == 2 && !state.is(Blocks.MOVING_PISTON))) {
                        continue;
                    }
                    if (state.getBlock().hasDynamicShape()) {
                        sawDynamic = true;
                    }
                    if (state.getBlock() instanceof ScaffoldingBlock
                            || state.getBlock() instanceof PowderSnowBlock) {
                        sawContextual = true;
                    }
                    VoxelShape shape = shape(cell, cx, cy, cz, state);
                    // Identity check against the shared full-cube shape: its one box is built
                    // directly and kept only if it meets the area.
                    if (shape == Shapes.block()) {
                        if (area.intersects(cx, cy, cz, cx + 1.0, cy + 1.0, cz + 1.0)) {
                            boxes.add(new AABB(cx, cy, cz, cx + 1.0, cy + 1.0, cz + 1.0));
                        }
                    } else {
                        VoxelShape moved = shape.move(cx, cy, cz);
                        if (!moved.isEmpty()) {
                            if (regionShape == null) {
                                // Built lazily, once per gather, only when a non-cube shape needs
                                // the overlap test.
                                regionShape = Shapes.create(area);
                            }
                            if (Shapes.joinIsNotEmpty(moved, regionShape, BooleanOp.AND)) {
                                // Every box of the overlapping shape is added, including parts
                                // lying outside the area.
                                boxes.addAll(moved.toAabbs());
                            }
                        }
                    }
                }
            }
        }
        return boxes;
    }

    public boolean lastGatherVolatile() {
        return sawDynamic;
    }

    public boolean lastGatherContextual() {
        return sawContextual;
    }

    private int cell(int x, int y, int z) {
        int cx = x - x0;
        int cy = y - y0;
        int cz = z - z0;
        // Returns -1 for no window or an outside cell, which callers treat as do not memoise.
        // Example: window (10,64,20) to (11,65,22) gives w 2, h 2, d 3; cell(11,65,21) is
        // (1*2+1)*2+1 = 7.
        if (w == 0 || cx < 0 || cy < 0 || cz < 0 || cx >= w || cy >= h || cz >= d) {
            return -1;
        }
        // X varies fastest, then Y, then Z, matching gather's loop order.
        return (cz * h + cy) * w + cx;
    }

    private BlockState state(int cell, int x, int y, int z) {
        if (cell >= 0 && read[cell] != 0) {
            return states[cell];
        }
        // Keep the last chunk; neighbouring cells usually share it.
        long key = ChunkPos.asLong(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
        // The cached chunk is swapped only when the column key changes, so a run of cells in one
        // chunk costs one lookup.
        if (chunk == null || chunkKey != key) {
            chunk = level.getChunkForCollisions(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
            chunkKey = key;
        }
        BlockState state = chunk == null ? null : chunk.getBlockState(pos.set(x, y, z));
        if (cell >= 0) {
            read[cell] = 1;
            states[cell] = state;
            // The shape slot is cleared so shape computes it afresh for this state instead of
            // reusing one left from an earlier window.
            shapes[cell] = null;
        }
        return state;
    }

    private VoxelShape shape(int cell, int x, int y, int z, BlockState state) {
        if (cell >= 0 && shapes[cell] != null) {
            return shapes[cell];
        }
        // Uses the context from begin; pos is the shared mutable position, so it is set again here
        // rather than trusting state's last value.
        VoxelShape shape = state.getCollisionShape(level, pos.set(x, y, z), context);
        if (cell >= 0) {
            shapes[cell] = shape;
        }
        return shape;
    }

}
