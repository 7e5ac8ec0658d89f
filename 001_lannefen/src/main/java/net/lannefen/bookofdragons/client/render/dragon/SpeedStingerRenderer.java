package net.lannefen.bookofdragons.client.render.dragon;

import net.lannefen.bookofdragons.entity.custom.dragon.SpeedStingerEntity;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class SpeedStingerRenderer extends FaunaRenderer<SpeedStingerEntity> {

    public SpeedStingerRenderer(EntityRendererProvider.Context context) {
        // Passes this species' serialized DragonType name to the shared fauna renderer; no extra
        // layers.
        super(context, DragonType.SPEED_STINGER.getSerializedName());
    }
}
