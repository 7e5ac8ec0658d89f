// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.BufferBuilder: writes vertices into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import sun.misc.Unsafe;

public class BufferBuilder implements VertexConsumer {
    private static final Unsafe U = NativeMemory.UNSAFE;
    private final ByteBufferBuilder buffer;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexSize;
    private long vertexPointer = -1L;
    private int vertices;
    private int elementsToFill;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
        this.vertexSize = format.getVertexSize();
    }

    /** Vertices written so far. */
    public int vertexCount() {
        return vertices;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public MeshData build() {
        ensureBuilding();
        building = false;
        if (vertices == 0) return null;
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) return null;
        int indexCount = mode.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indexCount, mode, VertexFormat.IndexType.least(indexCount)));
    }

    public MeshData buildOrThrow() {
        MeshData data = build();
        if (data == null) throw new IllegalStateException("BufferBuilder was empty");
        return data;
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    /**
     * Starts a new vertex without checking that the previous one received every element of the
     * format. Minecraft's BufferBuilder throws an IllegalStateException in that case, both here
     * and in build. In this stub, any element left unset keeps whatever bytes the buffer already
     * held.
     */
    private long beginVertex() {
        ensureBuilding();
        elementsToFill = format.getElementsMask() & ~VertexFormatElement.POSITION.mask();
        vertexPointer = buffer.reserve(vertexSize);
        vertices++;
        return vertexPointer;
    }

    private long beginElement(VertexFormatElement element) {
        int mask = element.mask();
        if ((elementsToFill & mask) == 0) return -1L;
        if (vertexPointer == -1L) throw new IllegalStateException("Not currently building vertex");
        elementsToFill &= ~mask;
        return vertexPointer + format.getOffset(element);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        long p = beginVertex();
        if (format.contains(VertexFormatElement.POSITION)) {
            p += format.getOffset(VertexFormatElement.POSITION);
            U.putFloat(p, x);
            U.putFloat(p + 4, y);
            U.putFloat(p + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long p = beginElement(VertexFormatElement.COLOR);
        if (p != -1L) {
            U.putByte(p, (byte) red);
            U.putByte(p + 1, (byte) green);
            U.putByte(p + 2, (byte) blue);
            U.putByte(p + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long p = beginElement(VertexFormatElement.UV0);
        if (p != -1L) {
            U.putFloat(p, u);
            U.putFloat(p + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return putShorts(VertexFormatElement.UV1, u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return putShorts(VertexFormatElement.UV2, u, v);
    }

    private VertexConsumer putShorts(VertexFormatElement element, int u, int v) {
        long p = beginElement(element);
        if (p != -1L) {
            U.putShort(p, (short) u);
            U.putShort(p + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long p = beginElement(VertexFormatElement.NORMAL);
        if (p != -1L) {
            U.putByte(p, normalByte(x));
            U.putByte(p + 1, normalByte(y));
            U.putByte(p + 2, normalByte(z));
        }
        return this;
    }

    private static byte normalByte(float n) {
        return (byte) ((int) (Math.max(-1f, Math.min(1f, n)) * 127f) & 0xFF);
    }
}
