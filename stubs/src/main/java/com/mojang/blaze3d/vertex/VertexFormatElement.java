// Stand-in for the host API type com.mojang.blaze3d.vertex.VertexFormatElement (skeleton; no registry serves it).
package com.mojang.blaze3d.vertex;

public class VertexFormatElement {
    public static class Type {
    }
    public static class Usage {
    }
}
