/*
 * Aliases the vanilla vertex elements, creates custom elements and assembles them into a
 * VertexFormat through a name-keyed builder that can also insert padding. Elements reach the
 * format in the order they were added to the builder.
 */
package net.lannefen.liberanimalium.compat.v20;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

/**
 * Mesh vertex-format construction, built from the vanilla {@code DefaultVertexFormat} elements.
 */
public final class FormatsImpl {
    private FormatsImpl() {}

    public static final VertexFormatElement POSITION = DefaultVertexFormat.f_85804_;
    public static final VertexFormatElement COLOR = DefaultVertexFormat.f_85805_;
    public static final VertexFormatElement UV0 = DefaultVertexFormat.f_85806_;
    public static final VertexFormatElement UV1 = DefaultVertexFormat.f_85807_;
    public static final VertexFormatElement UV2 = DefaultVertexFormat.f_85808_;
    public static final VertexFormatElement NORMAL = DefaultVertexFormat.f_85809_;

    public static VertexFormatElement element(int index, VertexFormatElement.Type type,
                                              VertexFormatElement.Usage usage, int count) {
        return new VertexFormatElement(index, type, usage, count);
    }

    public static int byteSize(VertexFormatElement element) {
        return element.m_86050_();
    }

    public static boolean isPadding(VertexFormatElement element) {
        // True only when the element's usage is PADDING, whatever its type or count.
        return element.m_86048_() == VertexFormatElement.Usage.PADDING;
    }

    /** Name-keyed builder with byte padding. */
    public static final class Builder {
        /**
         * Guava's ImmutableMap builder keeps insertion order, and build() throws
         * IllegalArgumentException on a repeated name, so every name, padding included, must be
         * unique.
         */
        private final ImmutableMap.Builder<String, VertexFormatElement> elements = ImmutableMap.builder();

        public void add(String name, VertexFormatElement element) {
            elements.put(name, element);
        }

        public void pad(String name, int bytes) {
            // A one-byte pad reuses the shared vanilla element; any other size gets a new BYTE
            // element whose count is the byte count, so pad("p", 3) adds a three-count padding
            // element at index 0.
            elements.put(name, bytes == 1
                ? DefaultVertexFormat.f_85810_
                : new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, bytes));
        }

        public VertexFormat build() {
            return new VertexFormat(elements.build());
        }
    }
}
