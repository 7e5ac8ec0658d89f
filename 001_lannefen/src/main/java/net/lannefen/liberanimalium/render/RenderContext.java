package net.lannefen.liberanimalium.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

/**
 * The per-frame handoff between a {@link SkeletonRenderer} and its layers: the entity, its
 * skeleton, the buffers and pose, and the draw state (render type, consumer, light, overlay and
 * colour) a layer may swap for a re-render and put back afterwards.
 *
 * <p>One context is built per renderer and refilled by {@link #populate} every frame.</p>
 */
public class RenderContext<T extends Entity> {

    private final SkeletonRenderer<T> renderer;

    private T animatable;
    private Skeleton skeleton;
    private MultiBufferSource multiBufferSource;
    private PoseStack poseStack;
    private RenderType renderType;
    private VertexConsumer vertexConsumer;
    private float partialTick;
    private int packedLight;
    private int packedOverlay;
    private float red = 1.0F;
    private float green = 1.0F;
    private float blue = 1.0F;
    private float alpha = 1.0F;

    public RenderContext(SkeletonRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /**
     * Fills the context for this frame's draw. A {@code null} consumer is fetched from the
     * buffers for the render type; a {@code null} render type leaves the consumer {@code null},
     * and nothing is drawn. The colour starts white and opaque, the overlay follows the entity's
     * hurt state.
     */
    public void populate(T animatable, Skeleton skeleton, MultiBufferSource buffers, int packedLight,
                         float partialTick, PoseStack poseStack, RenderType renderType, VertexConsumer consumer) {
        this.animatable = animatable;
        this.skeleton = skeleton;
        this.multiBufferSource = buffers;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.renderType = renderType;
        this.vertexConsumer = consumer != null ? consumer
                : renderType != null ? buffers.getBuffer(renderType) : null;
        this.packedOverlay = renderer.overlay(animatable, partialTick);
        setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public SkeletonRenderer<T> renderer() { return renderer; }

    public T animatable() { return animatable; }

    /** The skeleton drawn this frame, or {@code null} when the entity has no rig. */
    public Skeleton skeleton() { return skeleton; }

    public MultiBufferSource multiBufferSource() { return multiBufferSource; }

    public PoseStack poseStack() { return poseStack; }

    public float partialTick() { return partialTick; }

    public RenderType renderType() { return renderType; }

    public void setRenderType(RenderType renderType) { this.renderType = renderType; }

    public VertexConsumer vertexConsumer() { return vertexConsumer; }

    public void setVertexConsumer(VertexConsumer vertexConsumer) { this.vertexConsumer = vertexConsumer; }

    public int packedLight() { return packedLight; }

    public void setPackedLight(int packedLight) { this.packedLight = packedLight; }

    public int packedOverlay() { return packedOverlay; }

    public float red() { return red; }

    public float green() { return green; }

    public float blue() { return blue; }

    public float alpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /** Whether a re-render poses the skeleton again; re-renders draw the pose already taken. */
    public boolean animateOnReRender() { return false; }
}
