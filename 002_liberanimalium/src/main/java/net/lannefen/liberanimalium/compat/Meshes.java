package net.lannefen.liberanimalium.compat;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import net.lannefen.liberanimalium.compat.v21.MeshesImpl;
import net.minecraft.client.renderer.RenderType;

/**
 * Mallas y lotes de dibujo: constructor inmediato, subida de vértices
 * escritos a mano y lotes por {@link RenderType}, delegados a la rama.
 */
public final class Meshes {

    private Meshes() {}

    // --- Constructor inmediato -----------------------------------------------

    /** Abre el constructor inmediato con el modo y formato dados. */
    public static BufferBuilder immediate(VertexFormat.Mode mode, VertexFormat format) {
        return MeshesImpl.immediate(mode, format);
    }

    /** Dibuja lo acumulado en el constructor inmediato. */
    public static void draw(BufferBuilder buffer) {
        MeshesImpl.draw(buffer);
    }

    // --- Mallas ----------------------------------------------------------------

    /** Sube los vértices cerrados a un {@code VertexBuffer} propio. */
    public static void upload(VertexBuffer buffer, VertexFormat.Mode mode, Vertices vertices) {
        ByteBuffer bytes = vertices.bytes;
        // Only closed vertices are uploaded: the limit is count times vertex size, so a vertex
        // written but not closed with nextVertex is cut off. For example, 3 vertices of 28 bytes
        // give a limit of 84. The limit stays there afterwards, and absolute puts past it throw,
        // so upload once writing is complete.
        bytes.position(0).limit(vertices.count * vertices.format.getVertexSize());
        MeshesImpl.upload(buffer, mode, vertices.format, bytes);
    }

    // --- Vértices crudos ------------------------------------------------------

    /**
     * Vértices escritos a mano sobre un {@code ByteBuffer} reservado al nacer.
     *
     * <p>Cada campo se escribe por desplazamiento dentro del elemento actual;
     * {@link #nextElement} avanza saltando los elementos de padding y
     * {@link #nextVertex} exige haber rellenado todos los elementos.</p>
     */
    public static final class Vertices {

        private final VertexFormat format;
        private final ByteBuffer bytes;
        private final int[] sizes;
        private final boolean[] padding;
        private int element;
        private int at;
        private int count;

        public Vertices(VertexFormat format, int vertexCapacity) {
            this.format = format;
            // Capacity is fixed at creation; a put beyond vertexCapacity vertices throws. Native
            // order matches what the graphics driver reads.
            this.bytes = ByteBuffer.allocate(vertexCapacity * format.getVertexSize())
                    .order(ByteOrder.nativeOrder());

            List<VertexFormatElement> elements = format.getElements();
            this.sizes = new int[elements.size()];
            this.padding = new boolean[elements.size()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = Formats.byteSize(elements.get(i));
                padding[i] = Formats.isPadding(elements.get(i));
            }
        }

        public void putFloat(int byteOffset, float value) {
            // This is an absolute put, so the buffer position never moves. byteOffset is relative
            // to the start of the current element.
            bytes.putFloat(at + byteOffset, value);
        }

        public void putShort(int byteOffset, short value) {
            bytes.putShort(at + byteOffset, value);
        }

        /** Avanza al siguiente elemento, saltando los de padding. */
        public void nextElement() {
            // at only grows and is never reset, so after the last element it runs on into the next
            // vertex. The element index wraps to 0 at that point.
            at += sizes[element];
            element = (element + 1) % sizes.length;
            // Recursing here skips runs of consecutive padding elements.
            if (padding[element]) nextElement();
        }

        /** Cierra el vértice escrito; exige haber rellenado todos los elementos. */
        public void nextVertex() {
            // element is back at 0 only after nextElement has been called once past the last real
            // element. For a format of position, color and normal, that means three nextElement
            // calls before each nextVertex.
            if (element != 0) throw new IllegalStateException("Not filled all elements of the vertex");
            count++;
        }

        public int count() {
            return count;
        }

        /** Vista de solo lectura del buffer de vértices. */
        public ByteBuffer bytes() {
            // asReadOnlyBuffer gives a view in big-endian order, so native order must be set again
            // here, or multi-byte reads would be swapped. The view shares content with the writer.
            return bytes.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
        }
    }

    // --- Lotes de dibujo -----------------------------------------------------

    /** Lote de dibujo reutilizable para un {@link RenderType}. */
    public static final class Batch {

        private final MeshesImpl.Batch twin;

        public Batch(RenderType renderType, int initialCapacity) {
            this.twin = new MeshesImpl.Batch(renderType, initialCapacity);
        }

        /** Abre el lote; se reutiliza. */
        public BufferBuilder open(VertexFormat.Mode mode, VertexFormat format) {
            // The same lot is reused across frames. End each open with draw or abandon before
            // opening it again.
            return twin.open(mode, format);
        }

        public boolean isOpen() {
            return twin.isOpen();
        }

        /** Ordena y dibuja lo acumulado. */
        public void draw(VertexSorting sorting) {
            twin.draw(sorting);
        }

        /** Tira el trabajo acumulado. */
        public void abandon() {
            twin.abandon();
        }

        /** Libera los recursos del lote. */
        public void close() {
            // After close the lot must not be opened again.
            twin.close();
        }
    }
}
