package net.lannefen.liberanimalium.compat.v20;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.RenderType;

/**
 * Custom dynamic-mesh plumbing: a shared batch and a disposable immediate pass.
 */
public final class MeshesImpl {
    private MeshesImpl() {}

    /** A transient open of the one tesselator builder, submitted and discarded immediately. */
    public static BufferBuilder immediate(VertexFormat.Mode mode, VertexFormat format) {
        // Every call hands out the one shared tesselator builder, so only one immediate pass can
        // be open at a time. Finish it with draw() before opening another.
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(mode, format);
        return builder;
    }

    /** Finish and submit in one step. */
    public static void draw(BufferBuilder builder) {
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * Upload encoded vertices into a {@link VertexBuffer}.
     */
    public static void upload(VertexBuffer target, VertexFormat.Mode mode, VertexFormat format, ByteBuffer bytes) {
        // Sized from bytes.limit(), the end of the payload, rather than from its remaining count.
        BufferBuilder build = new BufferBuilder(bytes.limit());
        build.m_166779_(mode, format);
        build.putBulkData(bytes);
        target.m_231221_(build.m_231175_());
    }

    /**
     * Owns a builder of the given capacity and draws it through its render type.
     */
    public static final class Batch {
        private final RenderType type;
        private final BufferBuilder builder;

        public Batch(RenderType type, int capacity) {
            this.type = type;
            this.builder = new BufferBuilder(capacity);
        }

        public BufferBuilder open(VertexFormat.Mode mode, VertexFormat format) {
            // Opens only when not already building, so repeated open() calls append to one batch.
            // The mode and format of later calls are ignored until the batch is drawn.
            if (!builder.m_85732_()) builder.m_166779_(mode, format);
            return builder;
        }

        public boolean isOpen() {
            return builder.m_85732_();
        }

        public void draw(VertexSorting sort) {
            type.m_276775_(builder, sort);
        }

        public void abandon() {
            builder.m_231175_().m_231200_(); // finish and release the undrawn buffer
            builder.m_85730_();              // then discard the builder state
        }

        public void close() {
            // Nothing to release.
        }
    }
}
