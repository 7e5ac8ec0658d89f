/*
 * Hooks the end of the vanilla item stack componentization fix and, through the
 * ItemStackDataAccessor view of the stack, moves the entity_data component into the item data as
 * EntityTag, but only for items that LegacyStacks.keepsEntityTag accepts.
 */
package net.lannefen.liberanimalium.mixin;

import com.mojang.serialization.Dynamic;

import java.util.Optional;

import net.lannefen.liberanimalium.compat.LegacyStacks;
import net.minecraft.util.datafix.fixes.ItemStackComponentizationFix;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For items that keep their entity tag, the {@code entity_data} component produced by
 * the componentization fix is moved back into the item data as {@code EntityTag}.
 */
@Mixin(ItemStackComponentizationFix.class)
public abstract class LegacyEntityTagMixin {

  /**
   * TAIL: vanilla has already built the components by this point, so entity_data is there to be
   * moved.
   */
  @Inject(method = "fixItemStack", at = @At("TAIL"))
  private static void liberanimalium$keepEntityTagAsItemData(
      @Coerce Object data, Dynamic<?> tag, CallbackInfo ci) {
    ItemStackDataAccessor stack = (ItemStackDataAccessor) data;
    if (!LegacyStacks.keepsEntityTag(stack.liberanimalium$item())) {
      return;
    }
    Dynamic<?> components = stack.liberanimalium$components();
    Optional<? extends Dynamic<?>> entityData = components.get("minecraft:entity_data").result();
    if (entityData.isEmpty()) {
      return;
    }
    // Dynamic values are immutable, so each edit returns a new value that must be written back;
    // the component is dropped first so the entity data does not end up stored twice.
    stack.liberanimalium$setComponents(components.remove("minecraft:entity_data"));
    stack.liberanimalium$setTag(stack.liberanimalium$tag().set("EntityTag", entityData.get()));
  }
}
