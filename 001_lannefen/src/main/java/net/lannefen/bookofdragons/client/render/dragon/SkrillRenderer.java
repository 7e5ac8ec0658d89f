package net.lannefen.bookofdragons.client.render.dragon;

import net.lannefen.bookofdragons.entity.custom.dragon.SkrillEntity;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class SkrillRenderer extends FaunaRenderer<SkrillEntity> {

    public SkrillRenderer(EntityRendererProvider.Context context) {
        // Passes this species' serialized DragonType name to the shared fauna renderer; no layers.
        super(context, DragonType.SKRILL.getSerializedName());
    }
}
