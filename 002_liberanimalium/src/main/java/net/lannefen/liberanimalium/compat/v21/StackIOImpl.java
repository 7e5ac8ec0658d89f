/*
 * Saves item stacks into an existing NBT tag and loads them back, upgrading stacks kept in the
 * older format first. Both directions use the holder entity's registry access.
 */
package net.lannefen.liberanimalium.compat.v21;

import com.mojang.serialization.Dynamic;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class StackIOImpl {

    private StackIOImpl() {}

    /**
     * The stack's encoding is a compound. Its keys are merged into the target tag, replacing keys
     * with the same name and keeping all others.
     */
    public static CompoundTag save(Entity holder, ItemStack stack, CompoundTag into) {
        CompoundTag saved = (CompoundTag) stack.save(holder.registryAccess());
        for (String key : saved.getAllKeys()) {
            into.put(key, saved.get(key));
        }
        return into;
    }

    /**
     * parseOptional gives an empty stack instead of throwing when the tag does not decode.
     */
    public static ItemStack load(Entity holder, CompoundTag saved) {
        // A "Count" key marks the older stack format, which needs a data-fixer upgrade first.
        CompoundTag current = saved.contains("Count") ? upgrade(saved) : saved;
        return ItemStack.parseOptional(holder.registryAccess(), current);
    }

    /**
     * Runs the item stack data fixer from OLD_FORM_VERSION up to the running game's data version,
     * then takes the resulting tag.
     */
    private static CompoundTag upgrade(CompoundTag old) {
        return (CompoundTag) DataFixers.getDataFixer().update(References.ITEM_STACK, new Dynamic(NbtOps.INSTANCE, old), OLD_FORM_VERSION, SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
    }

    /**
     * The data version that older-format tags are assumed to have when they are upgraded.
     */
    private static final int OLD_FORM_VERSION = 3465;
}
