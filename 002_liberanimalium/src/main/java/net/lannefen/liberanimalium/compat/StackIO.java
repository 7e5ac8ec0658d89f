package net.lannefen.liberanimalium.compat;

import net.lannefen.liberanimalium.compat.v21.StackIOImpl;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * NBT round-trip for a held {@link ItemStack}. One call on this version; the version-specific
 * code lives entirely in {@code v21/StackIOImpl}.
 */
public final class StackIO {

    private StackIO() {
    }

    /**
     * Saves {@code stack} into {@code into}, copying each key of the stack's saved tag in, using
     * {@code holder}'s registry access.
     */
    public static CompoundTag save(Entity holder, ItemStack stack, CompoundTag into) {
        // Keys already in {@code into} with the same names are overwritten; other keys stay.
        return StackIOImpl.save(holder, stack, into);
    }

    /**
     * Restores an {@link ItemStack} previously written by {@link #save}, empty when nothing decodes.
     * Upgrades an older-format stack through DataFixerUpper first.
     */
    public static ItemStack load(Entity holder, CompoundTag saved) {
        // A tag with a "Count" key is treated as the older format and upgraded before parsing.
        return StackIOImpl.load(holder, saved);
    }
}
