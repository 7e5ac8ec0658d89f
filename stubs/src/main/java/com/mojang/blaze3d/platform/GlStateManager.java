// Stand-in for the host API type com.mojang.blaze3d.platform.GlStateManager (skeleton; no registry serves it).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static class DestFactor {
    }
    public static class SourceFactor {
    }
}
