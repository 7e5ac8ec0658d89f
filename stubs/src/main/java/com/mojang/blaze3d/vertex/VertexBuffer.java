// Stand-in for the host API type com.mojang.blaze3d.vertex.VertexBuffer (skeleton; no registry serves it).
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    public static class Usage {
    }
}
