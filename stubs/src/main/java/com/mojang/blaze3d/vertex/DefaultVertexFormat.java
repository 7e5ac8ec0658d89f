// Stand-in for the host API type com.mojang.blaze3d.vertex.DefaultVertexFormat (skeleton; no registry serves it).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
