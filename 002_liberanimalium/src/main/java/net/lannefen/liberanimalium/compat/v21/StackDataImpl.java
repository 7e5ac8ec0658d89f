/*
 * Reads and edits item stack data components: the custom data NBT, the custom name, the dye color
 * and map target decorations. Reads of custom data return copies. Edits go through CustomData's
 * update and set helpers, which store the result back on the stack as a new component.
 */
package net.lannefen.liberanimalium.compat.v21;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class StackDataImpl {

    private StackDataImpl() {}

    /**
     * Returns a copy, so changes to it only reach the stack once passed to write.
     */
    @Nullable
    public static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null ? data.copyTag() : null;
    }

    public static boolean has(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_DATA);
    }

    /**
     * A stack without custom data is checked against the empty tag, so the result is false.
     */
    public static boolean has(ItemStack stack, String key) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).contains(key);
    }

    /**
     * The consumer edits a copy of the tag, which is then stored back. A stack without custom data
     * starts from an empty tag.
     */
    public static void edit(ItemStack stack, Consumer<CompoundTag> edit) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, edit);
    }

    /**
     * Checking first means a stack without custom data never gains the component here.
     */
    public static void editIfPresent(ItemStack stack, Consumer<CompoundTag> edit) {
        if (stack.has(DataComponents.CUSTOM_DATA)) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, edit);
        }
    }

    public static void write(ItemStack stack, CompoundTag data) {
        CustomData.set(DataComponents.CUSTOM_DATA, stack, data);
    }

    public static boolean hasName(ItemStack stack) {
        return stack.has(DataComponents.CUSTOM_NAME);
    }

    public static void setName(ItemStack stack, Component name) {
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    /**
     * The fallback is made fully opaque before use, so 0x3366FF becomes 0xFF3366FF. A dyed stack
     * returns its own color instead.
     */
    public static int dyeTint(ItemStack stack, int rgb) {
        return DyedItemColor.getOrDefault(stack, FastColor.ARGB32.opaque(rgb));
    }

    /**
     * Adds a red X target decoration at pos, stored under id among the map's decorations.
     */
    public static void addRedX(ItemStack stack, BlockPos pos, String id) {
        MapItemSavedData.addTargetDecoration(stack, pos, id, MapDecorationTypes.RED_X);
    }
}
