package net.lannefen.liberanimalium.render.waves.simulation;

/**
 * Wave heightfield for one 64x64 cell chunk, kept on a 66x66 grid so that the stencil can read one
 * border cell past every interior edge. Three buffers are rotated each tick instead of being
 * reallocated.
 */
public class WaveSimulationChunk
{
    public final int x, z, y;
    public static final int SIZE = 64;        // Chunk Size (64x64)
    public static final int STRIDE = SIZE + 2;// Grid Size (66x66) Includes a 1-cell border on each side
    public static final int TOTAL_CELLS = STRIDE * STRIDE;

    // Water mask side length in blocks: the chunk's 16 blocks plus one neighbouring block on each side.
    // Each block covers 4x4 simulation cells; the mask is expanded onto the STRIDE grid in setWater.
    public static final int MASK_SIDE = 18;

    // Wave equation state (3 rotating buffers)
    private float[] hCurrent;   // h(x, y, t)
    private float[] hPrev;      // h(x, y, t - dt)
    private float[] hNext;      // (temporarily to calculate)

    // Water active mask
    // null = every cell is water (skip mask checks entirely)
    // otherwise = per-cell boolean array from mask expansion
    private boolean[] wet;      // wet map

    // Activity
    public boolean isActive = true;
    public boolean isDormant = false;
    public boolean isDirty = true;
    public boolean needsTextureClear = false;
    public boolean dry = false;
    public long maskMark;
    public float peak;

    private int idleTicks = 0;
    public long lastActivityTime;

    // Color
    public int biomeWaterColor = 0x3F76E4;

    public WaveSimulationChunk(int chunkX, int chunkZ, int chunkY)
    {
        super();
        this.x = chunkX;
        this.z = chunkZ;
        this.y = chunkY;
        this.hCurrent = new float[TOTAL_CELLS];
        this.hPrev = new float[TOTAL_CELLS];
        this.hNext = new float[TOTAL_CELLS];
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Sets the water mask from a (MASK_SIDE x MASK_SIDE) block grid, one boolean per block telling
     * whether it holds water, and expands it onto the STRIDE grid.
     */
    public void setWater(boolean[] blocks)
    {
        // full must hold for all 18x18 blocks, border ring included. any counts only the inner
        // 16x16 blocks, so water in the neighbours alone still leaves the chunk dry.
        boolean full = true, any = false;
        for (int bz = 0; bz < MASK_SIDE; ++bz)
        {
            for (int bx = 0; bx < MASK_SIDE; ++bx)
            {
                boolean open = blocks[bz * MASK_SIDE + bx];
                full &= open;
                if (open && bx > 0 && bx < MASK_SIDE - 1 && bz > 0 && bz < MASK_SIDE - 1)
                    any = true;
            }
        }

        if (full)
        {
            // Every block is water: nothing constrains the stencil, so the mask is skipped.
            this.wet = null;
        }
        else
        {
            boolean[] cells = new boolean[TOTAL_CELLS];
            // 64 / 16 = 4 simulation cells per block.
            int chunkSize = WaveSimulationChunk.SIZE / 16;
            // Simulation cell -> containing block; the border cells map to the neighbouring blocks.
            for (int cz = 0; cz < STRIDE; ++cz)
            {
                // floorDiv sends cell 0 to block 0 (floorDiv(-1,4) = -1, +1 = 0), where plain
                // division would give block 1. Cells 1..4 map to block 1, cell 64 to block 16 and
                // cell 65 to block 17, so every index stays inside the 18-block mask.
                int bz = Math.floorDiv(cz - 1, chunkSize) + 1;
                for (int cx = 0; cx < STRIDE; ++cx)
                {
                    int bx = Math.floorDiv(cx - 1, chunkSize) + 1;
                    // blocks must hold at least MASK_SIDE * MASK_SIDE = 324 entries.
                    boolean open = blocks[bz * MASK_SIDE + bx];
                    int c = cz * STRIDE + cx;
                    cells[c] = open;
                    // Solid cell keeps no energy, so it cannot leak a stale amplitude back later.
                    if (!open)
                    {
                        hCurrent[c] = 0.0f;
                        hPrev[c] = 0.0f;
                        hNext[c] = 0.0f;
                    }
                }
            }
            this.wet = cells;
        }

        // A chunk with no water in its interior is dry: put it to sleep and clear its texture once.
        if (!any && !this.dry)
        {
            // These flags are set only when the chunk turns dry, so the texture clear is asked for
            // once and not on every later mask update.
            this.dry = true;
            this.isDormant = true;
            this.needsTextureClear = true;
            this.isDirty = true;
        }
        // Water arrived in a chunk that was dry: clear the flag first, since wakeUp does nothing while dry.
        else if (any && this.dry)
        {
            this.dry = false;
            this.wakeUp();
        }
    }

    /**
     * A dormant chunk skips integration but keeps counting idle ticks. It is retired at tick 101,
     * the same limit the awake path uses.
     */
    public void tick()
    {
        if (this.isDormant)
        {
            // Not moving; retired after a long quiet spell.
            this.idleTicks++;
            if (this.idleTicks > 100)
            {
                this.isActive = false;
            }
            return;
        }

        // Damping per update.
        float damping = 0.935f;

        // Squared wave speed coefficient
        float wa = 0.17639999f;

        boolean[] w = this.wet;
        // Track the heightfield's live amplitude this step
        float maxvar = 0f;

        // Only the interior [1, SIZE] is integrated. A solid cell is held at rest, and every neighbour
        // read treats solid as reflective (reads back the centre, so it adds nothing to the Laplacian).
        for (int j = 1; j <= SIZE; j++)
        {
            // Because j runs from 1 to 64, r0 and r2 both land inside the bordered grid and never
            // go out of bounds.
            int r0 = (j - 1) * STRIDE;
            int r1 = j * STRIDE;
            int r2 = (j + 1) * STRIDE;
            for (int i = 1; i <= SIZE; i++)
            {
                int k = r1 + i;
                if (w != null && !w[k])
                {
                    this.hNext[k] = 0.0f;
                    continue;
                }
                float c = this.hCurrent[k];
                float n  = this.hCurrent[r0 + i];     // j-1, i
                float s  = this.hCurrent[r2 + i];   // j+1, i
                float e   = this.hCurrent[k - 1];                     // j, i-1
                float w_n = this.hCurrent[k + 1];                     // j, i+1
                float nw =  this.hCurrent[r0 + i - 1];       // j-1, i-1
                float ne =  this.hCurrent[r0 + i + 1];     // j-1, i+1
                float sw = this.hCurrent[r2 + i - 1];       // j+1, i-1
                float se = this.hCurrent[r2 + i + 1];     // j+1, i+1


                // Reflective solid boundary: a solid neighbour reads back the centre so it sums to zero in the sums below
                if (w != null)
                {
                    if (!w[r0 + i])   n   = c;
                    if (!w[r2 + i])   s   = c;
                    if (!w[k - 1])        e  = c;
                    if (!w[k + 1])        w_n = c;
                    if (!w[r0 + i - 1])   nw  = c;
                    if (!w[r0 + i + 1])   ne  = c;
                    if (!w[r2 + i - 1])   sw  = c;
                    if (!w[r2 + i + 1])   se  = c;
                }

                // The weights sum to 4*0.5 + 4*0.25 = 3, so a flat patch gives 0. This is why a
                // solid neighbour that reads back c adds nothing.
                float lap = 0.5f * (n + s + e + w_n) + 0.25f * (nw + ne + sw + se) - 3.0f * c;
                // This is a leapfrog step with the whole result damped. With c = prev = 1 and lap
                // = 0, v = 0.935, so even a flat raised surface sinks back toward 0.
                float v = (2.0f * c - this.hPrev[k] + wa * lap) * damping;

                this.hNext[k] = v;
                float a = Math.abs(v);
                if (a > maxvar)
                {
                    maxvar = a;
                }
            }
        }
        // After the swap, hNext holds the step before hPrev, which smoothedInto and risesInto rely
        // on. Border cells are never written here, so each buffer keeps whatever border it last
        // held.
        float[] tmp = this.hPrev;
        this.hPrev = this.hCurrent;
        this.hCurrent = this.hNext;
        this.hNext = tmp;

        // The peak covers only the interior water cells of this step.
        this.peak = maxvar;
        // Above this amplitude the surface still counts as moving.
        if (maxvar > 0.0015f)
        {
            this.idleTicks = 0;
            this.isDirty = true;
            this.lastActivityTime = System.currentTimeMillis();
        }
        else
        {
            // On idle tick 1 the texture is cleared, after tick 25 the chunk goes dormant, and
            // after tick 100 it is retired.
            this.idleTicks++;
            if (this.idleTicks == 1)
            {
                // Only on the first still tick the texture is cleared.
                this.needsTextureClear = true;
                this.isDirty = true;
            }
            // The surface has stopped: go dormant.
            else if (this.idleTicks > 25)
            {
                this.isDormant = true;
            }
            // Retire after a long quiet spell.
            if (this.idleTicks > 100)
            {
                this.isActive = false;
            }
        }
    }

    /**
     * Resets the idle count so that tick integrates again. It has no effect on a dry chunk.
     */
    public void wakeUp()
    {
        // A dry chunk has no live surface: keep it asleep.
        if (this.dry)
        {
            return;
        }
        this.isDormant = false;
        this.idleTicks = 0;
        this.isDirty = true;
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Whether an interior cell is water; border and out-of-range cells read false.
     */
    public boolean isWater(int localX, int localZ)
    {
        if (localX < 1 || localX > SIZE || localZ < 1 || localZ > SIZE)
        {
            return false;
        }
        return this.wet == null || this.wet[localZ * STRIDE + localX];
    }

    public void addImpulse(int localX, int localZ, float amplitude)
    {
        if (this.isWater(localX, localZ))
        {
            int idx = localZ * STRIDE + localX;
            this.hCurrent[idx] += amplitude;
            // Subtracting half from the previous step raises the velocity by 1.5 times the
            // amplitude. A resting cell hit with amplitude 1 becomes current 1, prev -0.5, rise
            // 1.5.
            this.hPrev[idx] -= amplitude * 0.5f;
            if (Math.abs(this.hCurrent[idx]) > this.peak) this.peak = Math.abs(hCurrent[idx]);
            this.wakeUp();
        }
    }

    public void addRadialImpulse(int localX, int localZ, float radius, float amplitude)
    {
        int maxDist = (int) Math.ceil(radius);
        float radiusSq = radius * radius;

        // The box is clamped to the interior 1..64, so border cells never receive an impulse.
        int startI = Math.max(1, localX - maxDist);
        int endI = Math.min(SIZE, localX + maxDist);
        int startJ = Math.max(1, localZ - maxDist);
        int endJ = Math.min(SIZE, localZ + maxDist);

        for (int j = startJ; j <= endJ; j++)
        {
            int row = j * STRIDE;
            float dy = j - localZ;
            for (int i = startI; i <= endI; i++)
            {
                float dx = i - localX;
                float distSq = dx * dx + dy * dy;
                // Impulses never reach solid cells
                if (distSq <= radiusSq && (this.wet == null || this.wet[row + i]))
                {
                    float dist = (float) Math.sqrt(distSq);
                    // Falloff is linear: 1 at the centre and 0 at the radius. At radius 4, a cell
                    // 2 away gets half the amplitude.
                    float falloff = 1.0f - (dist / radius);
                    float val = amplitude * falloff;
                    int idx = row + i;
                    this.hCurrent[idx] += val;
                    this.hPrev[idx] -= val * 0.5f;
                    if (Math.abs(this.hCurrent[idx]) > this.peak) this.peak = Math.abs(hCurrent[idx]);
                }
            }
        }
        // wakeUp runs even when no cell was in range or wet.
        this.wakeUp();
    }

    public float getHeight(int localX, int localZ)
    {
        if (localX < 1 || localX > SIZE || localZ < 1 || localZ > SIZE) return 0.0f;
        return this.hCurrent[localZ * STRIDE + localX];
    }

    public float getSmoothedHeight(int localX, int localZ)
    {
        if (localX < 1 || localX > SIZE || localZ < 1 || localZ > SIZE) return 0.0f;
        int idx = localZ * STRIDE + localX;
        return (this.hCurrent[idx] + this.hPrev[idx]) * 0.5f;
    }

    /** Instantaneous vertical velocity of a cell, in height units per update. */
    public float getRise(int localX, int localZ)
    {
        if (localX < 1 || localX > SIZE || localZ < 1 || localZ > SIZE) return 0.0f;
        int idx = localZ * STRIDE + localX;
        return this.hCurrent[idx] - this.hPrev[idx];
    }

    public void setBoundary(int x, int z, float height)
    {
        // The clamp covers the whole 66-cell grid with its border, so x = -5 writes cell 0 and x =
        // 70 writes cell 65.
        x = Math.max(0, Math.min(STRIDE - 1, x));
        z = Math.max(0, Math.min(STRIDE - 1, z));

        // Solid cells are not written
        int idx = z * STRIDE + x;
        if (this.wet != null && !this.wet[idx]) return;

        this.hCurrent[x + z * STRIDE] = height;
    }

    /**
     * Write the smoothed height field into a flat buffer.
     *
     * @param heights flat height buffer of TOTAL_CELLS entries
     * @param a render blend
     */
    public void smoothedInto(float[] heights, float a)
    {
        for (int k = 0; k < TOTAL_CELLS; k++)
        {
            float p = this.hNext[k];
            float c = this.hCurrent[k];
            // The older value blends toward hCurrent, then is averaged with hPrev. At a = 1 this
            // equals getSmoothedHeight; at a = 0 it averages the two older steps. Border cells are
            // written too.
            float h = (this.hPrev[k] + p + (c - p) * a) * 0.5f;
            heights[k] = h;
        }
    }

    /**
     * Per-cell vertical velocity of the smoothed surface, into a flat buffer.
     */
    public void risesInto(float[] rises)
    {
        // This is the change over two steps halved, meaning the mean per-step rise.
        for (int k = 0; k < TOTAL_CELLS; k++)
            rises[k] = (this.hCurrent[k] - this.hNext[k]) * 0.5f;
    }

    /**
     * Raw wet mask, or null when every cell is water.
     */
    public boolean[] waterCells()
    {
        // Returns the live array, so any write to it changes the mask.
        return this.wet;
    }
}
