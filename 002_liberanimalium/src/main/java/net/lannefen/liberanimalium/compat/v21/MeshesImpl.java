/*
 * Builds and draws vertex meshes in three ways. Immediate drawing goes through the shared
 * Tesselator. Raw vertex bytes can be uploaded once into a VertexBuffer. Batch reuses one block of
 * native memory for repeated builds of a single RenderType. A Batch holds at most one open
 * builder: open starts it, draw or abandon clears it, and close frees the memory.
 */
package net.lannefen.liberanimalium.compat.v21;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;

import org.lwjgl.system.MemoryUtil;

public final class MeshesImpl {

    private MeshesImpl() {}

    /**
     * The builder writes into the Tesselator's shared memory. Pass it to draw to finish and render
     * it.
     */
    public static BufferBuilder immediate(VertexFormat.Mode mode, VertexFormat format) {
        return Tesselator.getInstance().begin(mode, format);
    }

    /**
     * build returns null when no vertices were added, and in that case nothing is drawn.
     */
    public static void draw(BufferBuilder buf) {
        MeshData mesh = buf.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
    }

    /**
     * The vertex count is the byte count divided by the format's vertex size. For example, 1152
     * bytes of a 32-byte format give 36 vertices. The index count and the smallest index type that
     * fits come from that count and the mode.
     */
    public static void upload(VertexBuffer buf, VertexFormat.Mode mode, VertexFormat format, ByteBuffer vertices) {
        int bytes = vertices.limit();
        int verts = bytes / format.getVertexSize();
        // The temporary native storage is closed when the block ends, after the upload.
        try (ByteBufferBuilder storage = new ByteBufferBuilder(bytes)) {
            // The absolute put copies bytes 0 up to the limit of vertices without moving either
            // buffer's position.
            MemoryUtil.memByteBuffer(storage.reserve(bytes), bytes).put(0, vertices, 0, bytes);
            MeshData.DrawState state = new MeshData.DrawState(format, verts, mode.indexCount(verts), mode, VertexFormat.IndexType.least(verts));
            buf.upload(new MeshData(storage.build(), state));
        }
    }

    public static final class Batch {

        private final RenderType type;

        /**
         * Kept so that replacement memory is created with the same initial size.
         */
        private final int capacity;

        /**
         * Native memory shared by every builder this batch opens. It is replaced only after an
         * abandoned build fails.
         */
        private ByteBufferBuilder memory;

        /**
         * The builder currently open, or null when none is.
         */
        @Nullable
        private BufferBuilder builder;

        public Batch(RenderType type, int bufferSize) {
            this.type = type;
            this.capacity = bufferSize;
            this.memory = new ByteBufferBuilder(bufferSize);
        }

        /**
         * If a builder is already open it is returned as it is, and the mode and format given here
         * are not applied.
         */
        public BufferBuilder open(VertexFormat.Mode mode, VertexFormat format) {
            if (this.builder == null) {
                this.builder = new BufferBuilder(this.memory, mode, format);
            }
            return this.builder;
        }

        public boolean isOpen() {
            return this.builder != null;
        }

        /**
         * The builder is cleared before building, so the batch counts as closed even if drawing
         * throws. Quads are sorted with sorter only when the render type asks for sorting on
         * upload, and an empty build draws nothing.
         */
        public void draw(VertexSorting sorter) {
            BufferBuilder current = this.builder;
            if (current != null) {
                this.builder = null;
                MeshData meshData = current.build();
                if (meshData != null) {
                    if (this.type.sortOnUpload()) {
                        meshData.sortQuads(this.memory, sorter);
                    }
                    this.type.draw(meshData);
                }
            }
        }

        /**
         * Drops the open builder's vertices without drawing them. Closing the built mesh releases
         * its part of the shared memory for the next build.
         */
        public void abandon() {
            BufferBuilder current = this.builder;
            if (current == null) {
                return;
            }
            this.builder = null;
            try {
                MeshData meshData = current.build();
                if (meshData != null) {
                    meshData.close();
                }
            } catch (IllegalStateException unfinished) {
                // The builder could not finish; replace the backing memory.
                this.memory.close();
                this.memory = new ByteBufferBuilder(this.capacity);
            }
        }

        /**
         * The builder reference is cleared first, so isOpen reports false once the memory is
         * freed.
         */
        public void close() {
            this.builder = null;
            this.memory.close();
        }
    }
}
