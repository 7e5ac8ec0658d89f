package net.lannefen.liberanimalium.render;

import java.util.UUID;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;
import mod.azure.azurelib.common.render.AzLayerRenderer;
import mod.azure.azurelib.common.render.AzModelRenderer;
import mod.azure.azurelib.common.render.AzRendererPipelineContext;
import mod.azure.azurelib.common.render.entity.AzEntityModelRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRenderer;
import mod.azure.azurelib.common.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.common.render.entity.AzEntityRendererPipeline;

import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Renders any rigged body through AzureLib's own {@link AzEntityModelRenderer}. This
 * subclass poses the procedural rig when the recursion reaches the model's root and
 * then lets the base render recursively as it always does.
 *
 * @param <T> the body entity carrying the pose
 */
public class RiggedRendererAz<T extends Entity & RiggedBody> extends AzEntityRenderer<T> {

    /**
     * Construction goes straight to AzureLib; the rig hooks in only through the pipeline returned
     * by createPipeline.
     */
    protected RiggedRendererAz(AzEntityRendererConfig<T> config, EntityRendererProvider.Context context) {
        super(config, context);
    }

    @Override
    public AzEntityRendererPipeline<T> createPipeline(AzEntityRendererConfig<T> config) {
        return new Pipeline<>(config, this);
    }

    /** The pipeline simply supplies the bone-aware model renderer below. */
    private static final class Pipeline<T extends Entity & RiggedBody> extends AzEntityRendererPipeline<T> {

        Pipeline(AzEntityRendererConfig<T> config, AzEntityRenderer<T> renderer) {
            super(config, renderer);
        }

        @Override
        protected AzModelRenderer<UUID, T> createModelRenderer(AzLayerRenderer<UUID, T> layerRenderer) {
            return new ModelRenderer<>(this, layerRenderer);
        }

        /** The pipeline's entity render translations, used to recover the model-to-world transform. */
        Matrix4f entityTranslations() {
            // This returns the pipeline's own matrix, not a copy, so callers copy it before
            // changing it, as the set() call in renderRecursively does.
            return entityRenderTranslations;
        }
    }

    /**
     * Standard rendering with the rig mapped onto the model's own recursion.
     *
     * <p>The rig is posed once, when recursion reaches the model's first top-level bone
     * on a non-re-render pass. The model-to-world transform handed to it is derived from
     * the pose stack at that moment, with the pipeline's entity translations divided out.
     */
    private static final class ModelRenderer<T extends Entity & RiggedBody> extends AzEntityModelRenderer<T> {
        private final Pipeline<T> pipeline;
        private final Matrix4f modelToWorld = new Matrix4f();

        ModelRenderer(Pipeline<T> pipeline, AzLayerRenderer<UUID, T> layerRenderer) {
            super(pipeline, layerRenderer);
            this.pipeline = pipeline;
        }

        @Override
        public void renderRecursively(AzRendererPipelineContext<UUID, T> context, AzBone bone, boolean isReRender) {
            AzBakedModel model = context.bakedModel();
            // The identity check against the first top-level bone runs the rig once per frame,
            // before any bone is drawn. Re-render passes are skipped so the same frame is not
            // posed twice. A model with no top-level bones makes next() throw.
            if (!isReRender && model.getTopLevelBones().iterator().next() == bone) {
                // This computes inverse(entityTranslations) × current pose, which removes the
                // entity translations from the left. The matrix is a reused field, so each call
                // overwrites what the previous call passed to poseRigOnly.
                modelToWorld.set(pipeline.entityTranslations()).invert().mul(context.poseStack().last().pose());
                FaunaProceduralAnimator.poseRigOnly(context.animatable(), model, context.partialTick(), modelToWorld);
            }
            // This runs after posing, so the base recursion draws the bones already posed.
            super.renderRecursively(context, bone, isReRender);
        }
    }
}
