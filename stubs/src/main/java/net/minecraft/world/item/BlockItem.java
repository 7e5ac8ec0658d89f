// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what this project calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block on the clicked face when that spot can be replaced. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        net.minecraft.core.BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        net.minecraft.world.level.Level level = context.getLevel();
        if (!level.getBlockState(pos).canBeReplaced()) return InteractionResult.FAIL;
        if (!level.isClientSide()) {
            level.setBlock(pos, block.defaultBlockState(), 3);
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
