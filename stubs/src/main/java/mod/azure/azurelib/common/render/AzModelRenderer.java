// Stand-in for AzureLib's mod.azure.azurelib.common.render.AzModelRenderer: only what this project calls.
package mod.azure.azurelib.common.render;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.cache.object.GeoCube;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import org.joml.Quaternionf;

/**
 * Walks a baked model: animates it, then for each bone moves the pose stack to the bone, emits its
 * cubes (a no-op here), runs the per-bone layers and recurses into the children.
 */
public class AzModelRenderer<K, T> {
    protected final AzRendererPipeline<K, T> rendererPipeline;
    protected final AzLayerRenderer<K, T> layerRenderer;

    public AzModelRenderer(AzRendererPipeline<K, T> rendererPipeline, AzLayerRenderer<K, T> layerRenderer) {
        this.rendererPipeline = rendererPipeline;
        this.layerRenderer = layerRenderer;
    }

    public void render(AzRendererPipelineContext<K, T> context, boolean isReRender) {
        T animatable = context.animatable();
        if (!isReRender) {
            AzAnimator<K, T> animator = rendererPipeline.animator();
            if (animator != null) {
                handleAnimation(animator, animatable, context.partialTick());
            }
        }
        AzBakedModel model = context.bakedModel();
        if (model == null) return;
        for (AzBone bone : model.getTopLevelBones()) {
            renderRecursively(context, bone, isReRender);
        }
    }

    /** Advances the animator to this frame, posing the bones. */
    public void handleAnimation(AzAnimator<?, T> animator, T animatable, float partialTick) {
        animator.animate(animatable, partialTick);
    }

    public void renderRecursively(AzRendererPipelineContext<K, T> context, AzBone bone, boolean isReRender) {
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        try {
            prepMatrixForBone(poseStack, bone);
            if (!bone.isHidden()) {
                renderCubesOfBone(context, bone);
            }
            if (!isReRender) {
                layerRenderer.applyRenderLayersForBone(context, bone);
            }
            if (!bone.isHidingChildren()) {
                for (AzBone child : bone.getChildBones()) {
                    renderRecursively(context, child, isReRender);
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /** Moves the pose stack into the bone's space: offset, then rotate (Z, Y, X) and scale about the pivot. */
    protected void prepMatrixForBone(PoseStack poseStack, AzBone bone) {
        poseStack.translate(-bone.getPosX() / 16f, bone.getPosY() / 16f, bone.getPosZ() / 16f);
        float px = bone.getPivotX() / 16f, py = bone.getPivotY() / 16f, pz = bone.getPivotZ() / 16f;
        poseStack.translate(px, py, pz);
        if (bone.getRotZ() != 0 || bone.getRotY() != 0 || bone.getRotX() != 0) {
            poseStack.mulPose(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        }
        if (bone.getScaleX() != 1 || bone.getScaleY() != 1 || bone.getScaleZ() != 1) {
            poseStack.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        }
        poseStack.translate(-px, -py, -pz);
    }

    public void renderCubesOfBone(AzRendererPipelineContext<K, T> context, AzBone bone) {
        PoseStack poseStack = context.poseStack();
        for (GeoCube cube : bone.getCubes()) {
            poseStack.pushPose();
            try {
                renderCube(context, cube);
            } finally {
                poseStack.popPose();
            }
        }
    }

    /** Emits one cube's quads; the stand-in draws nothing. */
    protected void renderCube(AzRendererPipelineContext<K, T> context, GeoCube cube) {
    }
}
