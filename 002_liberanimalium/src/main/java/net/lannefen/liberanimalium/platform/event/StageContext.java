/*
 * Bundles the pose stack, projection matrix, partial tick, camera and frustum for one render stage
 * as the payload of ClientEvents.RENDER_STAGE. Every field is final and set only by the
 * constructor, then read through getters.
 */
package net.lannefen.liberanimalium.platform.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * The render-stage event's context, one instance per stage.
 */
public final class StageContext {

    private final RenderStage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    /**
     * Fraction of the current tick already elapsed, used to interpolate positions between ticks.
     */
    private final float partialTick;
    private final Camera camera;
    private final Frustum frustum;

    /**
     * Stores each argument as given, with no null check or copy, so a listener pushing onto the
     * pose stack changes the caller's stack.
     */
    public StageContext(final RenderStage stage, final PoseStack poseStack,
                        final Matrix4f projectionMatrix, final float partialTick,
                        final Camera camera, final Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public RenderStage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }
}
