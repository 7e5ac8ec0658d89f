// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out a vertex buffer per RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer, new LinkedHashMap<>());
    }

    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    /** Collects vertices per RenderType until endBatch, which hands each finished mesh to the type to draw. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            if (builder != null && !type.canConsolidateConsecutiveGeometry()) {
                endBatch(type, builder);
                builder = null;
            }
            if (builder != null) return builder;
            ByteBufferBuilder memory = fixedBuffers.get(type);
            if (memory == null) {
                if (lastSharedType != null && lastSharedType != type) endBatch(lastSharedType);
                memory = sharedBuffer;
                lastSharedType = type;
            }
            builder = new BufferBuilder(memory, type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : fixedBuffers.keySet()) endBatch(type);
            for (RenderType type : new java.util.ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) endBatch(type, builder);
            if (type == lastSharedType) lastSharedType = null;
        }

        private void endBatch(RenderType type, BufferBuilder builder) {
            startedBuilders.remove(type);
            // Meshes of sortOnUpload types are drawn unsorted here, unlike Minecraft, which sorts
            // their quads by the current vertex sorting before drawing.
            MeshData mesh = builder.build();
            if (mesh != null) type.draw(mesh);
        }
    }
}
