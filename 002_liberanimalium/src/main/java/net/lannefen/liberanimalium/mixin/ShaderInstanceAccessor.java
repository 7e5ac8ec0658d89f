package net.lannefen.liberanimalium.mixin;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Writes the cached last program id, for renders that bind their own program.
 */
@Mixin(ShaderInstance.class)
public interface ShaderInstanceAccessor {
    /**
     * Mixin replaces this body with a write to the static field, so the throw is never reached.
     */
    @Accessor("lastProgramId")
    static void liberanimalium$setLastProgramId(int id) {
        throw new AssertionError();
    }
}
