/*
 * Reads and edits an item stack's NBT tag, custom name and dye tint, and adds map markers, by
 * delegating to ItemStack and MapItemSavedData.
 */
package net.lannefen.liberanimalium.compat.v20;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Item-stack data access. */
public final class StackDataImpl {
    private StackDataImpl() {}

    @Nullable public static CompoundTag read(ItemStack stack) {
        // May return null; has(stack, key) relies on has(stack) being true before it reads this
        // tag.
        return stack.m_41783_();
    }

    public static boolean has(ItemStack stack) {
        return stack.m_41782_();
    }

    public static boolean has(ItemStack stack, String key) {
        // m_41782_ is checked first, so the nullable tag is never dereferenced when it is absent.
        return stack.m_41782_() && stack.m_41783_().m_128441_(key);
    }

    public static void edit(ItemStack stack, Consumer<CompoundTag> edit) {
        // Unlike editIfPresent, the consumer always runs here, on the tag from m_41784_ rather
        // than the nullable m_41783_.
        edit.accept(stack.m_41784_());
    }

    public static void editIfPresent(ItemStack stack, Consumer<CompoundTag> edit) {
        CompoundTag tag = stack.m_41783_();
        // When there is no tag, the consumer is skipped without error.
        if (tag != null) edit.accept(tag);
    }

    public static void write(ItemStack stack, CompoundTag tag) {
        stack.m_41751_(tag);
    }

    public static boolean hasName(ItemStack stack) {
        return stack.m_41788_();
    }

    public static void setName(ItemStack stack, Component name) {
        stack.m_41714_(name);
    }

    // the dye tint sits in the vanilla "display.color" slot (99: any numeric tag); else the base tint
    public static int dyeTint(ItemStack stack, int baseColor) {
        CompoundTag display = stack.m_41737_("display");
        // For example, a stack with no display tag, or one whose color entry is not numeric,
        // returns baseColor unchanged.
        return (display != null && display.m_128425_("color", 99))
                ? display.m_128451_("color") : baseColor;
    }

    // marks the position on the map with a red X decoration
    public static void addRedX(ItemStack map, BlockPos center, String id) {
        MapItemSavedData.m_77925_(map, center, id, MapDecoration.Type.RED_X);
    }
}
