/*
 * Draws an attack projectile as a 3D model, with the model id, frame texture, blend, charge-based
 * size and roll all taken from one ModelRender config. Renderers come from of(), which keeps one
 * per distinct config. render() scales and orients the pose stack and picks a light value, then
 * hands off to the skeleton base renderer, whose hooks overridden here supply the model key,
 * texture and render type.
 */
package net.lannefen.liberanimalium.attack.client.render.builtin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.attack.client.render.AttackRenderTypes;
import net.lannefen.liberanimalium.attack.data.render.ModelRender;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.lannefen.liberanimalium.render.SkeletonRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

/**
 * 可复用的"弹体 3D 模型"渲染器(被 {@code render.type = model} 的配置共用)。
 *
 * <p>一个具体的模型视觉靠 {@link ModelRender} 配置决定:模型/贴图/混合/按蓄力缩放/
 * 自转/帧动画。{@link #applyRotations} 为空 no-op,方向完全由 {@link #render} 里的
 * {@code poseStack} quaternion 驱动。
 *
 * <p>{@link #CACHE} 以 ModelRender (record,自带 hashCode/equals) 为键全局缓存——
 * 同一配置复用 1 份渲染器。
 */
public final class ModelBodyRenderer extends SkeletonRenderer<AttackProjectileEntity> {

    /**
     * Keyed by record equality, so configs with equal fields share one renderer; entries are never
     * removed.
     */
    private static final Map<ModelRender, ModelBodyRenderer> CACHE = new HashMap<>();

    /**
     * Only the first call for a config builds the renderer, so the context passed on later calls
     * for that config goes unused.
     */
    public static ModelBodyRenderer of(ModelRender cfg, EntityRendererProvider.Context context) {
        return CACHE.computeIfAbsent(cfg, c -> new ModelBodyRenderer(c, context));
    }

    private final ModelRender cfg;

    private ModelBodyRenderer(ModelRender cfg, EntityRendererProvider.Context context) {
        super(context, List.of());
        this.cfg = cfg;
        // Zero radius, so no shadow is drawn under the projectile.
        this.shadowRadius = 0F;
    }

    @Override
    protected String modelKey(AttackProjectileEntity entity) {
        return cfg.model();
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(@NotNull AttackProjectileEntity entity) {
        // Uses the same frame-selected texture as baseRenderType, so the texture and the render
        // type stay on the same animation frame.
        return frameTextureOf(cfg, entity);
    }

    @Override
    protected RenderType baseRenderType(AttackProjectileEntity entity) {
        return renderTypeOf(cfg, frameTextureOf(cfg, entity));
    }

    @Override
    protected void applyRotations(AttackProjectileEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // 弹体朝向完全由 render() 内的 quaternion 控制,这里不做任何旋转。
    }

    private static ResourceLocation frameTextureOf(ModelRender cfg, AttackProjectileEntity entity) {
        // With frames 4, frameTicks 2 and flight time 7, frameAt gives (7/2)%4 = 3, and "3.png" is
        // appended to the base path.
        return cfg.frameTexture(cfg.frameAt(entity.getFlightTime()));
    }

    private static RenderType renderTypeOf(ModelRender cfg, ResourceLocation texture) {
        // Any blend string other than additive, cutout or glow falls back to translucent emissive,
        // the same as emissive.
        return switch (cfg.blend()) {
            case ModelRender.BLEND_ADDITIVE -> AttackRenderTypes.additiveEmissive(texture);
            case ModelRender.BLEND_CUTOUT, ModelRender.BLEND_GLOW -> RenderType.entityCutoutNoCull(texture);
            case ModelRender.BLEND_EMISSIVE -> RenderType.entityTranslucentEmissive(texture);
            default -> RenderType.entityTranslucentEmissive(texture);
        };
    }

    @Override
    public void render(@NotNull AttackProjectileEntity entity, float entityYaw, float partialTick, @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        List<Float> size = cfg.size();
        // An empty size list gives scale 1, and a single entry gives a constant size; with [0.6,
        // 1.4] and charge scale 0.5, lerp gives 1.0.
        float from = size.size() >= 1 ? size.get(0) : 1F;
        float to = size.size() >= 2 ? size.get(1) : from;
        float scale = Mth.lerp(entity.getChargeScale(), from, to);
        poseStack.scale(scale, scale, scale);
        // Interpolating between the last and current tick keeps the model from turning in steps
        // once per tick.
        float yawRad = Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) * Mth.DEG_TO_RAD;
        float pitchRad = Mth.lerp(partialTick, entity.xRotO, entity.getXRot()) * Mth.DEG_TO_RAD;
        // 先按 yaw 转,再按 -pitch 俯仰,最后 rotateY(π) 把模型本地朝向翻转到飞行方向。
        org.joml.Quaternionf orientation = new org.joml.Quaternionf()
                .rotationY(yawRad)
                .rotateX(-pitchRad)
                .rotateY((float) Math.PI);
        // Skipped at zero speed; at 10 deg/tick, tickCount 9 and partialTick 0.5 the roll is 95
        // degrees about local Z, applied after the π flip.
        if (cfg.rollSpeed() != 0F) {
            // 用 tickCount+partialTick 保证飞行中平滑自转。
            float rollRad = (entity.tickCount + partialTick) * cfg.rollSpeed() * Mth.DEG_TO_RAD;
            orientation.rotateZ(rollRad);
        }
        poseStack.mulPose(orientation);
        // Only cutout uses world light; every other blend is drawn at the fixed full-bright value.
        int light = ModelRender.BLEND_CUTOUT.equals(cfg.blend()) ? packedLight : 0xF000F0;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, light);
        // Drops the scale and orientation pushed at the start, so they do not carry over to later
        // draws from the same stack.
        poseStack.popPose();
    }
}
