// Stand-in for Minecraft's net.minecraft.client.renderer.OutlineBufferSource: buffers for the glowing-outline pass.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;
    private final MultiBufferSource.BufferSource outlineBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));
    private int teamR = 255;
    private int teamG = 255;
    private int teamB = 255;
    private int teamA = 255;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        if (type.isOutline()) {
            VertexConsumer outline = outlineBufferSource.getBuffer(type);
            return new EntityOutlineGenerator(outline, teamR, teamG, teamB, teamA);
        }
        VertexConsumer base = bufferSource.getBuffer(type);
        // With this stub's render types outline() is always empty, so this branch always returns
        // the base buffer alone and no outline geometry is written.
        return type.outline().map(o -> VertexMultiConsumer.create(new EntityOutlineGenerator(outlineBufferSource.getBuffer(o),
                teamR, teamG, teamB, teamA), base)).orElse(base);
    }

    public void setColor(int r, int g, int b, int a) {
        teamR = r;
        teamG = g;
        teamB = b;
        teamA = a;
    }

    public void endOutlineBatch() {
        outlineBufferSource.endBatch();
    }

    /** Writes positions and UVs through to the outline buffer with the team colour. */
    static record EntityOutlineGenerator(VertexConsumer delegate, int color) implements VertexConsumer {
        EntityOutlineGenerator(VertexConsumer delegate, int r, int g, int b, int a) {
            this(delegate, (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z).setColor(color);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
