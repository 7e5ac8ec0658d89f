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
        // As vanilla's BY_BLOCK map: the block's asItem() is this item.
        block.setItem(this);
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block: BlockPlaceContext, getStateForPlacement, canSurvive, setBlock, setPlacedBy, EntityPlaceEvent (cancel undoes it). */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        net.minecraft.world.item.context.BlockPlaceContext place = new net.minecraft.world.item.context.BlockPlaceContext(context);
        if (!place.canPlace()) return InteractionResult.FAIL;
        net.minecraft.core.BlockPos pos = place.getClickedPos();
        net.minecraft.world.level.Level level = context.getLevel();
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(place);
        if (state == null || !state.canSurvive(level, pos)) return InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState old = level.getBlockState(pos);
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState placed = level.getBlockState(pos);
        if (placed.is(block)) block.setPlacedBy(level, pos, placed, context.getPlayer(), context.getItemInHand());
        if (!level.isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, placed, context.getPlayer())).isCanceled()) {
            level.setBlock(pos, old, 11);
            return InteractionResult.FAIL;
        }
        // Unlike vanilla, no place sound, game event, advancement trigger or block-entity data
        // follows the placement.
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Vanilla also appends the block's own hover text; here only Item's text is added, which
        // is nothing.
        super.appendHoverText(stack, context, tooltip, flag);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
