// Stand-in for AzureLib's mod.azure.azurelib.common.render.entity.AzEntityModelRenderer: only what this project calls.
package mod.azure.azurelib.common.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.AzModelRenderer;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** The model walk for entities: turns the pose stack to the entity's body yaw before the bones. */
public class AzEntityModelRenderer<T extends Entity> extends AzModelRenderer<UUID, T> {
    protected final AzEntityRendererPipeline<T> entityRendererPipeline;

    public AzEntityModelRenderer(AzEntityRendererPipeline<T> entityRendererPipeline,
                                 AzLayerRenderer<UUID, T> layerRenderer) {
        super(entityRendererPipeline, layerRenderer);
        this.entityRendererPipeline = entityRendererPipeline;
    }

    @Override
    public void render(AzRendererPipelineContext<UUID, T> context, boolean isReRender) {
        T entity = context.animatable();
        PoseStack poseStack = context.poseStack();
        float partialTick = context.partialTick();
        if (entity != null && poseStack != null) {
            applyRotations(entity, poseStack, entity.tickCount + partialTick, bodyYaw(entity, partialTick),
                    partialTick, 1f);
            if (!isReRender) {
                entityRendererPipeline.captureModelTranslations(poseStack.last().pose());
            }
        }
        super.render(context, isReRender);
    }

    private static float bodyYaw(Entity entity, float partialTick) {
        if (entity instanceof LivingEntity living) {
            return lerpDegrees(partialTick, living.yBodyRotO, living.yBodyRot);
        }
        return lerpDegrees(partialTick, entity.yRotO, entity.getYRot());
    }

    private static float lerpDegrees(float t, float from, float to) {
        float diff = to - from;
        diff = ((diff % 360f) + 540f) % 360f - 180f;
        return from + t * diff;
    }

    /** Turns the model to face the entity's yaw. */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // This stub only turns the model by the yaw and ignores ageInTicks, partialTick and
        // nativeScale. AzureLib's version also tips dying entities over and turns sleeping ones to
        // their bed.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180f - rotationYaw)));
    }
}
