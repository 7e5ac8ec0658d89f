package net.lannefen.liberanimalium.compat;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.compat.v21.StackDataImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * ItemStack data-component access. One call on this version; the version-specific code lives
 * entirely in {@code v21/StackDataImpl}. Covers custom data, custom name, dye color and map
 * decorations.
 */
public final class StackData {

    private StackData() {
    }

    /** A copy of the stack's {@code CUSTOM_DATA} NBT, or {@code null} when it carries none. */
    @Nullable
    public static CompoundTag read(ItemStack stack) {
        // Returns a copy, so changes to the returned tag do not reach the stack; use edit or write
        // to store them.
        return StackDataImpl.read(stack);
    }

    /**
     * Whether the stack carries any {@code CUSTOM_DATA}. When false, {@link #read} would return
     * {@code null}.
     */
    public static boolean has(ItemStack stack) {
        return StackDataImpl.has(stack);
    }

    /** Whether the stack carries {@code CUSTOM_DATA} that contains {@code key}. */
    public static boolean has(ItemStack stack, String key) {
        // A stack without CUSTOM_DATA is treated as an empty tag, so this gives false rather than
        // failing.
        return StackDataImpl.has(stack, key);
    }

    /** Edits the stack's {@code CUSTOM_DATA} tag, creating it empty when the stack carries none. */
    public static void edit(ItemStack stack, Consumer<CompoundTag> edit) {
        // Changes made by {@code edit} are stored back on the stack after it returns.
        StackDataImpl.edit(stack, edit);
    }

    /** Like {@link #edit} but a no-op when the stack carries no {@code CUSTOM_DATA}. */
    public static void editIfPresent(ItemStack stack, Consumer<CompoundTag> edit) {
        // Checks presence first, so a stack without data does not gain an empty CUSTOM_DATA
        // component.
        StackDataImpl.editIfPresent(stack, edit);
    }

    /** Replaces the stack's {@code CUSTOM_DATA} with {@code data}. */
    public static void write(ItemStack stack, CompoundTag data) {
        StackDataImpl.write(stack, data);
    }

    /** Whether the stack carries a custom display name. */
    public static boolean hasName(ItemStack stack) {
        return StackDataImpl.hasName(stack);
    }

    /** Sets the stack's custom display name. */
    public static void setName(ItemStack stack, Component name) {
        StackDataImpl.setName(stack, name);
    }

    /** The stack's dye color tint, falling back to {@code defaultRgb} (an RGB int) when undyed. */
    public static int dyeTint(ItemStack stack, int defaultRgb) {
        // The default is forced opaque first, e.g. 0xA06540 becomes 0xFFA06540.
        return StackDataImpl.dyeTint(stack, defaultRgb);
    }

    /** Plants a red X target decoration named {@code label} at {@code target} on {@code map}. */
    public static void addRedX(ItemStack map, BlockPos target, String label) {
        // The decoration type is always RED_X, and {@code label} becomes the decoration's id.
        StackDataImpl.addRedX(map, target, label);
    }
}
