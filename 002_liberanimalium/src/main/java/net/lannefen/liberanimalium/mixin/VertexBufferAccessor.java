package net.lannefen.liberanimalium.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the vertex buffer handle and lets the index count be written back.
 */
@Mixin(VertexBuffer.class)
public interface VertexBufferAccessor {
  @Accessor("vertexBufferId")
  int liberanimalium$vertexBufferId();

  /**
   * Writes the field directly. No other buffer state is touched.
   */
  @Accessor("indexCount")
  void liberanimalium$setIndexCount(int count);
}
