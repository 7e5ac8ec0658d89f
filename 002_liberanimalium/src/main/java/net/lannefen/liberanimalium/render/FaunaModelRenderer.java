package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.cache.object.GeoCube;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.entity.AzEntityModelRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRendererPipeline;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.AzColor;
import net.lannefen.liberanimalium.compat.Verts;
import net.lannefen.liberanimalium.render.gpu.GpuSkin;
import net.lannefen.liberanimalium.render.layer.BoneAudience;
import net.lannefen.liberanimalium.render.layer.LayerAudience;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.renderer.OutlineBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Model renderer for fauna bodies: draws the skin on the GPU ({@link GpuSkin}) when the body qualifies, otherwise
 * takes the stock bone walk with a cached cube loop ({@link Verts}).
 */
public class FaunaModelRenderer<T extends FaunaBase> extends AzEntityModelRenderer<T> {

    /** Which path {@link #renderCube} takes: {@code FAST} uses the cube mesh cache, {@code STOCK} defers to the parent. */
    public enum Path {
        FAST,
        STOCK
    }

    /**
     * Shared by every renderer instance. It is volatile so a change made on another thread is seen
     * by the next cube render.
     */
    private static volatile Path path = Path.FAST;

    public static Path path() { return path; }

    /** Null falls back to {@code FAST}. */
    public static void setPath(Path value) { path = value == null ? Path.FAST : value; }

    /** Time spent walking bones or drawing the GPU skin. */
    private static final PerfClock.Section BONES = PerfClock.client("azurelib.bones");

    /** Time spent in the whole model render. */
    private static final PerfClock.Section MODEL = PerfClock.client("azurelib.model");

    /** Time spent dispatching per-bone layers on the GPU path. */
    private static final PerfClock.Section LAYERS_FLAT = PerfClock.client("gpu.layers");

    private final LayerAudience audience = new LayerAudience();

    /** The live layers, reread on each GPU render. */
    private final List<AzRenderLayer<UUID, T>> layers = new ArrayList<>();

    /** Whether the current render draws on the GPU. */
    private boolean gpu_active;

    /** Whether the GPU draw already happened for the current render. */
    private boolean gpu_done;

    /** Whether the GPU decision has been made for the current render. */
    private boolean gpu_asked;

    /** The bone names the bone-interested layers want, or null when a layer wants them all. */
    private Set<String> audience_for(AzRendererPipelineContext<UUID, T> context) {
        // This list is reread each time because the audience and dispatch_layers both index into
        // it. It must not change between audience_for and the dispatch.
        layers.clear();
        layers.addAll(entityRendererPipeline.getRenderer().config().renderLayers());
        // Only layers implementing BoneAudience report bones; the callback returns false for every
        // other layer.
        return audience.build(layers.size(), (n, into) -> {
            var layer = layers.get(n);
            if (layer instanceof BoneAudience aware) {
                aware.wantedBones(context, into);
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Runs the per-bone layers for {@code bone}: all of them when {@code all}, otherwise only the bone-interested
     * layers that asked for this bone.
     */
    private void dispatch_layers(AzRendererPipelineContext<UUID, T> context, AzBone bone, boolean all) {
        if (all) {
            this.layerRenderer.applyRenderLayersForBone(context, bone);
            return;
        }
        var name = bone.getName();
        for (var n = 0; n < this.audience.activeCount(); n++) {
            if (this.audience.wants(n, name)) {
                this.layers.get(this.audience.activeLayer(n)).renderForBone(context, bone);
            }
        }
    }

    @Override
    public void render(AzRendererPipelineContext<UUID, T> context, boolean isReRender) {
        long start = MODEL.start();
        // Save the GPU flags so a nested render does not leak into the outer one.
        boolean was_active = gpu_active;
        boolean was_done = gpu_done;
        boolean was_asked = gpu_asked;
        gpu_active = false;
        gpu_done = false;
        gpu_asked = false;
        try {
            super.render(context, isReRender);
        } finally {
            gpu_active = was_active;
            gpu_done = was_done;
            gpu_asked = was_asked;
            MODEL.end(start);
        }
    }

    /** Why this render must not take the GPU path, or {@code NONE} when it may. */
    private GpuSkin.Decline wants_gpu(AzRendererPipelineContext<UUID, T> context, boolean isReRender) {
        // The checks run in order, and the first match is the reason handed to GpuSkin.note.
        if (isReRender) {
            return GpuSkin.Decline.RE_RENDER;
        }
        T body = context.animatable();
        if (body == null) {
            return GpuSkin.Decline.NO_MODEL;
        }
        if (context.getTextureOverride() != null) {
            return GpuSkin.Decline.TEXTURE_OVERRIDE;
        }
        if (context.multiBufferSource() instanceof OutlineBufferSource) {
            return GpuSkin.Decline.OUTLINE;
        }
        return GpuSkin.why(body.getId(), context.bakedModel(), context.renderType());
    }

    @Override
    public void handleAnimation(AzAnimator<?, T> animator, T animatable, float partialTick) {
        AzBakedModel model = animator.context() == null ? null : animator.context().boneCache().getBakedModel();
        boolean evaluated = PoseInterpolator.evaluate(animatable, model, partialTick);
        // The stock animation runs only when the interpolator evaluated this call, and captured
        // then sees the pose it just produced.
        if (evaluated) {
            super.handleAnimation(animator, animatable, partialTick);
            PoseInterpolator.captured(animatable, model, partialTick);
        }
        // On the TICK path the world-anchored passes run on every call, evaluated or not, but only
        // when there is a model.
        if (PoseInterpolator.path() == PoseInterpolator.Path.TICK && model != null) {
            FaunaProceduralAnimator.applyWorldAnchored(animatable, model, partialTick);
            PoseInterpolator.refreshMarks(animatable.getId(), model);
        }
        if (BodyWatch.watching(animatable.getId())) {
            BodyWatch.sample(animatable, model, partialTick, evaluated);
        }
    }

    /** Scratch for the transformed cube: per quad a normal and four positions. */
    private float[] out = new float[90];

    /** Recursion depth of the bone walk. */
    private int depth;

    public FaunaModelRenderer(AzEntityRendererPipeline<T> pipeline, AzLayerRenderer<UUID, T> layerRenderer) {
        super(pipeline, layerRenderer);
    }

    @Override
    public void renderRecursively(AzRendererPipelineContext<UUID, T> context, AzBone bone, boolean isReRender) {
        // The GPU decision is made once per render, on the first root bone. render clears
        // gpu_asked so each render decides again.
        if (depth == 0 && !gpu_asked) {
            gpu_asked = true;
            GpuSkin.Decline why = wants_gpu(context, isReRender);
            GpuSkin.note(why);
            gpu_active = why == GpuSkin.Decline.NONE;
        }
        // On the GPU path one draw covers the whole body, so later root bones of the same render
        // return without walking.
        if (gpu_active && depth == 0) {
            if (gpu_done) {
                return;
            }
            // This is set before the draw so a failed draw is not retried for the next root bone;
            // the stock walk takes over instead.
            gpu_done = true;
            long start = BONES.start();
            boolean drew;
            try {
                drew = render_on_gpu(context);
            } finally {
                BONES.end(start);
            }
            if (drew) {
                return;
            }
            // The GPU draw failed; fall back to the stock walk.
            gpu_active = false;
        }
        // Only the outermost call starts and ends the BONES timer. The finally brings depth back
        // to zero even when the walk throws.
        long start = depth++ == 0 ? BONES.start() : 0L;
        try {
            super.renderRecursively(context, bone, isReRender);
        } finally {
            if (--depth == 0) {
                BONES.end(start);
            }
        }
    }

    /** Draws the skin on the GPU, then runs the per-bone layers off the bone palette. False when nothing was drawn. */
    private boolean render_on_gpu(AzRendererPipelineContext<UUID, T> context) {
        T body = context.animatable();
        AzBakedModel model = context.bakedModel();
        // With no palette frame for this entity nothing is drawn, and the caller falls back to the
        // stock walk.
        BonePalettes.Frame frame = BonePalettes.frame(body.getId());
        if (frame == null) {
            return false;
        }
        PoseStack stack = context.poseStack();
        // The root is copied once, so each bone's matrix is root × its palette entry with no
        // parent walk.
        Matrix4f root_pose = new Matrix4f(stack.last().pose());
        Matrix3f root_normal = new Matrix3f(stack.last().normal());
        BoneMatrices layout = frame.layout();
        boolean[] reachable = GpuSkin.reachableMask(layout);
        // The value is -1 when the context carries no layer index.
        int layer = context instanceof FaunaRendererPipeline.LayeredContext<?> layered ? layered.layer() : -1;
        if (!GpuSkin.draw(body.getId(), model, context.renderType(), stack, context.packedLight(),
                context.packedOverlay(), AzColor.r(context), AzColor.g(context), AzColor.b(context), AzColor.a(context),
                layer)) {
            return false;
        }
        long layers_start = LAYERS_FLAT.start();
        try {
            Set<String> wanted = audience_for(context);
            for (int i = 0; i < layout.size(); i++) {
                if (reachable[i]) {
                    AzBone at = layout.bone(i);
                    // A null wanted set runs every layer on every reachable bone.
                    if (wanted == null || wanted.contains(at.getName())) {
                        // The push and pop keep the stack balanced, so the caller gets the root
                        // pose back.
                        stack.pushPose();
                        stack.last().pose().set(root_pose).mul(frame.pose()[i]);
                        stack.last().normal().set(root_normal).mul(frame.normals()[i]);
                        dispatch_layers(context, at, wanted == null);
                        stack.popPose();
                    }
                }
            }
        } finally {
            LAYERS_FLAT.end(layers_start);
        }
        return true;
    }

    @Override
    protected void renderCube(AzRendererPipelineContext<UUID, T> context, GeoCube cube) {
        // A texture override or a quad filter always takes the parent path, as does STOCK.
        if (path != Path.STOCK && context.getTextureOverride() == null && context.quadFilter() == null) {
            CubeMesh mesh = CubeMesh.of(cube);
            PoseStack.Pose last = context.poseStack().last();
            int quads = mesh.transform(last.pose(), last.normal(), out);
            VertexConsumer buffer = context.vertexConsumer();
            float red = AzColor.r(context);
            float green = AzColor.g(context);
            float blue = AzColor.b(context);
            float alpha = AzColor.a(context);
            int overlay = context.packedOverlay();
            int light = context.packedLight();
            float[] uv = mesh.uv();
            int q = 0;
            int o = 0;
            // Each quad uses 15 floats of out (a normal, then four x,y,z positions) and 8 floats
            // of uv (four u,v pairs), so the 90-float scratch holds six quads. For example, quad 2
            // vertex 1 gives o = 30, p = 30 + 3 + 3 = 36 and t = (2 * 4 + 1) * 2 = 18.
            while (q < quads) {
                float nx = out[o];
                float ny = out[o + 1];
                float nz = out[o + 2];
                for (int i = 0; i < 4; i++) {
                    int p = o + 3 + i * 3;
                    int t = (q * 4 + i) * 2;
                    Verts.entity(buffer, out[p], out[p + 1], out[p + 2], red, green, blue, alpha, uv[t], uv[t + 1],
                            overlay, light, nx, ny, nz);
                }
                q++;
                o += 15;
            }
            // Returning here keeps the parent from drawing the cube a second time.
            return;
        }
        super.renderCube(context, cube);
    }
}
