/*
 * Draws each visible wave chunk as a grid of textured quads, one per water cell, and raises them
 * into relief where the waves are tall. For each chunk, draw() refreshes the biome colour, then
 * fetches or creates that chunk's cached texture and updates it. If the chunk is wet and active,
 * it samples corner light into block/sky, fills the shared heights, rises and lifts arrays, emits
 * the quads and flushes the batch. vertex() reads the light and lift arrays, so lightAt and
 * WaveRelief.corners must run for the current chunk before any vertex call. Cached textures are
 * closed and dropped once the cache outgrows the visible set.
 */
package net.lannefen.liberanimalium.render.waves.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.render.waves.FaunaWaveManager;
import net.lannefen.liberanimalium.render.waves.simulation.WaveSimulationChunk;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class WaveRenderer {
    private static final float OPACITY = 0.95f;
    private static final float STILL = 0.02f;
    private static final int OVERLAY_U = 0, OVERLAY_V = 10;
    private static final int CELLS = 64;
    /**
     * STRIDE is the padded cell grid with one border cell on each side: 64 + 2 = 66. SIDE is the
     * 65 quad corners per row. At 0.25 blocks per cell, 64 cells span 16 blocks.
     */
    private static final int STRIDE = CELLS + 2, SIDE = WaveRelief.SIDE;
    private static final float CELL = 0.25f;

    /**
     * Owns one texture per chunk key; each entry must be closed when it is removed.
     */
    private final Map<Long, WaveDynamicTexture> textureCache = new HashMap<>();

    /**
     * Scratch grids reused for every chunk; their contents are valid only while that chunk is
     * being drawn.
     */
    private final float[] heights = new float[STRIDE * STRIDE], rises = new float[STRIDE * STRIDE];
    private final float[] lifts = new float[SIDE * SIDE];
    /**
     * Corner light for the current chunk, indexed 0 (x0,z0), 1 (x0,z15), 2 (x15,z15), 3 (x15,z0).
     * This order matches the interpolation in vertex().
     */
    private final float[] block = new float[4], sky = new float[4];

    private static final PerfClock.Section CLOCK = PerfClock.client("waves.draw");

    public void render(PoseStack ps, Camera camera) {
        FaunaWaveManager manager = FaunaWaveManager.getInstance();
        java.util.List<WaveSimulationChunk> visible = manager.getVisibleChunks(camera);
        if (visible.isEmpty()) return;

        long mark = CLOCK.start();
        try {
            // The finally block closes the timing section even when drawing throws.
            draw(ps, camera, manager, visible);
        } finally {
            CLOCK.end(mark);
        }
    }

    private void draw(PoseStack ps, Camera camera, FaunaWaveManager manager, java.util.List<WaveSimulationChunk> visible) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel world = mc.level;
        TextureManager tm = mc.getTextureManager();

        Vec3 camPos = camera.getPosition();
        float pt = ClientFrame.partialTick();
        var buffers = mc.renderBuffers().bufferSource();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        org.joml.Matrix4f pose = ps.last().pose();
        org.joml.Matrix3f normal = ps.last().normal();

        for (WaveSimulationChunk chunk : visible) {
            // Dormant chunks with nothing new to show are skipped without touching their texture.
            if (chunk.isDormant && !chunk.isDirty) {
                continue;
            }

            long key = FaunaWaveManager.key(chunk);
            // Dry chunks that never got a texture need nothing drawn.
            if (chunk.dry && !textureCache.containsKey(key)) {
                // Clearing the flag lets a dormant dry chunk hit the first skip on later frames.
                chunk.isDirty = false;
                continue;
            }
            // Re-read the biome water color while it is still the default, and always for chunks
            // whose x + z is a multiple of 16.
            if (world != null && (chunk.biomeWaterColor == 4159204 || (chunk.x + chunk.z) % 16 == 0)) {
                // Shifting by 4 turns chunk coordinates into block coordinates; the sample is
                // taken at the chunk's centre column.
                lightPos.set((chunk.x << 4) + 8, chunk.y, (chunk.z << 4) + 8);
                chunk.biomeWaterColor = BiomeColors.getAverageWaterColor(world, lightPos);
            }
            // Textures are still updated for dry chunks that already have one, so their old pixels
            // can be cleared.
            WaveDynamicTexture wdt = textureCache.computeIfAbsent(key, k -> new WaveDynamicTexture(chunk.x, chunk.y, chunk.z, CELLS, tm));
            wdt.update(chunk);

            // Dry or near-still chunks keep an up-to-date texture but get no mesh.
            if (chunk.dry || chunk.peak < STILL) continue;

            // Vertex positions are camera-relative and start at the chunk's block origin.
            double dx = (double) (chunk.x * 16) - camPos.x;
            double dy = chunk.y + 0.89088887f - camPos.y;
            double dz = (double) (chunk.z * 16) - camPos.z;

            // Light sampled at the four chunk corners, from the first non-occluding block above
            // the surface.
            int wcx = chunk.x << 4, wcz = chunk.z << 4;
            lightAt(0, world, lightPos, wcx, chunk.y, wcz);
            lightAt(1, world, lightPos, wcx, chunk.y, wcz + 15);
            lightAt(2, world, lightPos, wcx + 15, chunk.y, wcz + 15);
            lightAt(3, world, lightPos, wcx + 15, chunk.y, wcz);

            // Corner lifts for the relief; the mesh stays flat unless some lift exceeds FLAT.
            chunk.smoothedInto(heights, pt);
            chunk.risesInto(rises);
            boolean[] water = chunk.waterCells();
            // When no lift exceeds FLAT, the whole chunk is drawn flat and the lifts are ignored.
            boolean relief = WaveRelief.corners(heights, rises, water, lifts) > WaveRelief.FLAT;

            // Skip water cells that are neither lifted nor visibly displaced.
            RenderType type = wdt.renderType();
            VertexConsumer vc = buffers.getBuffer(type);
            // Loops over interior cells 1..64. Index a is the lift of the cell's (i-1, j-1)
            // corner, and its four corners are a, a+1, a+SIDE and a+SIDE+1. For example, cell
            // (1,1) uses corners 0, 1, 65 and 66.
            for (int j = 1; j <= CELLS; j++) {
                for (int i = 1; i <= CELLS; i++) {
                    // A null mask means every cell is drawn.
                    if (water != null && !water[j * STRIDE + i]) continue;
                    int a = (j - 1) * SIDE + (i - 1);
                    boolean risen = relief && (lifts[a] > WaveRelief.FLAT || lifts[a + 1] > WaveRelief.FLAT || lifts[a + SIDE] > WaveRelief.FLAT || lifts[a + SIDE + 1] > WaveRelief.FLAT);
                    if (!risen) {
                        float foot = chunk.getSmoothedHeight(i, j);
                        // This is the same band the texture leaves transparent, so skipping these
                        // flat cells loses no visible pixel.
                        if (foot < 0.04f && foot > -0.04f) continue;
                    }
                    // Emits corners (i-1,j-1), (i-1,j), (i,j), (i,j-1) in mesh-corner coordinates
                    // 0..64, keeping the same winding for every quad.
                    vertex(vc, pose, normal, dx, dy, dz, i - 1, j - 1, risen);
                    vertex(vc, pose, normal, dx, dy, dz, i - 1, j, risen);
                    vertex(vc, pose, normal, dx, dy, dz, i, j, risen);
                    vertex(vc, pose, normal, dx, dy, dz, i, j - 1, risen);
                }
            }
            // Flushed once per chunk, because each chunk draws with its own texture's render type.
            buffers.endBatch(type);
        }

        // Pruning runs only once the cache holds more than 8 entries beyond the visible count.
        // Entries whose chunk the manager still holds are kept even if they are off screen.
        if (textureCache.size() > visible.size() + 8) {
            textureCache.entrySet().removeIf(e -> {
                if (!manager.hasChunk(e.getKey())) {
                    e.getValue().close();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Emits one mesh corner. Light is interpolated from the four chunk corners; when the relief is
     * raised the corner is lifted, shaded and given the normal of the lift slopes.
     */
    private void vertex(VertexConsumer vc, org.joml.Matrix4f pose, org.joml.Matrix3f normal, double dx, double dy, double dz, int i, int j, boolean relief) {
        // fu and fv serve both as texture coordinates and as bilinear light weights. At fu=0.5,
        // fv=0, block light is (block[0]+block[3])/2.
        float fu = i / (float) CELLS, fv = j / (float) CELLS;
        float blockLight = (block[0] + (block[3] - block[0]) * fu) * (1 - fv) + (block[1] + (block[2] - block[1]) * fu) * fv;
        float skyLight = (sky[0] + (sky[3] - sky[0]) * fu) * (1 - fv) + (sky[1] + (sky[2] - sky[1]) * fu) * fv;
        float lift = 0, shade = 1, nx = 0, ny = 1, nz = 0;
        if (relief) {
            lift = lifts[j * SIDE + i];
            float sx = WaveRelief.slopeX(lifts, i, j), sz = WaveRelief.slopeZ(lifts, i, j);
            shade = WaveRelief.shade(sx, sz);

            // Surface normal from the lift slopes.
            float length = (float) Math.sqrt(1 + sx * sx + sz * sz);
            nx = -sx / length;
            ny = 1 / length;
            nz = -sz / length;
        }
        // Light levels 0..15 are scaled by 16 and rounded, so 15 becomes 240. The shade multiplies
        // all three colour channels equally, and alpha stays at OPACITY.
        Verts.entity(vc, pose, normal, (float) (dx + i * CELL), (float) (dy + lift), (float) (dz + j * CELL), shade, shade, shade, OPACITY, fu, fv, OVERLAY_U, OVERLAY_V, Math.round(blockLight * 16), Math.round(skyLight * 16), nx, ny, nz);
    }

    /**
     * Defaults to block light 0 and sky light 15 when there is no world or all four blocks above
     * occlude. It probes y+1 through y+4, clamped to the top build height, and stops at the first
     * non-occluding block.
     */
    private void lightAt(int k, net.minecraft.client.multiplayer.ClientLevel world, BlockPos.MutableBlockPos pos, int wx, int wy, int wz) {
        block[k] = 0;
        sky[k] = 15;
        if (world == null) return;
        int topY = world.getMaxBuildHeight() - 1;
        for (int py = 1; py <= 4; py++) {
            pos.set(wx, Math.min(topY, wy + py), wz);
            if (!world.getBlockState(pos).canOcclude()) {
                int light = net.minecraft.client.renderer.LevelRenderer.getLightColor(world, pos);
                block[k] = net.minecraft.client.renderer.LightTexture.block(light);
                sky[k] = net.minecraft.client.renderer.LightTexture.sky(light);
                return;
            }
        }
    }

    /**
     * Closes every cached texture before emptying the map.
     */
    public void cleanup() {
        for (WaveDynamicTexture tex : textureCache.values()) tex.close();
        textureCache.clear();
    }
}
