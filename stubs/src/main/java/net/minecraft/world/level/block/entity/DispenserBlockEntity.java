// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity: the dispenser's nine item slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class DispenserBlockEntity extends BlockEntity {
    private final ItemStack[] items = new ItemStack[9];

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.DISPENSER, pos, state);
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    /** One of the filled slots, each as likely, or -1 when all are empty. */
    public int getRandomSlot(RandomSource random) {
        int chosen = -1, filled = 0;
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isEmpty() && random.nextInt(++filled) == 0) chosen = i;
        }
        return chosen;
    }

    /** Puts the stack into the first empty slot; returns what did not go in. */
    public ItemStack insertItem(ItemStack stack) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) {
                setItem(i, stack);
                return ItemStack.EMPTY;
            }
        }
        return stack;
    }
}
