/*
 * Wires a block to its roost block entity. On the server it ticks that entity through
 * RoostBlockEntity.serverTick and records a placing player's UUID on it. It also reports placement
 * and removal to RoostNetwork. Item use is forwarded to the entity's use method, and its
 * InteractionResult is mapped to an ItemInteractionResult.
 */
package net.lannefen.bookofdragons.block.custom;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.block.entity.ModBlockEntities;
import net.lannefen.bookofdragons.block.entity.RoostControllerBlockEntity;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.roost.RoostNetwork;
import net.lannefen.liberanimalium.roost.RoostTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The roost block: holds a {@link RoostControllerBlockEntity}, which beats on the server, remembers
 * the player who placed it and hands right-clicks to the roost's modules.
 */
public class RoostControllerBlock extends Block implements EntityBlock {

    public RoostControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // getTicker casts this entity to RoostBlockEntity, so the two types must stay compatible.
        return new RoostControllerBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The roost only beats on the server, and only for its own block entity type.
        if (level.isClientSide() || type != ModBlockEntities.ROOST_CONTROLLER_ENTITY.get()) {
            // Returning null gives client copies and foreign block entity types no ticker at all.
            return null;
        }
        return (tickLevel, pos, tickState, entity) -> RoostBlockEntity.serverTick(tickLevel, pos, tickState, (RoostBlockEntity) entity);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A roost a player placed is theirs: tame dragons may only hold a roost their owner built.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RoostBlockEntity roost) {
            // Only a server-side player placer is recorded; a placement by any other entity leaves
            // no owner UUID.
            roost.setPlacedBy(player.getUUID());
        }
        // Unlike the owner record, this runs for every server-side placement, player or not, and
        // passes RoostTuning.MAX_BLOCKS along.
        if (level instanceof ServerLevel serverLevel) RoostNetwork.placed(serverLevel, pos, this, RoostTuning.MAX_BLOCKS);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of this same block is not a removal, so the network is only
        // told when the block itself goes away.
        if (level instanceof ServerLevel serverLevel && !newState.is(this)) RoostNetwork.removing(serverLevel, pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof RoostBlockEntity roost)) {
            // Without a roost entity at this position, the block's own no-item interaction runs
            // instead.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The roost's modules answer in turn; when none takes the click, the block does nothing.
        InteractionResult result = roost.use(player, hand, stack);
        return switch (result) {
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server for both success
            // kinds.
            case SUCCESS, SUCCESS_NO_ITEM_USED -> ItemInteractionResult.sidedSuccess(level.isClientSide());
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            // PASS and any other result fall through to the default block interaction.
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }
}
