package net.lannefen.liberanimalium.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@link com.mojang.blaze3d.vertex.BufferBuilder}'s write positions so a hot loop can
 * take a base offset and store elements directly.
 * <p>
 * {@code beginVertex()} returns the buffer offset at the start of a new vertex;
 * {@code beginElement(..)} returns it for a single element of the current vertex.
 */
@Mixin(BufferBuilder.class)
public interface BufferBuilderAccessor {

    /**
     * Gives direct access to the private method. The returned offset is where the new vertex's
     * elements are written.
     */
    @Invoker("beginVertex")
    long liberanimalium$beginVertex();

    /**
     * Offset for one element of the vertex currently being built.
     */
    @Invoker("beginElement")
    long liberanimalium$beginElement(VertexFormatElement element);
}
