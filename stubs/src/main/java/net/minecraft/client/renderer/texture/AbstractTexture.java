// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture with a (fake) GL id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    /**
     * Only stores the flags; the game also sets the texture's GL filter modes.
     */
    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = GlStateManager._genTexture();
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            GlStateManager._deleteTexture(id);
            id = -1;
        }
    }

    public void bind() {
        GlStateManager._bindTexture(getId());
    }

    @Override
    public void close() {
    }
}
