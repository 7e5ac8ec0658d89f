package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Older saves may carry the entity compounds {@code ForgeData} and {@code ForgeCaps},
 * which vanilla does not read.
 *
 * <p>Hand both over to whoever registered a reader; a missing one is passed as an
 * empty compound.
 */
@Mixin(Entity.class)
public abstract class LegacyForgeDataMixin {

  /**
   * TAIL, so listeners see the entity after vanilla has finished loading it.
   */
  @Inject(method = "load", at = @At("TAIL"))
  private void liberanimalium$handOverForgeData(CompoundTag compound, CallbackInfo ci) {
    boolean caps = compound.contains("ForgeCaps", Tag.TAG_COMPOUND);
    boolean data = compound.contains("ForgeData", Tag.TAG_COMPOUND);
    // Listeners are called only when at least one legacy compound is present.
    if (!caps && !data) {
      return;
    }
    Entity self = (Entity) (Object) this;
    // Listeners never get null: a missing compound becomes an empty one, so they can tell "absent"
    // only by emptiness.
    CompoundTag forgeCaps = caps ? compound.getCompound("ForgeCaps") : new CompoundTag();
    CompoundTag forgeData = data ? compound.getCompound("ForgeData") : new CompoundTag();
    for (CommonEvents.LegacyData listener : CommonEvents.LEGACY_DATA.all()) {
      listener.onLoad(self, forgeCaps, forgeData);
    }
  }
}
