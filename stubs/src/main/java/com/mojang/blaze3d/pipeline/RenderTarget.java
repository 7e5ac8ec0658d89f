// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderTarget: a headless framebuffer that only keeps its size.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    protected int depthBufferId = -1;
    private final float[] clearChannels = {1f, 1f, 1f, 0f};

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        // The real class asks GL for a framebuffer; here its id comes from the texture counter,
        // like the colour and depth ids.
        this.frameBufferId = GlStateManager._genTexture();
        this.colorTextureId = GlStateManager._genTexture();
        if (useDepth) this.depthBufferId = GlStateManager._genTexture();
    }

    public void destroyBuffers() {
        if (colorTextureId > -1) GlStateManager._deleteTexture(colorTextureId);
        if (depthBufferId > -1) GlStateManager._deleteTexture(depthBufferId);
        colorTextureId = -1;
        depthBufferId = -1;
        frameBufferId = -1;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /**
     * Clear, bind and blit calls do nothing here.
     */
    public void clear(boolean clearError) {
    }

    public void bindWrite(boolean setViewport) {
    }

    public void unbindWrite() {
    }

    public void bindRead() {
    }

    public void unbindRead() {
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    public int getDepthTextureId() {
        return depthBufferId;
    }

    public void blitToScreen(int width, int height) {
    }
}
