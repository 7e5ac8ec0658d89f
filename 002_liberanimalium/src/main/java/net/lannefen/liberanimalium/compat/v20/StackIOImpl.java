package net.lannefen.liberanimalium.compat.v20;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Item NBT serialisation. {@code save} writes the stack into the given tag and returns it.
 */
public final class StackIOImpl {
    private StackIOImpl() {}

    public static CompoundTag save(Entity holder, ItemStack stack, CompoundTag into) {
        // Writes into the given tag and returns that same tag, not a new one.
        return stack.m_41739_(into);
    }

    public static ItemStack load(Entity holder, CompoundTag tag) {
        // Expects a tag in the form save() writes.
        return ItemStack.m_41712_(tag);
    }
}
