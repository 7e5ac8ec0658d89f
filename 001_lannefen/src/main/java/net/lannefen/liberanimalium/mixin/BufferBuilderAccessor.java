/*
 * Mixin accessor that lets this code call BufferBuilder's beginVertex and beginElement, returning
 * their long results, and read its building flag.
 */
package net.lannefen.liberanimalium.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {

    @Invoker("beginVertex")
    long liberanimalium$beginVertex();

    @Invoker("beginElement")
    long liberanimalium$beginElement(VertexFormatElement element);

    @Accessor("building")
    boolean liberanimalium$building();
}
