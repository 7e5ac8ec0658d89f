// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: a living entity's model renderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.ChatFormatting;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public M getModel() {
        return model;
    }

    /** Upside-down for the Dinnerbone/Grumm names, as the real game does. */
    public static boolean isEntityUpsideDown(LivingEntity entity) {
        if (entity instanceof Player || entity.hasCustomName()) {
            String name = ChatFormatting.stripFormatting(entity.getName().getString());
            return "Dinnerbone".equals(name) || "Grumm".equals(name);
        }
        return false;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The model is posed for this frame as the game does before drawing it: riding, then setupAnim with the swing, age and look.
        model.riding = entity.isPassenger();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float limbSwing = entity.walkAnimation.position(partialTick), limbSwingAmount = entity.walkAnimation.speed(partialTick);
        model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(entity, limbSwing, limbSwingAmount, entity.tickCount + partialTick, Mth.wrapDegrees(headRot - bodyRot),
                Mth.lerp(partialTick, entity.xRotO, entity.getXRot()));
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
