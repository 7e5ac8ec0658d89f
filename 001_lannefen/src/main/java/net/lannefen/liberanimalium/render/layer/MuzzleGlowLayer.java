/*
 * Draws a breath attack's muzzle glow in two optional forms: a full-brightness second pass of the
 * whole model with an emissive texture, and stacked palette squares at one anchor bone. preRender
 * decides per frame whether anything shows and stores the muzzle settings and glow strength in a
 * per-thread Frame. wantedBones and renderForBone only locate the anchor bone and record its pose
 * in that Frame, and render then draws from it. So preRender must run first in each frame, and
 * render must come after the bone pass, or the squares are skipped.
 */
package net.lannefen.liberanimalium.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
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
import net.lannefen.liberanimalium.render.FaunaLayer;
import net.lannefen.liberanimalium.render.RenderContext;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Свечение дула атаки: текстурное — поверх всего зверя, и квадраты палитры — у якорной кости.
 *
 * <p>{@link #preRender} / {@link #wantedBones} / {@link #renderForBone} собирают гейт и позу якоря,
 * а рисует всё {@link #render}.
 */
public class MuzzleGlowLayer<T extends FaunaBase> implements FaunaLayer<T>, BoneAudience {

    /** Что собрано за одну перерисовку. */
    private static final class Frame {
        /**
         * Both values come from preRender and stay fixed for the frame; glow is the phase clock's
         * strength, always above zero here.
         */
        final MuzzleConfig muzzle;
        final float glow;
        /** Поза якоря дула; {@code null} — якорная кость ещё не встречена. */
        Matrix4f anchorPose;
        /**
         * Whether anchorPose came from an exact name match, so a later inexact match cannot
         * replace it.
         */
        boolean anchorExact;

        Frame(MuzzleConfig muzzle, float glow) {
            this.muzzle = muzzle;
            this.glow = glow;
        }
    }

    /** {@link Frame} на рендер-поток; живёт одну перерисовку. */
    private final ThreadLocal<Frame> frame = new ThreadLocal<>();

    @Override
    public void preRender(RenderContext<T> context) {
        // Cleared first so that, if any check below returns early, the layer's other methods see
        // null and draw nothing, not last frame's state.
        frame.set(null);
        T body = (T) context.animatable();
        // The body may have no such component; it then yields null and the layer stays off.
        OmniAttackHandler breath = body.componentRegistry.get(OmniAttackHandler.class);
        AttackDefinition def = breath != null ? breath.definition() : null;
        if (def == null) return;
        float glow = breath.phaseClock().glow();
        if (glow <= 0.0f) return;
        MuzzleConfig muzzle = def.muzzle();
        // A muzzle with neither palette squares nor a glow texture has nothing to draw, so no
        // Frame is made.
        if (muzzle.glow().isEmpty() && !muzzle.hasTextureGlow()) return;
        frame.set(new Frame(muzzle, glow));
    }

    /** Кости нужны только квадратам палитры; текстурное свечение рисуется по всему зверю. */
    @Override
    public void wantedBones(RenderContext<?> context, Set<String> into) {
        Frame f = frame.get();
        if (f == null || f.muzzle.glow().isEmpty()) return;
        String wanted = f.muzzle.bone();
        // Cached per skeleton under the key "muzzle:" plus the wanted name, so the rule, which
        // depends only on that name, is evaluated once and never shares an entry with the head or
        // carry keys used by other layers.
        into.addAll(BoneNames.matching(context.skeleton(), "muzzle:" + wanted,
                name -> {
                    return MuzzleAnchor.matches(name, wanted);
                }));
    }

    @Override
    public void renderForBone(@NotNull RenderContext<T> context, @NotNull Bone bone) {
        Frame f = frame.get();
        if (f == null || f.muzzle.glow().isEmpty()) return;

        String wanted = f.muzzle.bone();
        if (!MuzzleAnchor.matches(bone.getName(), wanted)) return;
        boolean exact = MuzzleAnchor.isExact(bone.getName(), wanted);
        // Точное совпадение вытесняет неточное; иначе остаётся первая найденная кость.
        if (f.anchorPose != null && (f.anchorExact || !exact)) return;

        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // Bone pivots are in 1/16 block units; the muzzle offsets are then applied as given.
        poseStack.translate(bone.getPivotX() / 16.0F, bone.getPivotY() / 16.0F, bone.getPivotZ() / 16.0F);
        poseStack.translate(f.muzzle.offsetX(), f.muzzle.offsetY(), f.muzzle.offsetZ());
        // Copied, because the stack entry is popped right after and its matrix would otherwise
        // keep changing.
        f.anchorPose = new Matrix4f(poseStack.last().pose());
        f.anchorExact = exact;
        poseStack.popPose();
    }

    @Override
    public void render(RenderContext<T> context) {
        Frame f = frame.get();
        if (f == null) return;
        if (f.muzzle.hasTextureGlow()) drawOverlay(context, f);
        // Squares need a found anchor; if no bone matched, anchorPose stays null and only the
        // overlay, if any, is drawn.
        if (f.anchorPose != null && f.muzzle.glow().isPresent()) drawSquares(context, f);
    }

    /** Текстурное свечение: повторная отрисовка модели с эмиссивной текстурой. */
    private void drawOverlay(RenderContext<T> context, Frame f) {
        RenderType renderType = RenderType.entityTranslucentEmissive(f.muzzle.glowTexture().get());
        // Снимок того, что подменяем, чтобы вернуть после отрисовки.
        RenderType prevType = context.renderType();
        VertexConsumer prevBuffer = context.vertexConsumer();
        int prevLight = context.packedLight();
        float pr = context.red(), pg = context.green(), pb = context.blue(), pa = context.alpha();

        context.setColor(1.0f, 1.0f, 1.0f, f.muzzle.glowAlphaAt(f.glow));
        context.setRenderType(renderType);
        context.setVertexConsumer(context.multiBufferSource().getBuffer(renderType));
        context.setPackedLight(0xF000F0); // full-bright: это сияние

        // Draws the model again through the renderer, using the texture, colour, buffer and light
        // just set.
        context.renderer().reRender(context);

        context.setRenderType(prevType);
        context.setVertexConsumer(prevBuffer);
        context.setPackedLight(prevLight);
        context.setColor(pr, pg, pb, pa);
    }

    /** Квадраты палитры в точке якоря, по одному на полосу палитры. */
    private void drawSquares(RenderContext<T> context, Frame f) {
        MuzzleConfig.Glow glow = f.muzzle.glow().get();

        // Точка якоря в координатах вида; квадраты рисуются от неё без поворота позы.
        Vector3f view = f.anchorPose.transformPosition(new Vector3f(0.0F, 0.0F, 0.0F));
        // A fresh stack starts at identity, so the squares take only the anchor's position and
        // none of the model pose's rotation or scale.
        PoseStack flat = new PoseStack();
        flat.translate(view.x(), view.y(), view.z());

        // Adapter that hands the flat stack to the quad strategy while buffers still come from the
        // frame's buffer source.
        QuadSink sink = new QuadSink() {
            @Override
            public VertexConsumer getBuffer(RenderType type) {
                return context.multiBufferSource().getBuffer(type);
            }

            @Override
            public PoseStack poseStack() {
                return flat;
            }

            @Override
            public MultiBufferSource multiBufferSource() {
                return context.multiBufferSource();
            }
        };

        List<PaletteLUT.ColorBand> bands = glow.palette().bands();
        int n = bands.size();
        float outer = glow.sizeAt(f.glow);

        int packed = 0xF000F0;
        // Splits packed light into its two 16-bit halves: 0xF000F0 gives 0xF0 for each.
        int uLight = packed & 0xFFFF, vLight = (packed >> 16) & 0xFFFF;
        // От внешней полосы к внутренней: размер растёт с индексом полосы.
        for (int k = n - 1; k >= 0; k--) {
            PaletteLUT.ColorBand band = bands.get(k);
            // Example with three bands and outer 0.6: k=2 gives 0.6, k=1 gives 0.4, k=0 gives 0.2.
            // With no bands the loop does not run.
            float size = outer * (k + 1) / n;
            // Colour bytes are scaled to 0..1; a band with fewer than three components falls back
            // to white.
            float r = band.color().size() >= 3 ? band.color().get(0) / 255.0f : 1.0f;
            float g = band.color().size() >= 3 ? band.color().get(1) / 255.0f : 1.0f;
            float b = band.color().size() >= 3 ? band.color().get(2) / 255.0f : 1.0f;

            // Origin-centred quad with an identity rotation and additive blending; its alpha is
            // the band's alpha scaled by the current glow.
            RenderInput input = new RenderInput(
                    0f, 0f, 0f, size, 1.0f,
                    r, g, b, band.alpha() * f.glow,
                    new Quaternionf(), BlendMode.ADDITIVE, uLight, vLight,
                    null, null, new float[0], new float[0],
                    context.animatable().getUUID(), context.animatable().level().getGameTime());

            PixelQuadStrategy.INSTANCE.emit(sink, input);
        }
    }
}
