/*
 * Exposes the engine's vertex elements and vertex-format helpers through FormatsImpl, so callers
 * never reference it directly. Meshes.Vertices calls byteSize and isPadding to size each element
 * and skip padding while writing vertices by hand. Builder wraps a FormatsImpl.Builder, forwarding
 * each add and pad in call order until build returns the finished VertexFormat.
 */
package net.lannefen.liberanimalium.compat;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.lannefen.liberanimalium.compat.v21.FormatsImpl;

/**
 * Formatos de vértice de la biblioteca, invariantes a la rama de versión.
 */
public final class Formats {

    private Formats() {}

    // --- Constantes: elementos de vértice del motor. --------------------------

    public static final VertexFormatElement POSITION = FormatsImpl.POSITION;
    public static final VertexFormatElement COLOR = FormatsImpl.COLOR;
    public static final VertexFormatElement UV0 = FormatsImpl.UV0;
    public static final VertexFormatElement UV1 = FormatsImpl.UV1;
    public static final VertexFormatElement UV2 = FormatsImpl.UV2;
    public static final VertexFormatElement NORMAL = FormatsImpl.NORMAL;

    // --- Utilidades, delegadas a la rama. --------------------------------------

    public static VertexFormatElement element(int id, VertexFormatElement.Type type,
                                              VertexFormatElement.Usage usage, int componentCount) {
        return FormatsImpl.element(id, type, usage, componentCount);
    }

    public static int byteSize(VertexFormatElement element) { return FormatsImpl.byteSize(element); }

    public static boolean isPadding(VertexFormatElement element) { return FormatsImpl.isPadding(element); }

    public static Builder builder() { return new Builder(); }

    /** Constructor de formatos elemento a elemento, con pads con nombre. */
    public static final class Builder {

        /**
         * Every element and pad is collected in this branch builder, and this wrapper keeps no
         * state of its own.
         */
        private final FormatsImpl.Builder twin = new FormatsImpl.Builder();

        /**
         * Private, so the only way to get a Builder is Formats.builder(), which returns a fresh
         * one on each call.
         */
        private Builder() {}

        public Builder add(String name, VertexFormatElement element) {
            twin.add(name, element);
            return this;
        }

        public Builder pad(String name, int bytes) {
            twin.pad(name, bytes);
            return this;
        }

        /**
         * The format comes straight from the wrapped builder, holding whatever add and pad calls
         * were made before this.
         */
        public VertexFormat build() { return twin.build(); }
    }
}
