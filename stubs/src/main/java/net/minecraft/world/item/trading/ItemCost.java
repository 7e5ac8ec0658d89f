// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: only what this project calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) {
        this(item.asItem(), count);
    }

    public ItemCost(ItemLike item) {
        this(item.asItem(), 1);
    }

    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    public boolean test(ItemStack stack) {
        // Checks only the item, whereas Minecraft's ItemCost also tests the stack against a
        // components predicate.
        return stack.is(item);
    }
}
