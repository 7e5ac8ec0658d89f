// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.MeshData: built vertices plus how to draw them.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.joml.Vector3f;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public ByteBuffer indexBuffer() {
        return indexBuffer == null ? null : indexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Orders the quads by the sorting's rule and writes the resulting index list into {@code memory}. */
    public SortState sortQuads(ByteBufferBuilder memory, VertexSorting sorting) {
        if (drawState.mode() != VertexFormat.Mode.QUADS) return null;
        Vector3f[] centroids = centroids();
        SortState state = new SortState(centroids, drawState.indexType());
        int[] order = sorting.sort(centroids);
        int bytes = order.length * 6 * drawState.indexType().bytes;
        long p = memory.reserve(bytes);
        for (int q : order) {
            int base = q * 4;
            int[] idx = {base, base + 1, base + 2, base + 2, base + 3, base};
            for (int i : idx) {
                if (drawState.indexType() == VertexFormat.IndexType.SHORT) {
                    NativeMemory.UNSAFE.putShort(p, (short) i);
                    p += 2;
                } else {
                    NativeMemory.UNSAFE.putInt(p, i);
                    p += 4;
                }
            }
        }
        indexBuffer = memory.build();
        return state;
    }

    private Vector3f[] centroids() {
        VertexFormat format = drawState.format();
        int size = format.getVertexSize();
        int quads = drawState.vertexCount() / 4;
        Vector3f[] out = new Vector3f[quads];
        ByteBuffer data = vertexBuffer.byteBuffer();
        int pos = format.contains(VertexFormatElement.POSITION) ? format.getOffset(VertexFormatElement.POSITION) : 0;
        for (int q = 0; q < quads; q++) {
            int a = q * 4 * size + pos;
            int c = (q * 4 + 2) * size + pos;
            out[q] = new Vector3f((data.getFloat(a) + data.getFloat(c)) / 2f, (data.getFloat(a + 4) + data.getFloat(c + 4)) / 2f,
                    (data.getFloat(a + 8) + data.getFloat(c + 8)) / 2f);
        }
        return out;
    }

    @Override
    public void close() {
        vertexBuffer.close();
        if (indexBuffer != null) indexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
                            VertexFormat.IndexType indexType) {
    }

    public record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
    }
}
