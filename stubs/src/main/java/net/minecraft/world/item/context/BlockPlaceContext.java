// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: where and how a block is being placed.
package net.minecraft.world.item.context;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private BlockPos placePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this(player.level(), player, hand, stack, hit);
    }

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        BlockPos clicked = hit.getBlockPos();
        // While canBeReplaced(this) runs below, getClickedPos gives the clicked block here, but in
        // Minecraft it gives the neighbour on the hit face, since replacement is not yet decided.
        this.placePos = clicked;
        this.replaceClicked = level.getBlockState(clicked).canBeReplaced(this);
        this.placePos = replaceClicked ? clicked : clicked.relative(hit.getDirection());
    }

    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    /** The side the placer looks toward most (north without a placer). */
    public net.minecraft.core.Direction getNearestLookingDirection() {
        return getPlayer() == null ? net.minecraft.core.Direction.NORTH : net.minecraft.core.Direction.getNearest(getPlayer().getLookAngle());
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }
}
