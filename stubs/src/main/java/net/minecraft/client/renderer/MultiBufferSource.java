// Stand-in for the host API type net.minecraft.client.renderer.MultiBufferSource (skeleton; no registry serves it).
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {
    }
}
