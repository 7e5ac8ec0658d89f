// Stand-in for the host API type net.minecraft.client.renderer.entity.EntityRenderDispatcher (skeleton; no registry serves it).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
