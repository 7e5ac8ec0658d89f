// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexMultiConsumer: fans every call out to several consumers.
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
    private VertexMultiConsumer() {}

    public static VertexConsumer create() {
        return VertexConsumer.NO_OP;
    }

    public static VertexConsumer create(VertexConsumer consumer) {
        return consumer;
    }

    public static VertexConsumer create(VertexConsumer first, VertexConsumer second) {
        return new Double(first, second);
    }

    public static VertexConsumer create(VertexConsumer... consumers) {
        return new Multiple(consumers);
    }

    static class Double implements VertexConsumer {
        private final VertexConsumer first;
        private final VertexConsumer second;

        Double(VertexConsumer first, VertexConsumer second) {
            if (first == second) throw new IllegalArgumentException("Duplicate delegates");
            this.first = first;
            this.second = second;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) { first.addVertex(x, y, z); second.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { first.setColor(r, g, b, a); second.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { first.setUv(u, v); second.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { first.setUv1(u, v); second.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { first.setUv2(u, v); second.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { first.setNormal(x, y, z); second.setNormal(x, y, z); return this; }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            first.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
            second.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }
    }

    /**
     * Unlike Minecraft's class, whose constructor rejects the same consumer appearing twice in
     * delegates, this record accepts duplicates, so such a consumer gets every call once per
     * appearance.
     */
    record Multiple(VertexConsumer[] delegates) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { for (VertexConsumer c : delegates) c.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { for (VertexConsumer c : delegates) c.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { for (VertexConsumer c : delegates) c.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { for (VertexConsumer c : delegates) c.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { for (VertexConsumer c : delegates) c.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { for (VertexConsumer c : delegates) c.setNormal(x, y, z); return this; }
    }
}
