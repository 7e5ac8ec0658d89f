// Stand-in for Minecraft's net.minecraft.core.dispenser.DefaultDispenseItemBehavior: only what this project calls.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        ItemStack out = execute(source, stack);
        playSound(source);
        playAnimation(source);
        return out;
    }

    /** The stand-in's default dispenses nothing and returns the stack unchanged. */
    protected ItemStack execute(BlockSource source, ItemStack stack) { return stack; }

    protected void playSound(BlockSource source) {}

    protected void playAnimation(BlockSource source) {}
}
