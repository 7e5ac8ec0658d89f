// Stand-in for the host API type net.minecraft.client.renderer.entity.EntityRendererProvider (skeleton; no registry serves it).
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
