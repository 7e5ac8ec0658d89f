/*
 * Draws the Deadly Nadder by handing FaunaRenderer the species key taken from
 * DragonType.DEADLY_NADDER's serialized name; the class adds no layers or drawing of its own.
 */
package net.lannefen.bookofdragons.client.render.dragon;

import net.lannefen.bookofdragons.entity.custom.dragon.DeadlynadderEntity;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class DeadlyNadderRenderer extends FaunaRenderer<DeadlynadderEntity> {

    public DeadlyNadderRenderer(EntityRendererProvider.Context context) {
        super(context, DragonType.DEADLY_NADDER.getSerializedName());
    }
}
