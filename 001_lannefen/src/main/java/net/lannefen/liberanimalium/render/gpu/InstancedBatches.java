package net.lannefen.liberanimalium.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.render.FaunaRenderTypes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The per-species batches of skinned bodies collected during the entity pass: every body queued
 * under one render type shares one bone palette, each at its own bone base, and the batch is drawn
 * when the entity pass ends, body after body, followed by the overlay layers that ride its bodies.
 *
 * <p>The flush also draws what the direct cube path ({@link ModelBatches}) and the feedback path
 * ({@link ModelFeedback}) deferred, and the discard drops all of it.</p>
 */
public final class InstancedBatches {
    private InstancedBatches() {}

    public static final PerfClock.Section CLOCK = PerfClock.client("gpu.instanced");

    private static final int ROW = BonePaletteTexture.ROW_FLOATS;

    /** An overlay layer drawn over one queued body after the batch. */
    private record Overlay(SkinnedMesh mesh, RenderType type, float red, float green, float blue, float alpha) {}

    /** One queued body. */
    private static final class Instance {
        final SkinnedMesh mesh;
        final int boneBase;
        final Matrix4f modelView;
        final Matrix3f normal;
        final int light;
        final int overlay;
        final float red, green, blue, alpha;
        final int layer;
        final List<Overlay> overlays = new ArrayList<>();

        Instance(SkinnedMesh mesh, int boneBase, Matrix4f modelView, Matrix3f normal, int light, int overlay,
                 float red, float green, float blue, float alpha, int layer) {
            this.mesh = mesh;
            this.boneBase = boneBase;
            this.modelView = modelView;
            this.normal = normal;
            this.light = light;
            this.overlay = overlay;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.layer = layer;
        }
    }

    /** The bodies of one render type and their shared palette rows. */
    private static final class Batch {
        final List<Instance> instances = new ArrayList<>();
        float[] rows = new float[0];
        int rowCount;
    }

    /** Kept across frames, in first-use order; emptied by each flush or discard. */
    private static final Map<RenderType, Batch> BATCHES = new LinkedHashMap<>();

    /** The frame {@link RenderPasses} was last rolled in. */
    private static int rolledFrame = Integer.MIN_VALUE;

    /** The instanced program for the type: the cutout one for hurt draws. Null when it did not load. */
    @Nullable
    private static ShaderInstance shaderFor(RenderType type) {
        return FaunaRenderTypes.kindOf(type) == FaunaRenderTypes.Kind.HURT
                ? FaunaShaders.instancedCutout() : FaunaShaders.instanced();
    }

    /**
     * Queues a body into its type's batch and returns its instance index, or {@code -1} when the
     * batch cannot take it (no instanced program, or a mesh that does not fit the layout).
     */
    public static int enqueue(RenderType type, String species, SkinnedMesh mesh, BoneMatrices layout,
                              BonePalettes.Frame frame, boolean[] draw, Matrix4f modelView, Matrix3f normal,
                              int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                              int layer) {
        if (shaderFor(type) == null || mesh.bones() != layout.size() || frame.pose().length != mesh.bones()) {
            return -1;
        }
        Batch batch = BATCHES.computeIfAbsent(type, t -> new Batch());
        int bones = frame.pose().length;
        int need = (batch.rowCount + bones) * ROW;
        if (batch.rows.length < need) {
            batch.rows = Arrays.copyOf(batch.rows, Math.max(need, batch.rows.length * 2));
        }
        BonePaletteTexture.pack(frame.pose(), frame.normals(), draw, batch.rows, batch.rowCount);
        // The matrices are copied because the caller's keep changing after this returns.
        batch.instances.add(new Instance(mesh, batch.rowCount, new Matrix4f(modelView), new Matrix3f(normal),
                packedLight, packedOverlay, red, green, blue, alpha, layer));
        batch.rowCount += bones;
        return batch.instances.size() - 1;
    }

    /**
     * Queues an overlay layer over a queued body, drawn with its body's palette rows; {@code worn}
     * replaces the body's mesh when given. False when the body is not queued or there is no overlay
     * program.
     */
    public static boolean overlay(RenderType batchType, int instance, @Nullable SkinnedMesh worn, RenderType type,
                                  float red, float green, float blue, float alpha) {
        Batch batch = batchType == null ? null : BATCHES.get(batchType);
        if (batch == null || instance < 0 || instance >= batch.instances.size() || FaunaShaders.overlay() == null) {
            return false;
        }
        Instance body = batch.instances.get(instance);
        body.overlays.add(new Overlay(worn != null ? worn : body.mesh, type, red, green, blue, alpha));
        return true;
    }

    /** Draws every batch, then the deferred direct and feedback draws, and empties them all. */
    public static void flush() {
        boolean shadow = FaunaShaders.shadowPass();
        RenderPasses.stage(shadow);
        long t0 = CLOCK.start();
        try {
            for (Map.Entry<RenderType, Batch> e : BATCHES.entrySet()) {
                draw(e.getKey(), e.getValue(), shadow);
            }
        } finally {
            CLOCK.end(t0);
        }
        ModelBatches.flush();
        ModelFeedback.flushDeferred();
    }

    private static void draw(RenderType type, Batch batch, boolean shadow) {
        ShaderInstance shader = shaderFor(type);
        if (batch.instances.isEmpty() || shader == null) {
            clear(batch);
            return;
        }
        int palette = BonePaletteTexture.uploadRows(batch.rows, batch.rowCount);
        type.setupRenderState();
        RenderSystem.setShaderTexture(BonePaletteTexture.PALETTE_UNIT, palette);
        for (Instance body : batch.instances) {
            shader.safeGetUniform("NormalMat").set(body.normal);
            shader.safeGetUniform("VertexColor").set(body.red, body.green, body.blue, body.alpha);
            shader.safeGetUniform("LightUV").set(body.light & 0xFFFF, body.light >> 16 & 0xFFFF);
            shader.safeGetUniform("OverlayUV").set(body.overlay & 0xFFFF, body.overlay >> 16 & 0xFFFF);
            shader.safeGetUniform("Layer").set(body.layer);
            shader.safeGetUniform("BoneBase").set(body.boneBase);
            shader.safeGetUniform("IViewRotMat").set(ClientFrame.inverseViewRotation());
            VertexBuffer buffer = body.mesh.buffer();
            buffer.bind();
            buffer.drawWithShader(body.modelView, RenderSystem.getProjectionMatrix(), shader);
            VertexBuffer.unbind();
            RenderPasses.drew(shadow);
        }
        RenderSystem.setShaderTexture(BonePaletteTexture.PALETTE_UNIT, 0);
        type.clearRenderState();
        // The overlays ride the palette just uploaded, each at its body's bone base.
        for (Instance body : batch.instances) {
            for (Overlay o : body.overlays) {
                GpuSkin.drawOverlayMesh(o.mesh(), o.type(), body.modelView, palette, body.boneBase,
                        o.red(), o.green(), o.blue(), o.alpha());
            }
        }
        clear(batch);
    }

    private static void clear(Batch batch) {
        batch.instances.clear();
        batch.rowCount = 0;
    }

    /**
     * Drops everything queued undrawn. Called as an entity pass begins; the pass counters roll
     * over on the first call of each frame.
     */
    public static void discard() {
        for (Batch batch : BATCHES.values()) {
            clear(batch);
        }
        ModelBatches.discard();
        ModelFeedback.discardDeferred();
        int frame = PerfClock.frameId();
        if (frame != rolledFrame) {
            rolledFrame = frame;
            RenderPasses.frameEnd();
        }
    }

    /** Drops every batch and its rows. */
    public static void release() {
        BATCHES.clear();
    }
}
