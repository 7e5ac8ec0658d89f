// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.Tesselator: one shared buffer for immediate drawing.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static Tesselator instance;
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) {
        this.buffer = new ByteBufferBuilder(capacity);
    }

    public Tesselator() {
        this(786432);
    }

    public static synchronized void init() {
        if (instance == null) instance = new Tesselator();
    }

    /**
     * Creates the instance on first call, while Minecraft's Tesselator throws here if init was
     * never called.
     */
    public static synchronized Tesselator getInstance() {
        init();
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }

    public void clear() {
        buffer.clear();
    }
}
