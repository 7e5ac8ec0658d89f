package net.lannefen.bookofdragons.client.render.misc;

import net.lannefen.bookofdragons.entity.custom.HooliganDrifterEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WanderingTraderRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.WanderingTrader;

/**
 * Recolours the vanilla Wandering Trader for {@link HooliganDrifterEntity} — the only
 * distinguishing trait. The model, position, animation and nameplate are inherited untouched.
 */
public class HooliganDrifterRenderer extends WanderingTraderRenderer {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bookofdragons", "textures/entity/hooligan_drifter.png");

    public HooliganDrifterRenderer(EntityRendererProvider.Context pContext) {
        super(pContext);
    }

    @Override
    public ResourceLocation getTextureLocation(WanderingTrader pEntity) {
        // Any WanderingTrader may reach this renderer; only drifters get the new texture, and
        // anything else keeps the vanilla trader skin.
        return pEntity instanceof HooliganDrifterEntity ? TEXTURE : super.getTextureLocation(pEntity);
    }
}
