// Stand-in for the host API type com.mojang.blaze3d.vertex.VertexFormat (skeleton; no registry serves it).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public static class Builder {
    }
    public static class IndexType {
    }
    public static class Mode {
    }
}
