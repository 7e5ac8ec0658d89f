/*
 * An immutable payload: the constructor sets all five fields once, and the getters hand them back
 * unchanged, with no setters to alter them.
 */
package net.lannefen.liberanimalium.platform.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;

/** The first-person hand render's payload: which hand, where to draw it and its light. */
public final class HandRender {

    private final InteractionHand hand;
    private final PoseStack poseStack;
    /**
     * The pose stack is kept by reference, so any push or transform a listener applies acts on the
     * caller's own stack.
     */
    private final MultiBufferSource multiBufferSource;
    /**
     * Minecraft's packed light, block and sky light in one int, passed through as given.
     */
    private final int packedLight;
    private final float partialTick;

    public HandRender(final InteractionHand hand, final PoseStack poseStack,
                      final MultiBufferSource multiBufferSource, final int packedLight, final float partialTick) {
        this.hand = hand;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
        this.partialTick = partialTick;
    }

    public InteractionHand getHand() { return hand; }

    public PoseStack getPoseStack() { return poseStack; }

    public MultiBufferSource getMultiBufferSource() { return multiBufferSource; }

    public int getPackedLight() { return packedLight; }

    public float getPartialTick() { return partialTick; }
}
