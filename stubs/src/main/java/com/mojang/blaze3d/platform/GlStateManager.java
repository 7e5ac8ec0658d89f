// Stand-in for Blaze3D's com.mojang.blaze3d.platform.GlStateManager: headless, so GL calls only track a little state.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private static int activeTexture;
    private static final int[] boundTextures = new int[32];
    private static int nextTextureId = 1;

    private GlStateManager() {}

    public static void _activeTexture(int texture) {
        activeTexture = texture - 33984;
    }

    public static int _getActiveTexture() {
        return activeTexture + 33984;
    }

    public static void _bindTexture(int texture) {
        if (activeTexture >= 0 && activeTexture < boundTextures.length) boundTextures[activeTexture] = texture;
    }

    public static int _getTextureId(int unit) {
        return unit >= 0 && unit < boundTextures.length ? boundTextures[unit] : 0;
    }

    /**
     * Ids come from a counter starting at 1 and are never reused, unlike the real method, which
     * asks GL for a texture name.
     */
    public static synchronized int _genTexture() {
        return nextTextureId++;
    }

    public static void _deleteTexture(int texture) {
        for (int i = 0; i < boundTextures.length; i++) if (boundTextures[i] == texture) boundTextures[i] = 0;
    }

    /**
     * These pixel-store, texture-parameter and blend calls ignore their arguments; the real ones
     * pass them to GL.
     */
    public static void _pixelStore(int name, int value) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public static void _texParameter(int target, int name, float value) {
    }

    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static void _blendFunc(int src, int dst) {
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public enum DestFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_COLOR(768), ZERO(0);

        public final int value;

        DestFactor(int value) { this.value = value; }
    }

    public enum SourceFactor {
        CONSTANT_ALPHA(32771), CONSTANT_COLOR(32769), DST_ALPHA(772), DST_COLOR(774), ONE(1),
        ONE_MINUS_CONSTANT_ALPHA(32772), ONE_MINUS_CONSTANT_COLOR(32770), ONE_MINUS_DST_ALPHA(773),
        ONE_MINUS_DST_COLOR(775), ONE_MINUS_SRC_ALPHA(771), ONE_MINUS_SRC_COLOR(769), SRC_ALPHA(770),
        SRC_ALPHA_SATURATE(776), SRC_COLOR(768), ZERO(0);

        public final int value;

        SourceFactor(int value) { this.value = value; }
    }
}
