/*
 * Mixin accessor that reads both vertex consumers, first and second, held by VertexMultiConsumer's
 * Double pairing.
 */
package net.lannefen.liberanimalium.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.vertex.VertexMultiConsumer$Double")
public interface VertexPairAccessor {

    @Accessor("first")
    VertexConsumer liberanimalium$first();

    @Accessor("second")
    VertexConsumer liberanimalium$second();
}
