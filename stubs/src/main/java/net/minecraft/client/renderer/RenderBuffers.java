// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers: the shared buffer sources of a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    /**
     * Unlike Minecraft, this source has no per-type fixed buffers, so every type shares this one
     * buffer.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(bufferSource);

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }

    public OutlineBufferSource outlineBufferSource() {
        return outlineBufferSource;
    }
}
