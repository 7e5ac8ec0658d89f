// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderers: the renderer provider registry.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderers {
    private EntityRenderers() {}

    /** Registers the provider with the client's dispatcher (the renderer is built on first use). */
    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        Minecraft.getInstance().getEntityRenderDispatcher().register(type, provider);
    }
}
