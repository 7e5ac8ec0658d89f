// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexBuffer: keeps the uploaded mesh's counts; drawing is a no-op.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private static int nextId = 1;
    private static VertexBuffer bound;

    private final Usage usage;
    private int vertexBufferId;
    private int indexBufferId;
    private int arrayObjectId;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private VertexFormat.IndexType indexType;
    private int indexCount;
    private int vertexCount;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
        synchronized (VertexBuffer.class) {
            this.vertexBufferId = nextId++;
            this.indexBufferId = nextId++;
            this.arrayObjectId = nextId++;
        }
    }

    /**
     * Records only the draw state and closes the mesh. Minecraft's VertexBuffer also copies the
     * vertex and index bytes into GL buffers here.
     */
    public void upload(MeshData mesh) {
        try (mesh) {
            MeshData.DrawState state = mesh.drawState();
            this.format = state.format();
            this.mode = state.mode();
            this.indexType = state.indexType();
            this.indexCount = state.indexCount();
            this.vertexCount = state.vertexCount();
        }
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    /**
     * Draws nothing, and drawWithShader does the same, while Minecraft's VertexBuffer issues a GL
     * draw call in both.
     */
    public void draw() {
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public VertexFormat getFormat() {
        return format;
    }

    public boolean isInvalid() {
        return arrayObjectId == -1;
    }

    public int indexCount() {
        return indexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public Usage usage() {
        return usage;
    }

    @Override
    public void close() {
        if (bound == this) bound = null;
        vertexBufferId = -1;
        indexBufferId = -1;
        arrayObjectId = -1;
    }

    public enum Usage {
        STATIC(35044), DYNAMIC(35048);

        final int id;

        Usage(int id) { this.id = id; }
    }
}
