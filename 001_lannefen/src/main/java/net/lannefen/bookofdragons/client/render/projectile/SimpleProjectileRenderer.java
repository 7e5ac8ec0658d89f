/*
 * Draws every arrow-style projectile it is registered for with the stock arrow model, always
 * skinned with one fixed spike texture.
 */
package net.lannefen.bookofdragons.client.render.projectile;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class SimpleProjectileRenderer extends ArrowRenderer<AbstractArrow> {
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/entity/nadder_spike.png");

    public SimpleProjectileRenderer(EntityRendererProvider.Context pContext) {
        super(pContext);
    }

    /**
     * No per-entity check is made, so all projectiles sharing this renderer look identical.
     */
    @Override
    public ResourceLocation getTextureLocation(AbstractArrow pEntity) {
        return TEXTURE;
    }
}
