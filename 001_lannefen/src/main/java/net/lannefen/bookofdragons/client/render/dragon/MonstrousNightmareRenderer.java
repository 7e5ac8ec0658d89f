/*
 * Draws the Monstrous Nightmare through FaunaRenderer under DragonType.MONSTROUS_NIGHTMARE's
 * serialized name. It also passes one extra layer, a NightmareImmolationLayer, which draws the
 * burning coat and spawns its flames.
 */
package net.lannefen.bookofdragons.client.render.dragon;

import java.util.List;

import net.lannefen.bookofdragons.entity.custom.dragon.MonstrousnightmareEntity;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class MonstrousNightmareRenderer extends FaunaRenderer<MonstrousnightmareEntity> {

    public MonstrousNightmareRenderer(EntityRendererProvider.Context context) {
        super(context, DragonType.MONSTROUS_NIGHTMARE.getSerializedName(),
                List.of(new NightmareImmolationLayer<>()));
    }
}
