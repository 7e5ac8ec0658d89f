/*
 * Keeps a singleton, client-side registry of wave-simulation chunks keyed by chunk coordinates,
 * and advances them once per tick. Each step, stale chunks are dropped, changed water is re-read,
 * chunks exchange edge heights, crests near the camera spawn spray, and edge energy wakes or
 * queues neighbours. Newly queued chunks are added only after the iteration ends. Public force
 * methods (wakes, radial splashes, point impulses) turn world coordinates into a chunk and a
 * simulation pixel, creating and reading the chunk on first touch. getVisibleChunks hands the
 * renderer the chunks near the camera.
 */
package net.lannefen.liberanimalium.render.waves;

import static net.lannefen.liberanimalium.render.waves.WaveConstants.BLOCKS_PER_CHUNK;
import static net.lannefen.liberanimalium.render.waves.WaveConstants.PIXELS_PER_BLOCK;
import static net.lannefen.liberanimalium.render.waves.WaveConstants.SIMULATION_RESOLUTION;
import static net.lannefen.liberanimalium.render.waves.WaveConstants.WATER_HEIGHT_OFFSET;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.lannefen.liberanimalium.anim.rig.BlockChanges;
import net.lannefen.liberanimalium.render.vfx.WaterSpray;
import net.lannefen.liberanimalium.render.waves.simulation.WaveSimulationChunk;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class FaunaWaveManager {
    private static final FaunaWaveManager INSTANCE = new FaunaWaveManager();
    /**
     * Keyed by key(cx, cy, cz), so each vertical block layer of a chunk column is a separate
     * entry.
     */
    private final Long2ObjectMap<WaveSimulationChunk> activeChunks = new Long2ObjectOpenHashMap<>();
    /**
     * Reused by getVisibleChunks and cleared on each call.
     */
    private final List<WaveSimulationChunk> renderList = new ArrayList<>();

    private FaunaWaveManager() {
    }

    public static FaunaWaveManager getInstance() {
        return INSTANCE;
    }

    /**
     * Packs the chunk coordinates with BlockPos.asLong; note the x, y, z order here against the x,
     * z, y order of the WaveSimulationChunk constructor.
     */
    public static long key(int cx, int cy, int cz) {
        return BlockPos.asLong(cx, cy, cz);
    }

    public static long key(WaveSimulationChunk c) {
        return key(c.x, c.y, c.z);
    }

    public boolean hasChunk(long key) {
        return activeChunks.containsKey(key);
    }

    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || activeChunks.isEmpty()) {
            return;
        }
        // The timing section is closed in finally so it still ends if step throws.
        long clockToken = CLOCK.start();
        try {
            step(mc);
        } finally {
            CLOCK.end(clockToken);
        }
    }

    private void step(Minecraft mc) {
        List<WaveSimulationChunk> chunksToCreate = new ArrayList<>();

        // One budget shared by all chunks in this step, so at most CREST_BUDGET sprays are spawned
        // per tick in total.
        int sprayBudget = CREST_BUDGET;
        var iterator = activeChunks.long2ObjectEntrySet().iterator();
        while (iterator.hasNext()) {
            WaveSimulationChunk chunk = iterator.next().getValue();

            if (!chunk.isActive) {
                // Removal goes through the iterator so the map is not changed behind the running
                // loop.
                iterator.remove();
                continue;
            }

            if (!chunk.isDormant) {
                if (mc.level != null && waterChanged(chunk)) {
                    readWater(chunk, mc.level);
                }
                // Dormancy is checked again after the water read, so boundaries are synced only if
                // the chunk is still awake.
                if (!chunk.isDormant) {
                    syncBoundaries(chunk);
                }
            }
            chunk.tick();

            if (!chunk.isDormant && sprayBudget > 0) {
                sprayBudget = sprayCrests(chunk, sprayBudget);
            }

            if (!chunk.isDormant) {
                collectNeighboringChunks(chunk, chunksToCreate);
            }
        }

        // Neighbours are added here rather than inside the loop to avoid changing activeChunks
        // while iterating it; two chunks can queue the same neighbour, so the key is checked
        // again.
        for (WaveSimulationChunk newChunk : chunksToCreate) {
            long chunkKey = key(newChunk);
            if (activeChunks.containsKey(chunkKey)) {
                continue;
            }
            if (mc.level != null) {
                readWater(newChunk, mc.level);
            }
            activeChunks.put(chunkKey, newChunk);
        }

        // A second sync pass lets chunks just added and their neighbours see each other's edges
        // before the next tick.
        for (WaveSimulationChunk chunk : activeChunks.values()) {
            if (!chunk.isDormant) {
                syncBoundaries(chunk);
            }
        }
    }

    private static boolean waterChanged(WaveSimulationChunk chunk) {
        // Covers the chunk plus a one-block border and the layer above, matching what readWater
        // samples; for chunk.x = 2 the x range is 31 to 48.
        int x0 = chunk.x << 4;
        int z0 = chunk.z << 4;
        return BlockChanges.changedSince(chunk.maskMark,
                x0 - 1, chunk.y, z0 - 1, x0 + 16, chunk.y + 1, z0 + 16);
    }

    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    private void readWater(WaveSimulationChunk chunk, ClientLevel level) {
        // One block of border on each side of the chunk
        int side = BLOCKS_PER_CHUNK + 2;
        // Row-major 18 × 18 grid (324 cells), index bz * side + bx, with index 0 at block (x0,
        // z0), one block outside the chunk's corner.
        boolean[] blocks = new boolean[side * side];
        int x0 = (chunk.x << 4) - 1;
        int z0 = (chunk.z << 4) - 1;
        for (int bz = 0; bz < side; bz++) {
            for (int bx = 0; bx < side; bx++) {
                probe.set(x0 + bx, chunk.y, z0 + bz);
                FluidState here = level.getFluidState(probe);
                // A cell counts as open water only if it is a water source whose block above is
                // not water, i.e. a surface cell.
                boolean open = here.is(FluidTags.WATER) && here.isSource();
                if (open) {
                    // probe is reused: setY moves it up here, and the next set call resets all
                    // three coordinates.
                    probe.setY(chunk.y + 1);
                    open = !level.getFluidState(probe).is(FluidTags.WATER);
                }
                blocks[bz * side + bx] = open;
            }
        }
        // The mark is taken after reading so waterChanged only reports block changes made after
        // this snapshot.
        chunk.maskMark = BlockChanges.mark();
        chunk.setWater(blocks);
    }

    private static final PerfClock.Section CLOCK = PerfClock.client("waves.step");

    private static final float CREST = 0.6F;

    private static final float CREST_CHANCE = 0.04F;

    private static final int CREST_BUDGET = 16;

    private static final int CREST_RANGE_CHUNKS = 3;

    private int sprayCrests(WaveSimulationChunk chunk, int budget) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return budget;
        }

        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // The camera must be within CREST_RANGE_CHUNKS chunks on both axes, a square and not a
        // circle.
        if (Math.abs(chunk.x - (Mth.floor(camera.x) >> 4)) > CREST_RANGE_CHUNKS
                || Math.abs(chunk.z - (Mth.floor(camera.z) >> 4)) > CREST_RANGE_CHUNKS) {
            return budget;
        }

        final int resolution = SIMULATION_RESOLUTION;

        // Only odd pixels 1, 3, ..., 63 are sampled, 32 × 32 points, and both loops stop once the
        // budget reaches zero.
        for (int z = 1; z <= resolution && budget > 0; z += 2) {
            for (int x = 1; x <= resolution && budget > 0; x += 2) {
                float height = chunk.getSmoothedHeight(x, z);
                if (height < CREST) continue;

                float rise = chunk.getRise(x, z);
                if (rise <= 0.0F) continue;

                // The chance grows with height above the crest and is capped at CREST_CHANCE:
                // height 0.6 gives 0.04 × 0.25 = 0.01, and height 1.05 gives 0.25 + 0.75 = 1, so
                // 0.04.
                float chance = CREST_CHANCE * Math.min(1.0F, 0.25F + (height - CREST) / CREST);
                if (level.random.nextFloat() >= chance) continue;

                // Pixel indices start at 1 past the border cell, so (x - 0.5) / 4 is the pixel
                // centre: x = 1 lands 0.125 blocks into the chunk.
                double px = chunk.x * (double) BLOCKS_PER_CHUNK
                        + (x - 0.5) / PIXELS_PER_BLOCK;
                double pz = chunk.z * (double) BLOCKS_PER_CHUNK
                        + (z - 0.5) / PIXELS_PER_BLOCK;
                WaterSpray.crest(level, px, chunk.y + WATER_HEIGHT_OFFSET, pz, rise);
                budget--;
            }
        }
        return budget;
    }

    private void collectNeighboringChunks(WaveSimulationChunk chunk, List<WaveSimulationChunk> chunksToCreate) {
        int resolution = SIMULATION_RESOLUTION;
        float threshold = 0.04F;

        // Row z = 1 is the north edge (neighbour z - 1) and row z = resolution the south edge;
        // columns x = 1 and x = resolution are the west and east edges.
        if (checkBoundaryEnergy(chunk, 1, resolution, threshold, false, 1)) {
            wakeOrQueueNeighbor(chunk.x, chunk.z - 1, chunk.y, chunksToCreate);
        }
        if (checkBoundaryEnergy(chunk, 1, resolution, threshold, false, resolution)) {
            wakeOrQueueNeighbor(chunk.x, chunk.z + 1, chunk.y, chunksToCreate);
        }
        if (checkBoundaryEnergy(chunk, 1, resolution, threshold, true, 1)) {
            wakeOrQueueNeighbor(chunk.x - 1, chunk.z, chunk.y, chunksToCreate);
        }
        if (checkBoundaryEnergy(chunk, 1, resolution, threshold, true, resolution)) {
            wakeOrQueueNeighbor(chunk.x + 1, chunk.z, chunk.y, chunksToCreate);
        }
    }

    /**
     * When isVerticalCol is true it scans column x = fixedCoord over z, otherwise row z =
     * fixedCoord over x, returning on the first |height| above threshold.
     */
    private boolean checkBoundaryEnergy(WaveSimulationChunk chunk, int start, int end, float threshold, boolean isVerticalCol, int fixedCoord) {
        if (isVerticalCol) {
            for (int z = start; z <= end; z++) {
                if (Math.abs(chunk.getHeight(fixedCoord, z)) > threshold) return true;
            }
        } else {
            for (int x = start; x <= end; x++) {
                if (Math.abs(chunk.getHeight(x, fixedCoord)) > threshold) return true;
            }
        }
        return false;
    }

    private void wakeOrQueueNeighbor(int cx, int cz, int cy, List<WaveSimulationChunk> chunksToCreate) {
        WaveSimulationChunk existing = activeChunks.get(key(cx, cy, cz));
        if (existing != null) {
            if (existing.isDormant) {
                existing.wakeUp();
            }
        } else {
            // The new chunk is only queued; step adds it and reads its water after iteration,
            // skipping duplicates.
            WaveSimulationChunk newChunk = new WaveSimulationChunk(cx, cz, cy);
            chunksToCreate.add(newChunk);
        }
    }

    private WaveSimulationChunk neighbour(WaveSimulationChunk chunk, int dx, int dz) {
        WaveSimulationChunk n = activeChunks.get(key(chunk.x + dx, chunk.y, chunk.z + dz));
        // Missing and dry neighbours both give null, so no boundary is copied from them.
        return (n != null && !n.dry) ? n : null;
    }

    /**
     * Border cells 0 and s + 1 of this chunk receive the nearest interior row or column of each
     * neighbour, e.g. the north neighbour's row s fills row 0; the corner cells take a single
     * value from each diagonal neighbour.
     */
    private void syncBoundaries(WaveSimulationChunk chunk) {
        int s = SIMULATION_RESOLUTION;

        WaveSimulationChunk n = neighbour(chunk, 0, -1);
        if (n != null) for (int x = 1; x <= s; x++) chunk.setBoundary(x, 0, n.getHeight(x, s));

        WaveSimulationChunk sN = neighbour(chunk, 0, 1);
        if (sN != null) for (int x = 1; x <= s; x++) chunk.setBoundary(x, s + 1, sN.getHeight(x, 1));

        WaveSimulationChunk w = neighbour(chunk, -1, 0);
        if (w != null) for (int z = 1; z <= s; z++) chunk.setBoundary(0, z, w.getHeight(s, z));

        WaveSimulationChunk e = neighbour(chunk, 1, 0);
        if (e != null) for (int z = 1; z <= s; z++) chunk.setBoundary(s + 1, z, e.getHeight(1, z));

        WaveSimulationChunk nw = neighbour(chunk, -1, -1);
        if (nw != null) chunk.setBoundary(0, 0, nw.getHeight(s, s));

        WaveSimulationChunk ne = neighbour(chunk, 1, -1);
        if (ne != null) chunk.setBoundary(s + 1, 0, ne.getHeight(1, s));

        WaveSimulationChunk sw = neighbour(chunk, -1, 1);
        if (sw != null) chunk.setBoundary(0, s + 1, sw.getHeight(s, 1));

        WaveSimulationChunk se = neighbour(chunk, 1, 1);
        if (se != null) chunk.setBoundary(s + 1, s + 1, se.getHeight(1, 1));
    }

    /**
     * Unlike wakeOrQueueNeighbor, this inserts into activeChunks immediately, reading water first
     * when a level exists.
     */
    private WaveSimulationChunk getOrCreateChunk(int cx, int cz, int cy) {
        long chunkKey = key(cx, cy, cz);
        WaveSimulationChunk chunk = activeChunks.get(chunkKey);
        if (chunk == null) {
            chunk = new WaveSimulationChunk(cx, cz, cy);
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                readWater(chunk, level);
            }
            activeChunks.put(chunkKey, chunk);
        }
        return chunk;
    }

    public void addWakeSlice(Vec3 previousPos, Vec3 currentPos, float bodyWidthBlocks, float strength, double speed) {
        double distance = previousPos.distanceTo(currentPos);
        // Jumps over 32 blocks are ignored rather than drawn as a wake across the gap.
        if (distance > 32.0) return;

        if (distance < 0.01) {
            return;
        }

        Vec3 direction = currentPos.subtract(previousPos).normalize();
        // Horizontal perpendicular to the motion: direction turned 90 degrees about the y axis.
        Vec3 side = new Vec3(-direction.z, 0, direction.x);

        // About one sample per quarter block; the loop is inclusive, so distance 1.3 gives steps =
        // 6, a step of about 0.217 blocks and 7 samples.
        int steps = Math.max(1, (int)Math.ceil(distance * 4.0));
        Vec3 step = currentPos.subtract(previousPos).scale(1.0 / steps);

        float halfW = bodyWidthBlocks * 0.5f;
        // Speed gain reaches its cap of 2 at speed 2.5.
        float speedGain = Math.min(2.0f, (float)speed * 0.8f);
        // The path itself is pushed down, while the flanks are pushed up by rowLift.
        float keelForce  = -strength * speedGain;
        float rowLift    =  strength * speedGain * 0.9f;

        for (int i = 0; i <= steps; i++) {
            Vec3 samplePoint = previousPos.add(step.scale(i));
            addWaveForce(samplePoint.x, samplePoint.y, samplePoint.z, keelForce);

            // Side impulses need a body wider than 0.6 blocks; each side gets a push at halfW ±
            // 0.1 of 0.5 to 1.5 times rowLift, and a second push 0.25 blocks further out at 60
            // percent.
            if (halfW > 0.3f) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    float benchForce = rowLift * (0.5f + random.nextFloat());
                    float jitter = (random.nextFloat() - 0.5f) * 0.2f;
                    float r = sign * (halfW + jitter);

                    addWaveForce(samplePoint.x + side.x * r, samplePoint.y, samplePoint.z + side.z * r, benchForce);
                    addWaveForce(samplePoint.x + side.x * (r + sign * 0.25), samplePoint.y, samplePoint.z + side.z * (r + sign * 0.25), benchForce * 0.6f);
                }
            }
        }
    }

    private final Random random = new Random();

    public void addRadialForce(double x, double y, double z, float radiusBlocks, float force) {
        // Forces under 0.6 in magnitude are stamped once at full strength.
        if (Math.abs(force) < 0.6F) {
            stampRadial(x, y, z, radiusBlocks, force);
            return;
        }
        stampRadial(x, y, z, radiusBlocks, force * 0.35F);
        // A strong force is split into a 35 percent core plus 5 to 14 scattered splashes; radius
        // 1.5 gives round(9.0) = 9.
        int n = net.minecraft.util.Mth.clamp(Math.round(radiusBlocks * 6.0F), 5, 14);
        for (int i = 0; i < n; i++) {
            double theta = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads splash centres evenly over the area of a disc of radius 1.1
            // × radiusBlocks.
            double dist  = Math.sqrt(random.nextDouble()) * radiusBlocks * 1.1;
            float  r     = Math.max(0.3F, radiusBlocks * (0.2F + random.nextFloat() * 0.25F));
            // Each splash takes 30 to 80 percent of the force, and about one in four is inverted.
            float  f     = force * (0.3F + random.nextFloat() * 0.5F)
                    * (random.nextFloat() < 0.25F ? -1.0F : 1.0F); // splash back
            stampRadial(x + Math.cos(theta) * dist, y, z + Math.sin(theta) * dist, r, f);
        }
    }

    private void stampRadial(double x, double y, double z, float radiusBlocks, float force) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        int cx = bx >> 4;
        int cz = bz >> 4;
        // The floored y picks the vertical layer of the chunk that receives the impulse.
        WaveSimulationChunk chunk = getOrCreateChunk(cx, cz, by);

        float pixelRadius = radiusBlocks * PIXELS_PER_BLOCK;
        chunk.addRadialImpulse(local(x, cx), local(z, cz), pixelRadius, force);
    }

    public void addWaveForce(double x, double y, double z, float force) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        int cx = bx >> 4;
        int cz = bz >> 4;
        WaveSimulationChunk chunk = getOrCreateChunk(cx, cz, by);
        chunk.addImpulse(local(x, cx), local(z, cz), force);
    }

    /**
     * Maps a world coordinate to a pixel index 1..64 inside the chunk: x = 37.3 in chunk 2 gives
     * (37.3 - 32) × 4 = 21.2, truncated to 21, plus 1 = 22. The offset is non-negative, so
     * truncation equals floor.
     */
    static int local(double coordinate, int chunk) {
        // Block offset within the chunk in simulation pixels, shifted past the border cell
        return (int) ((coordinate - chunk * 16) * 4.0) + 1;
    }

    /**
     * Selects chunks within 6 chunks of the camera entity on x and z at any height; the returned
     * list is shared and is overwritten by the next call.
     */
    public List<WaveSimulationChunk> getVisibleChunks(Camera camera) {
        renderList.clear();
        BlockPos camPos = camera.getEntity().blockPosition();
        int camChunkX = camPos.getX() >> 4;
        int camChunkZ = camPos.getZ() >> 4;
        for (WaveSimulationChunk chunk : activeChunks.values()) {
            if (Math.abs(chunk.x - camChunkX) <= 6 && Math.abs(chunk.z - camChunkZ) <= 6) {
                renderList.add(chunk);
            }
        }
        return renderList;
    }

    public void reset() {
        activeChunks.clear();
    }
}
