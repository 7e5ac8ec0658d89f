// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.BufferUploader: headless, so drawing only frees the mesh.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    private BufferUploader() {}

    public static void reset() {
    }

    public static void invalidate() {
    }

    public static void drawWithShader(MeshData mesh) {
        if (mesh != null) mesh.close();
    }

    public static void draw(MeshData mesh) {
        if (mesh != null) mesh.close();
    }
}
