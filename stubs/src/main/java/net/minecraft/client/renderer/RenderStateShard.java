// Stand-in for the host API type net.minecraft.client.renderer.RenderStateShard (skeleton; no registry serves it).
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class EmptyTextureStateShard {
    }
    public static class ShaderStateShard {
    }
    public static class TextureStateShard {
    }
}
