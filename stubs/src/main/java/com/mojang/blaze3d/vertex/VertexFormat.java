// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a vertex as named elements at byte offsets, with a bitmask of the elements present.
 * Unlike Minecraft's VertexFormat, it overrides neither equals nor hashCode, so two formats built
 * from the same elements compare unequal.
 */
public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int vertexSize;
    private final int elementsMask;
    private final int[] offsetsByElement = new int[VertexFormatElement.MAX_COUNT];

    VertexFormat(List<VertexFormatElement> elements, List<String> names, IntList offsets, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        this.vertexSize = vertexSize;
        java.util.Arrays.fill(offsetsByElement, -1);
        int mask = 0;
        for (int i = 0; i < elements.size(); i++) {
            VertexFormatElement e = elements.get(i);
            mask |= e.mask();
            offsetsByElement[e.id()] = offsets.get(i);
        }
        this.elementsMask = mask;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return (elementsMask & element.mask()) != 0;
    }

    public int getElementsMask() {
        return elementsMask;
    }

    public int getOffset(VertexFormatElement element) {
        return offsetsByElement[element.id()];
    }

    public String getElementName(VertexFormatElement element) {
        int i = elements.indexOf(element);
        return i < 0 ? null : names.get(i);
    }

    @Override
    public String toString() {
        return "VertexFormat" + names;
    }

    /** Small int list so the format keeps plain offsets. */
    static final class IntList {
        private final List<Integer> values = new ArrayList<>();
        void add(int v) { values.add(v); }
        int get(int i) { return values.get(i); }
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final IntList offsets = new IntList();
        private int offset;

        Builder() {}

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            offsets.add(offset);
            offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, names, offsets, offset);
        }
    }

    public enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) { this.bytes = bytes; }

        public static IndexType least(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }

    public enum Mode {
        LINES(4, 2, 2, false), LINE_STRIP(5, 2, 1, true), DEBUG_LINES(1, 2, 2, false), DEBUG_LINE_STRIP(3, 2, 1, true),
        TRIANGLES(4, 3, 3, false), TRIANGLE_STRIP(5, 3, 1, true), TRIANGLE_FAN(6, 3, 1, true), QUADS(4, 4, 4, false);

        public final int asGLMode;
        public final int primitiveLength;
        public final int primitiveStride;
        public final boolean connectedPrimitives;

        Mode(int asGLMode, int primitiveLength, int primitiveStride, boolean connectedPrimitives) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
            this.primitiveStride = primitiveStride;
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertices) {
            return switch (this) {
                case LINE_STRIP, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> vertices;
                case LINES, QUADS -> vertices / 4 * 6;
            };
        }
    }
}
