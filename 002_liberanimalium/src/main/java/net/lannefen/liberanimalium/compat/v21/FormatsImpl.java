/*
 * Exposes vertex format elements and a format builder on top of the blaze3d vertex API. The
 * standard elements are re-exported as constants. New elements are registered under the next free
 * element id, and Builder collects named elements and padding into a VertexFormat.
 */
package net.lannefen.liberanimalium.compat.v21;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

public final class FormatsImpl {

    private FormatsImpl() {
    }

    public static final VertexFormatElement POSITION = VertexFormatElement.POSITION;

    public static final VertexFormatElement COLOR = VertexFormatElement.COLOR;

    public static final VertexFormatElement UV0 = VertexFormatElement.UV0;

    public static final VertexFormatElement UV1 = VertexFormatElement.UV1;

    public static final VertexFormatElement UV2 = VertexFormatElement.UV2;

    public static final VertexFormatElement NORMAL = VertexFormatElement.NORMAL;

    /**
     * Synchronized so that finding the next free id and registering under it happen as one step.
     * Otherwise two threads could read the same free id. The id argument becomes the element's
     * index.
     */
    public static synchronized VertexFormatElement element(int id, VertexFormatElement.Type type, VertexFormatElement.Usage use, int count) {
        return VertexFormatElement.register(VertexFormatElement.findNextId(), id, type, use, count);
    }

    public static int byteSize(VertexFormatElement element) {
        return element.byteSize();
    }

    public static boolean isPadding(VertexFormatElement element) {
        return false;
    }

    /**
     * Adds elements and padding in call order, so the order of add and pad calls sets the byte
     * layout of each vertex.
     */
    public static final class Builder {

        private final VertexFormat.Builder format = VertexFormat.builder();

        public void add(String name, VertexFormatElement element) {
            format.add(name, element);
        }

        /**
         * Inserts the given number of bytes of padding at this point in the layout.
         */
        public void pad(String name, int bytes) {
            format.padding(bytes);
        }

        public VertexFormat build() {
            return format.build();
        }
    }
}
