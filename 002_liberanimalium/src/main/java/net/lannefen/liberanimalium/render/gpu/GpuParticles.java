package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.compat.Meshes;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.mixin.VertexBufferAccessor;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Draws every {@link GpuParticle}, batched by render type.
 *
 * <p>Each batch packs its particles into float records. With the feedback program built,
 * a vertex shader expands the records into quads through transform feedback; without it,
 * the quads are built on the CPU from the same records.</p>
 */
public final class GpuParticles {

    private GpuParticles() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final PerfClock.Section CLOCK_TICK = PerfClock.client("gpu.particles.tick");
    public static final PerfClock.Section CLOCK_PACK = PerfClock.client("gpu.particles.pack");
    public static final PerfClock.Section CLOCK_DRAW = PerfClock.client("gpu.particles.draw");
    public static final PerfClock.Section CLOCK_FEEDBACK = PerfClock.client("gpu.particles.feedback");

    /** A record is this many {@code RGBA32F} texels of the record texture. */
    static final int RECORD_TEXELS = 6;
    /**
     * The 24 floats are: previous position 0-2 and size 3, current position 4-6 and size 7, color
     * 8-11, UV 12-15, roll 16-17, light 18-19, flags 20 and showFrom 21. Slots 22-23 are zero
     * padding that fill the sixth texel.
     */
    private static final int RECORD_FLOATS = RECORD_TEXELS * 4;

    /** Past this many particles a batch drops its oldest. */
    private static final int MAX_PER_BATCH = 16384;
    /** How many ticks with no particles before a batch drops its anchor. */
    private static final int IDLE_TICKS = 100;
    /** How long an anchor may go unticked before a new particle replaces it. */
    private static final long ANCHOR_LOST_MS = 1000L;

    // Record flags.
    private static final int FLAG_LEVEL = 1;
    private static final int FLAG_BACK = 2;

    /**
     * Batches are keyed by identity, so each render type instance gets its own batch and anchor.
     */
    private static final Map<ParticleRenderType, Batch> BATCHES = new IdentityHashMap<>();

    /**
     * Hands a particle to the batch for its render type.
     * It always returns {@code null}; the batch owns the particle from here on.
     */
    public static Particle adopt(GpuParticle particle) {
        ParticleRenderType type = particle.getRenderType();
        Batch batch = BATCHES.computeIfAbsent(type, Batch::new);
        batch.add(particle);
        return null;
    }

    /** How many particles all batches hold. */
    public static int count() {
        int n = 0;
        for (Batch batch : BATCHES.values()) {
            n += batch.particles.size();
        }
        return n;
    }

    /** Everything sharing one render type, and the GPU state that draws it. */
    private static final class Batch {

        final ParticleRenderType type;
        final List<GpuParticle> particles = new ArrayList<>();
        /** The particle the engine ticks and renders on this batch's behalf. */
        Anchor anchor;
        /** The last world we saw, so dimension changes can evict particles. */
        ClientLevel level;
        /** When the anchor last ticked. */
        long anchorTicked;

        /** Consecutive ticks with no particles. */
        int idle;

        /** Whether {@link #particles} has been added to, or ticked, since it was packed. */
        boolean dirty;

        /** Set while tick walks {@link #particles}; add then leaves the cap to tick. */
        boolean ticking;

        /** Off-heap, grown to need and never freed. */
        ByteBuffer storage;
        FloatBuffer records;
        int count;

        // Camera position at pack time; record positions are relative to it.
        double ox;
        double oy;
        double oz;

        /** The GL buffer holding the records, and the texture-buffer view the shader reads them through. */
        int recordBuffer;
        int recordTexture;

        /** Transform feedback target, regrown like {@link #storage}. */
        VertexBuffer output;
        int outputVbo;
        int outputQuads;

        Batch(ParticleRenderType type) {
            this.type = type;
        }

        /**
         * A level change evicts every particle from the previous one, which would
         * otherwise draw in the new world.
         */
        void add(GpuParticle particle) {
            ClientLevel now = Minecraft.getInstance().level;
            // level starts null, so the first add only records the world.
            if (now != level) {
                for (GpuParticle p : particles) {
                    p.remove();
                }
                particles.clear();
                level = now;
            }

            if (!ticking && particles.size() >= MAX_PER_BATCH) {
                // Index 0 holds the oldest particle, because particles are appended in arrival
                // order and the compaction in tick keeps that order.
                particles.remove(0).remove();
            }
            particles.add(particle);
            dirty = true;

            // An anchor is replaced when it is dead, belongs to another level, or has gone
            // unticked for over ANCHOR_LOST_MS. The old one is no longer batch.anchor, so it
            // removes itself on its next tick and skips rendering.
            if (anchor == null || !anchor.isAlive() || anchor.level() != now
                || Util.getMillis() - anchorTicked > ANCHOR_LOST_MS) {
                anchor = new Anchor(now, this);
                // Counting from creation gives the new anchor a full ANCHOR_LOST_MS before it can
                // be replaced in turn.
                anchorTicked = Util.getMillis();
                Minecraft.getInstance().particleEngine.add(anchor);
            }
        }

        /** Called by {@link Anchor} once per tick. */
        void tick() {
            long t0 = CLOCK_TICK.start();
            try {
                anchorTicked = Util.getMillis();
                ticking = true;

                // Only particles present before the loop are ticked; ones added during it are kept as they are.
                int born = particles.size();
                int kept = 0;
                // This compacts in place: survivors move down to index kept and keep their order.
                for (int i = 0; i < born; i++) {
                    GpuParticle p = particles.get(i);
                    if (p.isAlive()) {
                        p.tick();
                    }
                    if (p.isAlive()) {
                        particles.set(kept++, p);
                    }
                }
                // Particles added during the loop, such as one spawned by another's tick, go after
                // the survivors without being ticked.
                for (int i = born; i < particles.size(); i++) {
                    particles.set(kept++, particles.get(i));
                }
                // Drop the tail left over after compacting.
                particles.subList(kept, particles.size()).clear();
                // Particles added during the loop may have pushed the batch past its cap.
                int over = particles.size() - MAX_PER_BATCH;
                if (over > 0) {
                    List<GpuParticle> oldest = particles.subList(0, over);
                    for (GpuParticle p : oldest) {
                        p.remove();
                    }
                    oldest.clear();
                }
                // Positions change every tick, so the next draw repacks.
                dirty = true;

                if (!particles.isEmpty()) {
                    idle = 0;
                } else if (++idle > IDLE_TICKS) {
                    anchor.remove();
                    anchor = null;
                }
            } finally {
                ticking = false;
                CLOCK_TICK.end(t0);
            }
        }

        /** Called by {@link Anchor} when it renders. */
        void draw(VertexConsumer buffer, Camera camera, float partialTicks) {
            // Packing happens at most once per tick, on the first draw after it. Later draws in
            // the same tick reuse the records and interpolate with partialTicks.
            if (dirty) {
                pack(camera);
                dirty = false;
            }
            if (count == 0 || sitsOut()) {
                return;
            }

            long t0 = CLOCK_DRAW.start();
            try {
                if (program != 0) {
                    drawOnGpu(camera, partialTicks);
                } else {
                    drawOnCpu(buffer, camera, partialTicks);
                }
            } finally {
                CLOCK_DRAW.end(t0);
            }
        }

        /** Whether this batch skips drawing; currently never. */
        private boolean sitsOut() {
            return false;
        }

        /** Writes the records of every live particle, relative to the camera, and uploads them for the GPU path. */
        private void pack(Camera camera) {
            long t0 = CLOCK_PACK.start();
            try {
                // Records are stored as floats relative to this eye, and the subtraction is done
                // in double first to keep precision far from the world origin. Near x 30,000,000 a
                // float has a spacing of 2 blocks, but the small differences from the eye stay
                // fine-grained.
                Vec3 eye = camera.getPosition();
                ox = eye.x;
                oy = eye.y;
                oz = eye.z;
                // This restarts the record count, and put appends from here.
                count = 0;

                // QUAD is shared, so packing is not reentrant. Quad.put writes into whichever
                // batch is set here and only works while it is set.
                QUAD.batch = this;
                for (GpuParticle p : particles) {
                    // Particles removed since the last tick are still listed, so they are skipped.
                    if (p.isAlive()) {
                        p.write(QUAD.reset());
                    }
                }
                QUAD.batch = null;

                if (program != 0 && count > 0) {
                    upload();
                }
            } finally {
                CLOCK_PACK.end(t0);
            }
        }

        /**
         * Called by {@link Quad} before it writes a record. Records are written with
         * absolute {@code put}s, so this never relies on the position of {@link #records}.
         */
        FloatBuffer room() {
            // Both need and capacity count floats. The first call needs 24, so it gets the minimum
            // of 6144 floats (256 records, 24576 bytes). At count 256, need is 6168;
            // highestOneBit(6167) is 4096, which doubles to 8192 floats, about 341 records.
            int need = (count + 1) * RECORD_FLOATS;
            if (records == null || records.capacity() < need) {
                // Minimum of 256 records, doubling.
                int floats = Math.max(256 * RECORD_FLOATS, Integer.highestOneBit(need - 1) * 2);
                long address;
                int bytes = floats * 4;
                if (storage == null) {
                    address = MemoryUtil.getAllocator(false).malloc(bytes);
                } else {
                    // realloc keeps the records already written but may move them, so the views
                    // are rebuilt below. Callers must use the returned buffer, not one held from
                    // before.
                    address = MemoryUtil.getAllocator(false).realloc(MemoryUtil.memAddress0(storage), bytes);
                }
                if (address == 0L) {
                    throw new OutOfMemoryError("Failed to allocate " + bytes + " bytes");
                }
                storage = MemoryUtil.memByteBuffer(address, bytes);
                records = storage.asFloatBuffer();
            }
            return records;
        }

        private void upload() {
            boolean fresh = recordBuffer == 0;
            if (fresh) {
                recordBuffer = GL15.glGenBuffers();
                recordTexture = GL11.glGenTextures();
            }

            // glBufferData sends position to limit, so the limit marks only the live records.
            records.limit(count * RECORD_FLOATS).position(0);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, recordBuffer);
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, records, GL15.GL_STREAM_DRAW);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);
            // This restores the limit to capacity; absolute puts past the limit would throw on the
            // next pack.
            records.clear();

            // The texture is pointed at the buffer once; later uploads refill the same buffer.
            if (fresh) {
                // GlStateManager caches the active unit, so the unit is switched and restored
                // through it to keep that cache in step.
                int previousUnit = GlStateManager._getActiveTexture();
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + RECORD_UNIT);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, recordTexture);
                // glTexBuffer ties the texture to the buffer object rather than its current store,
                // so later glBufferData calls are seen without re-attaching.
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, recordBuffer);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
                GlStateManager._activeTexture(previousUnit);
            }
        }

        /**
         * Grown to the next power of two above what is needed, at least 256 quads.
         */
        private void ensureOutput() {
            // This keeps outputQuads >= count, so the feedback pass's count * 4 vertices always
            // fit in outputVbo.
            if (output != null && outputQuads >= count) {
                return;
            }
            if (output != null) {
                output.close();
            }

            // The contents do not matter; transform feedback overwrites them.
            int quads = Math.max(256, Integer.highestOneBit(Math.max(1, count - 1)) * 2);
            int vertices = quads * 4;
            Meshes.Vertices zeros = new Meshes.Vertices(DefaultVertexFormat.PARTICLE, vertices);
            int elements = DefaultVertexFormat.PARTICLE.getElements().size();
            // Each element is skipped without a value, so the upload sizes the buffer for quads *
            // 4 particle vertices.
            for (int v = 0; v < vertices; v++) {
                for (int e = 0; e < elements; e++) {
                    zeros.nextElement();
                }
                zeros.nextVertex();
            }

            output = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            output.bind();
            Meshes.upload(output, VertexFormat.Mode.QUADS, zeros);
            VertexBuffer.unbind();
            // Transform feedback writes into this raw GL buffer id.
            outputVbo = ((VertexBufferAccessor) output).liberanimalium$vertexBufferId();
            outputQuads = quads;
        }

        private void drawOnGpu(Camera camera, float partialTicks) {
            // This must come before the feedback pass, since it may replace output and outputVbo.
            ensureOutput();
            Vec3 eye = camera.getPosition();

            // Fill {@link #outputVbo} through transform feedback with rasterization off,
            // then draw it with the current shader.
            long t0 = CLOCK_FEEDBACK.start();
            int previousProgram = SkinnedFeedback.useProgram(program);

            // The offset moves records from the pack-time eye to the current one. Packed at x 100
            // with the eye now at 100.5, the offset is -0.5.
            GL20.glUniform3f(uOffset,
                (float) (ox - eye.x), (float) (oy - eye.y), (float) (oz - eye.z));
            new Matrix3f().set(ClientFrame.billboard(camera)).get(MAT3);
            GL20.glUniformMatrix3fv(uBillboard, false, MAT3);
            GL20.glUniform1f(uPartialTick, partialTicks);
            // The sampler reads unit RECORD_UNIT, and recordTexture is bound there just below.
            GL20.glUniform1i(uRecords, RECORD_UNIT);

            int previousUnit = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + RECORD_UNIT);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, recordTexture);

            // The shader reads no vertex attributes; an empty vertex array is enough.
            VertexBuffer.unbind();
            GL30.glBindVertexArray(emptyArray());

            // With rasterization off, the points only land in outputVbo and nothing reaches the
            // framebuffer.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, outputVbo);
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            // It draws four points per record, one per corner, matching the four vertices each
            // quad takes in outputVbo.
            GL11.glDrawArrays(GL11.GL_POINTS, 0, count * 4);
            GL30.glEndTransformFeedback();
            // Unbinding here keeps later buffer writes out of the feedback target.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, 0);
            GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);

            VertexBuffer.unbind();
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GlStateManager._activeTexture(previousUnit);
            SkinnedFeedback.releaseProgram(previousProgram);
            CLOCK_FEEDBACK.end(t0);

            output.bind();
            ((VertexBufferAccessor) output).liberanimalium$setIndexCount(count * 6);
            // This uses whatever shader the render type has set up, so the feedback output has to
            // follow the particle vertex format.
            output.drawWithShader(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            VertexBuffer.unbind();
        }

        /** The fallback when the feedback program is not available. See {@link #compile}. */
        private void drawOnCpu(VertexConsumer buffer, Camera camera, float partialTicks) {
            Vec3 eye = camera.getPosition();
            float offX = (float) (ox - eye.x);
            float offY = (float) (oy - eye.y);
            float offZ = (float) (oz - eye.z);
            Matrix3f billboard = new Matrix3f().set(ClientFrame.billboard(camera));
            Vector3f corner = new Vector3f();

            float t = partialTicks;
            for (int r = 0; r < count; r++) {
                int at = r * RECORD_FLOATS;
                // Flags, light and showFrom are stored as floats; integers up to 2^24 come back
                // exact.
                int flags = (int) records.get(at + 20);

                // Until partialTicks reaches showFrom the quad has zero extent and nothing shows.
                float extent = t < records.get(at + 21)
                    ? 0.0f
                    : records.get(at + 3) + (records.get(at + 7) - records.get(at + 3)) * t;
                float spin = records.get(at + 16) + (records.get(at + 17) - records.get(at + 16)) * t;
                float c = (float) Math.cos(spin);
                float s = (float) Math.sin(spin);

                float cx = offX + records.get(at) + (records.get(at + 4) - records.get(at)) * t;
                float cy = offY + records.get(at + 1) + (records.get(at + 5) - records.get(at + 1)) * t;
                float cz = offZ + records.get(at + 2) + (records.get(at + 6) - records.get(at + 2)) * t;

                int lightU = (int) records.get(at + 18);
                int lightV = (int) records.get(at + 19);

                // The four corners of the quad; FLAG_BACK walks them in reverse order.
                for (int k = 0; k < 4; k++) {
                    // The corners run (-e,-e), (-e,e), (e,e), (e,-e), and walking them backwards
                    // reverses the winding.
                    int i = (flags & FLAG_BACK) != 0 ? 3 - k : k;
                    float lx = (i < 2 ? -extent : extent);
                    float ly = (i == 1 || i == 2 ? extent : -extent);
                    corner.set(lx * c - ly * s, lx * s + ly * c, 0.0f);
                    // The rotated quad lies in the horizontal plane instead of facing the camera.
                    if ((flags & FLAG_LEVEL) != 0) {
                        corner.set(corner.x, 0.0f, corner.y);
                    } else {
                        corner.mul(billboard);
                    }

                    // The left corners take u0 and the right ones u1; the top corners, where ly is
                    // extent, take v0 and the bottom ones v1.
                    float u = i < 2 ? records.get(at + 12) : records.get(at + 14);
                    float v = i == 1 || i == 2 ? records.get(at + 13) : records.get(at + 15);
                    Verts.particle(buffer,
                        cx + corner.x, cy + corner.y, cz + corner.z,
                        u, v,
                        records.get(at + 8), records.get(at + 9), records.get(at + 10), records.get(at + 11), lightU, lightV);
                }
            }
        }
    }

    /**
     * A stand-in particle of the batch's render type, which gives the batch its ticks
     * and its render pass.
     */
    private static final class Anchor extends Particle {

        private final Batch batch;

        Anchor(ClientLevel level, Batch batch) {
            super(level, 0.0, 0.0, 0.0);
            this.batch = batch;
            // The anchor sits at the origin with no physics; it only lends its tick and render
            // pass to the batch.
            this.hasPhysics = false;
        }

        ClientLevel level() {
            return level;
        }

        @Override
        public void tick() {
            // A replaced anchor removes itself, so only the current one ticks the batch.
            if (batch.anchor != this) {
                remove();
                return;
            }
            batch.tick();
        }

        public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
            if (batch.anchor != this) {
                return;
            }
            batch.draw(buffer, camera, partialTicks);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return batch.type;
        }

        /** Never culled; the batch's quads can be anywhere. */
        public AABB getRenderBoundingBox(float partialTicks) {
            return AABB.INFINITE;
        }
    }

    /** Builds one record; reset before each particle writes. */
    public static final class Quad {

        private Batch batch;
        private double px, py, pz, x, y, z;
        private float size0, size1, spin0, spin1;
        private float r, g, b, a;
        private float u0, v0, u1, v1;
        private float showFrom;
        private int lightU, lightV;
        private boolean level;

        /**
         * Positions and sizes are not reset, so a write that skips move or size reuses the
         * previous particle's values.
         */
        private Quad reset() {
            level = false;
            showFrom = 0.0f;
            lightU = lightV = 0;
            u1 = v1 = 1.0f;
            u0 = v0 = 0.0f;
            r = g = b = a = 1.0f;
            spin0 = spin1 = 0.0f;
            return this;
        }

        /** The previous position and the current one. */
        public Quad move(double px, double py, double pz, double x, double y, double z) {
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public Quad size(float before, float now) {
            this.size0 = before;
            this.size1 = now;
            return this;
        }

        /** Roll at the previous and at the current tick. */
        public Quad spin(float before, float now) {
            this.spin0 = before;
            this.spin1 = now;
            return this;
        }

        public Quad color(float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            return this;
        }

        /** {@code u0} goes to the left corners and {@code u1} to the right; {@code v0} to the top and {@code v1} to the bottom. */
        public Quad uv(float u0, float v0, float u1, float v1) {
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            return this;
        }

        public Quad light(int u, int v) {
            this.lightU = u;
            this.lightV = v;
            return this;
        }

        public Quad level(boolean level) {
            this.level = level;
            return this;
        }

        public Quad showFrom(float fraction) {
            this.showFrom = fraction;
            return this;
        }

        /** Writes the quad. */
        public void emit() {
            put((level ? FLAG_LEVEL : 0));
        }

        /** Writes the quad with its corners in reverse order. */
        public void emitBack() {
            put((level ? FLAG_LEVEL : 0) | FLAG_BACK);
        }

        /**
         * This only works during pack, while batch is set.
         */
        private void put(int flags) {
            Batch to = batch;
            FloatBuffer f = to.room();
            int at = to.count * RECORD_FLOATS;

            f.put(at, (float) (px - to.ox)).put(at + 1, (float) (py - to.oy)).put(at + 2, (float) (pz - to.oz)).put(at + 3, size0);
            f.put(at + 4, (float) (x - to.ox)).put(at + 5, (float) (y - to.oy)).put(at + 6, (float) (z - to.oz)).put(at + 7, size1);
            f.put(at + 8, r).put(at + 9, g).put(at + 10, b).put(at + 11, a);
            f.put(at + 12, u0).put(at + 13, v0).put(at + 14, u1).put(at + 15, v1);
            f.put(at + 16, spin0).put(at + 17, spin1).put(at + 18, lightU).put(at + 19, lightV);
            f.put(at + 20, flags).put(at + 21, showFrom).put(at + 22, 0.0f).put(at + 23, 0.0f);
            to.count++;
        }
    }

    private static final Quad QUAD = new Quad();

    private static final int RECORD_UNIT = 3;

    private static final float[] MAT3 = new float[9];
    private static final String[] VARYINGS = {
        "outPosition", "outUV0", "outColor", "outUV2",
    };

    private static int program;
    private static int vertexArray;
    private static int uRecords;
    private static int uOffset;
    private static int uBillboard;
    private static int uPartialTick;

    /**
     * Builds the transform feedback program from the shader resource, deleting any
     * previous one first. On any failure {@link #program} stays 0 and particles draw
     * on the CPU.
     */
    public static void compile(ResourceProvider provider) {
        // Since the old program is deleted first, a failed rebuild leaves none, and drawing falls
        // back to the CPU.
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
        try {
            String source = read(provider, ResourceLocation.fromNamespaceAndPath("faunaengine", "shaders/core/fauna_particle_feedback.vsh"));

            int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                String log = GL20.glGetShaderInfoLog(shader, 4096);
                GL20.glDeleteShader(shader);
                throw new IllegalStateException("fauna_particle_feedback.vsh did not compile: " + log);
            }

            int prog = GL20.glCreateProgram();
            GL20.glAttachShader(prog, shader);
            // The varying names correspond to the shader; the order is the particle vertex format's.
            GL30.glTransformFeedbackVaryings(prog, VARYINGS, GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(prog);
            // The shader is only flagged for deletion here; GL frees it along with the program.
            GL20.glDeleteShader(shader);
            if (GL20.glGetProgrami(prog, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                String log = GL20.glGetProgramInfoLog(prog, 4096);
                GL20.glDeleteProgram(prog);
                throw new IllegalStateException("the particle feedback program did not link: " + log);
            }

            program = prog;
            // A name missing from the shader gives -1, and GL ignores uniform calls at -1.
            uRecords = GL20.glGetUniformLocation(prog, "Records");
            uOffset = GL20.glGetUniformLocation(prog, "Offset");
            uBillboard = GL20.glGetUniformLocation(prog, "Billboard");
            uPartialTick = GL20.glGetUniformLocation(prog, "PartialTick");
        } catch (Exception e) {
            program = 0;
            LOGGER.error("The particle feedback program would not build; particles draw on the CPU. {}", e.getMessage());
        }
    }

    /** Deletes the feedback program; particles draw on the CPU until the next {@link #compile}. */
    static void drop() {
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
    }

    /** Whether particles draw on the GPU. */
    public static boolean available() {
        return program != 0;
    }

    private static int emptyArray() {
        if (vertexArray == 0) {
            // Created once and kept, this array has no attributes enabled.
            vertexArray = GL30.glGenVertexArrays();
        }
        return vertexArray;
    }

    private static String read(ResourceProvider provider, ResourceLocation location) throws Exception {
        Optional<Resource> resource = provider.getResource(location);
        if (resource.isEmpty()) {
            throw new IllegalStateException(location + " is missing");
        }
        try (InputStream in = resource.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
