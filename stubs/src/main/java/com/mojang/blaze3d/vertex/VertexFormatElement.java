// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexFormatElement: only what this project calls.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, Usage usage, int count) {
    public static final int MAX_COUNT = 32;
    private static final VertexFormatElement[] BY_ID = new VertexFormatElement[MAX_COUNT];

    public static final VertexFormatElement POSITION = register(0, 0, Type.FLOAT, Usage.POSITION, 3);
    public static final VertexFormatElement COLOR = register(1, 0, Type.UBYTE, Usage.COLOR, 4);
    public static final VertexFormatElement UV0 = register(2, 0, Type.FLOAT, Usage.UV, 2);
    public static final VertexFormatElement UV = UV0;
    public static final VertexFormatElement UV1 = register(3, 1, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement UV2 = register(4, 2, Type.SHORT, Usage.UV, 2);
    public static final VertexFormatElement NORMAL = register(5, 0, Type.BYTE, Usage.NORMAL, 3);

    public static synchronized VertexFormatElement register(int id, int index, Type type, Usage usage, int count) {
        if (id < 0 || id >= MAX_COUNT) throw new IllegalArgumentException("Element id out of range: " + id);
        if (BY_ID[id] != null) throw new IllegalArgumentException("Duplicate element id: " + id);
        // The real class also rejects an element with a non-zero index unless its usage is UV;
        // this stub checks only the id range and duplicate ids.
        VertexFormatElement element = new VertexFormatElement(id, index, type, usage, count);
        BY_ID[id] = element;
        return element;
    }

    public static synchronized int findNextId() {
        for (int i = 0; i < MAX_COUNT; i++) if (BY_ID[i] == null) return i;
        throw new IllegalStateException("No free vertex element id");
    }

    public static VertexFormatElement byId(int id) {
        return BY_ID[id];
    }

    public int byteSize() {
        return type.size() * count;
    }

    public int mask() {
        return 1 << id;
    }

    @Override
    public String toString() {
        return count + "," + usage + "," + type + " (" + id + ")";
    }

    public enum Type {
        FLOAT(4, "Float"), UBYTE(1, "Unsigned Byte"), BYTE(1, "Byte"), USHORT(2, "Unsigned Short"),
        SHORT(2, "Short"), UINT(4, "Unsigned Int"), INT(4, "Int");

        private final int size;
        private final String name;

        Type(int size, String name) {
            this.size = size;
            this.name = name;
        }

        public int size() { return size; }

        @Override
        public String toString() { return name; }
    }

    public enum Usage {
        POSITION("Position"), NORMAL("Normal"), COLOR("Vertex Color"), UV("UV"), GENERIC("Generic"), PADDING("Padding");

        private final String name;

        Usage(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }
}
