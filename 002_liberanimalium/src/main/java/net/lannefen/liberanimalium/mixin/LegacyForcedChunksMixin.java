package net.lannefen.liberanimalium.mixin;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ForcedChunksSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Older saves keep their forced chunks under {@code ForgeForced}.
 *
 * <p>Graft the old list under the name the loader reads before it runs. A file
 * already carrying {@code ModForced} is left alone.
 */
@Mixin(ForcedChunksSavedData.class)
public abstract class LegacyForcedChunksMixin {

  /**
   * HEAD, so the copied list is already in the tag when load reads it.
   */
  @Inject(method = "load", at = @At("HEAD"))
  private static void liberanimalium$readForgeForced(
      CompoundTag tag, HolderLookup.Provider registries,
      CallbackInfoReturnable<ForcedChunksSavedData> cir) {
    // Only list tags count. An existing ModForced list always wins, and ForgeForced stays in the
    // tag as well.
    if (tag.contains("ForgeForced", Tag.TAG_LIST) && !tag.contains("ModForced", Tag.TAG_LIST)) {
      tag.put("ModForced", tag.get("ForgeForced"));
    }
  }
}
