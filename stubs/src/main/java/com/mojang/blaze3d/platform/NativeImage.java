// Stand-in for the host API type com.mojang.blaze3d.platform.NativeImage (skeleton; no registry serves it).
package com.mojang.blaze3d.platform;

public class NativeImage {
    public static class Format {
    }
}
