package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.layer.AzRenderLayer;

import net.lannefen.liberanimalium.attack.client.render.BlendMode;
import net.lannefen.liberanimalium.attack.client.render.QuadSink;
import net.lannefen.liberanimalium.attack.client.render.RenderInput;
import net.lannefen.liberanimalium.attack.client.render.builtin.PixelQuadStrategy;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.MuzzleConfig;
import net.lannefen.liberanimalium.attack.data.color.PaletteLUT;
import net.lannefen.liberanimalium.attack.runtime.MuzzleAnchor;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.compat.AzColor;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a ranged attack's muzzle glow while its phase clock glows:
 *
 * <ul>
 *   <li>a texture glow re-renders the whole model emissive under the glow
 *       texture, faded by the glow alpha;</li>
 *   <li>a {@link MuzzleConfig.Glow} draws flat concentric additive squares,
 *       one per palette band, at the muzzle bone.</li>
 * </ul>
 *
 * <p>The muzzle bone's posed matrix is captured in {@link #renderForBone}
 * and the squares are drawn from it in {@link #render}.
 */
public class MuzzleGlowLayer<T extends FaunaBase> implements AzRenderLayer<UUID, T>, BoneAudience {

    /** One frame's resolved muzzle + the firing bone's captured anchor. */
    private static final class Frame {
        final MuzzleConfig muzzle;
        final float glow;
        /** Anchor pose (muzzle offset applied); null until the bone is seen. */
        Matrix4f anchorPose;
        /** The anchor came from an exact match of the muzzle bone name. */
        boolean anchorExact;

        Frame(MuzzleConfig muzzle, float glow) {
            this.muzzle = muzzle;
            this.glow = glow;
        }
    }

    /** Per-frame state, kept per thread. */
    private final ThreadLocal<Frame> frame = new ThreadLocal<>();

    public void preRender(AzRendererPipelineContext<UUID, T> ctx) {
        // Cleared first so a previous entity's frame cannot leak through any early return below.
        frame.set(null);
        final T body = ctx.animatable();
        final OmniAttackHandler breath = body.componentRegistry.get(OmniAttackHandler.class);
        final AttackDefinition def = breath != null ? breath.definition() : null;
        if (def == null) {
            return;
        }
        final float glow = breath.phaseClock().glow();
        if (glow <= 0f) {
            return;
        }
        final MuzzleConfig muzzle = def.muzzle();
        // Nothing to draw without a square glow or a texture glow.
        if (muzzle.glow().isEmpty() && !muzzle.hasTextureGlow()) {
            return;
        }
        frame.set(new Frame(muzzle, glow));
    }

    @Override
    public void wantedBones(AzRendererPipelineContext<UUID, ?> ctx, Set<String> into) {
        final Frame f = frame.get();
        // A glow that has only a texture declares no bones.
        if (f == null || f.muzzle.glow().isEmpty()) {
            return; // texture glow renders the whole model — no bone masks
        }
        final String wanted = f.muzzle.bone();
        // Keyed by the muzzle bone name, so each wanted bone gets its own set.
        into.addAll(BoneNames.matching(ctx.bakedModel(), "muzzle:" + wanted,
                name -> MuzzleAnchor.matches(name, wanted)));
    }

    @Override
    public void renderForBone(@NotNull AzRendererPipelineContext<UUID, T> ctx, @NotNull AzBone bone) {
        final Frame f = frame.get();
        if (f == null || f.muzzle.glow().isEmpty()) {
            return;
        }
        final String wanted = f.muzzle.bone();
        if (!MuzzleAnchor.matches(bone.getName(), wanted)) return;
        // An exact match of the muzzle bone wins; an inexact match is only
        // used until the exact one is seen.
        final boolean exact = MuzzleAnchor.isExact(bone.getName(), wanted);
        // The first inexact match is kept until an exact one arrives. After an exact match,
        // nothing replaces it.
        if (f.anchorPose != null && (f.anchorExact || !exact)) return;
        final PoseStack poseStack = ctx.poseStack();
        poseStack.pushPose();
        // The pivot is divided by 16, but the muzzle offset is applied as given.
        poseStack.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        poseStack.translate(f.muzzle.offsetX(), f.muzzle.offsetY(), f.muzzle.offsetZ());
        // Copied because the stack entry is popped just below.
        f.anchorPose = new Matrix4f(poseStack.last().pose());
        f.anchorExact = exact;
        poseStack.popPose();
    }

    public void render(AzRendererPipelineContext<UUID, T> ctx) {
        final Frame f = frame.get();
        if (f == null) {
            return;
        }
        if (f.muzzle.hasTextureGlow()) {
            drawOverlay(ctx, f);
        }
        // Without a matched bone there is no anchor, so no squares are drawn even when a square
        // glow is configured.
        if (f.anchorPose != null && f.muzzle.glow().isPresent()) {
            drawSquares(ctx, f);
        }
    }

    /**
     * Re-render the body emissive under the muzzle glow texture at the
     * glow's alpha, then restore the pipeline state.
     */
    private void drawOverlay(AzRendererPipelineContext<UUID, T> ctx, Frame f) {
        final RenderType renderType = RenderType.entityTranslucentEmissive(f.muzzle.glowTexture().get());
        // Save the pipeline state the overlay draw changes, to restore it after.
        final RenderType prevType = ctx.renderType();
        final VertexConsumer prevBuffer = ctx.vertexConsumer();
        final int prevLight = ctx.packedLight();
        // The colour is saved here along with type, buffer and light, because reRender draws with
        // the changed values and later layers read the context.
        final float pr = AzColor.r(ctx), pg = AzColor.g(ctx),
                pb = AzColor.b(ctx), pa = AzColor.a(ctx);
        // Full white, faded by the glow alpha.
        AzColor.set(ctx, 1f, 1f, 1f, f.muzzle.glowAlphaAt(f.glow));
        ctx.setRenderType(renderType);
        ctx.setVertexConsumer(ctx.multiBufferSource().getBuffer(renderType));
        ctx.setPackedLight(LightTexture.FULL_BRIGHT);
        // Draws the whole model a second time using the overlay state set above.
        ctx.rendererPipeline().reRender(ctx);
        ctx.setRenderType(prevType);
        ctx.setVertexConsumer(prevBuffer);
        ctx.setPackedLight(prevLight);
        AzColor.set(ctx, pr, pg, pb, pa);
    }

    /** Flat concentric squares at the muzzle anchor, one per palette band. */
    private void drawSquares(AzRendererPipelineContext<UUID, T> ctx, Frame f) {
        final MuzzleConfig.Glow glow = f.muzzle.glow().get();
        // Only the anchor's position is kept. The fresh PoseStack is identity apart from this
        // translation, so the bone's rotation and scale do not reach the squares.
        final Vector3f view = f.anchorPose.transformPosition(new Vector3f(0, 0, 0));
        final PoseStack flat = new PoseStack();
        flat.translate(view.x(), view.y(), view.z());
        final QuadSink sink = new QuadSink() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                return ctx.multiBufferSource().getBuffer(type);
            }

            @Override
            public PoseStack poseStack() {
                return flat;
            }

            @Override
            public MultiBufferSource multiBufferSource() {
                return ctx.multiBufferSource();
            }
        };
        final List<PaletteLUT.ColorBand> bands = glow.palette().bands();
        final int n = bands.size();
        // The size curve scales the whole glow; the bands nest within it,
        // drawn from the outermost to the innermost.
        final float outer = glow.sizeAt(f.glow);
        final int packed = LightTexture.FULL_BRIGHT;
        // Packed light holds block light in the low 16 bits and sky light in the high 16 bits.
        final int uLight = packed & 0xFFFF;
        final int vLight = (packed >> 16) & 0xFFFF;
        // Band n-1 is the largest and is drawn first.
        for (int k = n - 1; k >= 0; k--) {
            final PaletteLUT.ColorBand band = bands.get(k);
            // Band k spans (k + 1) / n of the outer size.
            final float size = outer * (k + 1) / n;
            // Channels are 0–255. A colour with fewer than three entries becomes white.
            final float r = band.color().size() >= 3 ? band.color().get(0) / 255f : 1f;
            final float g = band.color().size() >= 3 ? band.color().get(1) / 255f : 1f;
            final float b = band.color().size() >= 3 ? band.color().get(2) / 255f : 1f;
            final RenderInput input = new RenderInput(
                    0, 0, 0,
                    size, 1f,
                    r, g, b,
                    band.alpha() * f.glow,
                    new Quaternionf(),
                    BlendMode.ADDITIVE,
                    uLight, vLight,
                    null, null,
                    new float[0], new float[0],
                    ((FaunaBase) ctx.animatable()).getUUID(),
                    ((FaunaBase) ctx.animatable()).level().getGameTime());
            PixelQuadStrategy.INSTANCE.emit(sink, input);
        }
    }
}
