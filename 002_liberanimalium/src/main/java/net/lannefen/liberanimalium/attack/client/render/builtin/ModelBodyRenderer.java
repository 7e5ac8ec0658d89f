/*
 * Renders attack projectiles as animated 3D models built from a ModelRender config, reusing one
 * renderer per config through a static cache. The config supplies the geometry, a texture chosen
 * per frame from the entity's flight time, and a blend name that sets both the render type and
 * whether world light is used. render scales the model by the entity's charge, orients it from
 * interpolated yaw and pitch plus an optional spin, then hands off to the base renderer. The
 * nested model renderer turns off the base rotations, so orientation comes only from render.
 */
package net.lannefen.liberanimalium.attack.client.render.builtin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityModelRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.common.render.entity.AzEntityRendererPipeline;
import mod.azure.azurelib.common.render.lod.AzLodConfig;

import net.lannefen.liberanimalium.attack.client.render.AttackRenderTypes;
import net.lannefen.liberanimalium.attack.data.render.ModelRender;
import net.lannefen.liberanimalium.attack.entity.AttackProjectileEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Quaternionf;

public final class ModelBodyRenderer extends AzEntityRenderer<AttackProjectileEntity> {

    /**
     * One renderer per distinct config, so configs that compare equal share an instance.
     */
    private static final Map<ModelRender, ModelBodyRenderer> CACHE = new HashMap<>();

    /**
     * The context is used only when a config is first seen; later calls with the same config
     * return the cached renderer and ignore the context passed.
     */
    public static ModelBodyRenderer of(ModelRender cfg, EntityRendererProvider.Context ctx) {
        return CACHE.computeIfAbsent(cfg, key -> new ModelBodyRenderer(key, ctx));
    }

    private final ModelRender cfg;

    private ModelBodyRenderer(ModelRender cfg, EntityRendererProvider.Context ctx) {
        super(configFor(cfg), ctx);
        this.cfg = cfg;
    }

    /**
     * The geometry is fixed per config, but texture and render type are chosen per entity on each
     * lookup, so textures can animate; shadows are off and level-of-detail is disabled.
     */
    private static AzEntityRendererConfig<AttackProjectileEntity> configFor(ModelRender cfg) {
        return AzEntityRendererConfig.builder(
                        entity -> cfg.geo(),
                        entity -> frameTextureOf(cfg, entity))
                .setRenderType(entity ->
                        renderTypeOf(cfg, frameTextureOf(cfg, entity)))
                .setModelRenderer((pipeline, layer) ->
                        new StaticModelRenderer((AzEntityRendererPipeline) (Object) pipeline, layer))
                .setShadowRadius(0)
                .withLodConfig(AzLodConfig.DISABLED)
                .build();
    }

    /**
     * Maps the entity's flight time to a frame index, then that index to its texture.
     */
    private static ResourceLocation frameTextureOf(ModelRender cfg, AttackProjectileEntity entity) {
        return cfg.frameTexture(cfg.frameAt(entity.getFlightTime()));
    }

    private static RenderType renderTypeOf(ModelRender cfg, ResourceLocation texture) {
        // "glow" shares the cutout render type, but only "cutout" takes world light in render, so
        // glow models draw full-bright; any unknown name falls back to emissive translucent.
        return switch (cfg.blend()) {
            case "additive" -> AttackRenderTypes.additiveEmissive(texture);
            case "cutout", "glow" -> RenderType.entityCutoutNoCull(texture);
            default -> RenderType.entityTranslucentEmissive(texture);
        };
    }

    @Override
    public void render(@NotNull AttackProjectileEntity entity, float entityYaw,
                       float partialTick, @NotNull PoseStack poseStack,
                       @NotNull MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        List<Float> size = cfg.size();
        // An empty size list gives scale 1 and a single entry gives a fixed scale; with [0.5, 2]
        // and a charge scale of 0.5 the lerp gives 1.25.
        float sMin = size.size() >= 1 ? size.get(0) : 1f;
        float sMax = size.size() >= 2 ? size.get(1) : sMin;
        float s = Mth.lerp(entity.getChargeScale(), sMin, sMax);
        poseStack.scale(s, s, s);

        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Yaw turns around Y, the negated pitch tilts around X, and a final half-turn around Y
        // flips the model to face the other way.
        Quaternionf q = new Quaternionf()
                .rotationY(yaw * Mth.DEG_TO_RAD)
                .rotateX(-pitch * Mth.DEG_TO_RAD)
                .rotateY((float) Math.PI);
        // rollSpeed is in degrees per tick; at 90 with tickCount 2 and partialTick 0.5, the model
        // has rolled 225 degrees.
        if (cfg.rollSpeed() != 0f) {
            q.rotateZ((entity.tickCount + partialTick) * cfg.rollSpeed() * Mth.DEG_TO_RAD);
        }
        poseStack.mulPose(q);

        // Only cutout models take world light; everything else renders full-bright.
        int light = "cutout".equals(cfg.blend()) ? packedLight : 0xF000F0;

        // The scale and rotation pushed above wrap the base render, and the pop afterwards
        // restores the caller's pose.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, light);

        poseStack.popPose();
    }

    private static final class StaticModelRenderer extends AzEntityModelRenderer<AttackProjectileEntity> {

        StaticModelRenderer(AzEntityRendererPipeline<AttackProjectileEntity> pipeline,
                            AzLayerRenderer<UUID, AttackProjectileEntity> layerRenderer) {
            super(pipeline, layerRenderer);
        }

        /**
         * Left empty so the base renderer adds no rotation of its own on top of the quaternion
         * already applied in render.
         */
        @Override
        protected void applyRotations(AttackProjectileEntity animatable, PoseStack poseStack,
                                      float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        }
    }
}
