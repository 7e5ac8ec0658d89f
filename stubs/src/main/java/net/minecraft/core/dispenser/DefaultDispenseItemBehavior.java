// Stand-in for Minecraft's net.minecraft.core.dispenser.DefaultDispenseItemBehavior: only what this project calls.
package net.minecraft.core.dispenser;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.phys.Vec3;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public final ItemStack dispense(BlockSource source, ItemStack stack) {
        ItemStack out = execute(source, stack);
        playSound(source);
        playAnimation(source);
        return out;
    }

    /** The default: one item of the stack drops just in front of the dispenser's face, thrown along its facing; the rest is handed back. */
    protected ItemStack execute(BlockSource source, ItemStack stack) {
        ServerLevel level = source.level();
        Direction facing = source.state().getValue(DispenserBlock.FACING);
        Vec3 at = source.pos().getCenter().add(facing.getStepX() * 0.7, facing.getStepY() * 0.7 - 0.125, facing.getStepZ() * 0.7);
        RandomSource random = level.random;
        double speed = 0.1 + random.nextDouble() * 0.1;
        level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, stack.split(1),
                random.triangle(facing.getStepX() * speed, 0.1), random.triangle(facing.getStepY() * speed + 0.2, 0.1), random.triangle(facing.getStepZ() * speed, 0.1)));
        return stack;
    }

    protected void playSound(BlockSource source) {}

    protected void playAnimation(BlockSource source) {}
}
