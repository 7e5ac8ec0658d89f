/*
 * Lets other code read the item id and read or replace the components and tag Dynamic values of
 * the data fixer's per-stack data, with Mixin generating each method body.
 */
package net.lannefen.liberanimalium.mixin;

import com.mojang.serialization.Dynamic;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the item, components and tag fields of
 * ItemStackComponentizationFix.ItemStackData.
 */
@Mixin(targets = "net.minecraft.util.datafix.fixes.ItemStackComponentizationFix$ItemStackData")
public interface ItemStackDataAccessor {

    @Accessor("item")
    String liberanimalium$item();

    @Accessor("components")
    Dynamic<?> liberanimalium$components();

    /**
     * The getter and setter name the same field, and Mixin tells them apart by their signatures.
     */
    @Accessor("components")
    void liberanimalium$setComponents(Dynamic<?> components);

    @Accessor("tag")
    Dynamic<?> liberanimalium$tag();

    @Accessor("tag")
    void liberanimalium$setTag(Dynamic<?> tag);
}
