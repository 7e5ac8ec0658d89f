package net.lannefen.liberanimalium.attack.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Bridge interface for strategy-based rendering: decouples {@link RenderStrategy}
 * implementations from the vertex-submission mechanism.
 */
public interface QuadSink {
	/** Get a VertexConsumer for the given RenderType. */
	VertexConsumer getBuffer(RenderType renderType);

	/** Current PoseStack for transform matrix access. */
	PoseStack poseStack();

	/** The underlying MultiBufferSource, for callers that need the raw interface. */
	MultiBufferSource multiBufferSource();
}
