// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what this project calls.
// A player's connection: it keeps what was sent to the player, in order, and handles what the client asks the server to do
// (use an item, use it on a block, interact with or attack an entity) the way the server does, posting NeoForge's events.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Packets or payloads; both are recorded. */
    public void send(Object packet) { sent.add(packet); }

    public List<Object> sent() { return sent; }

    public void clearSent() { sent.clear(); }

    /** The client used the held item, aimed at nothing: RightClickItem, then Item#use. */
    public InteractionResult handleUseItem(InteractionHand hand) {
        return lastResult = useItem(hand);
    }

    private InteractionResult useItem(InteractionHand hand) {
        ServerLevel level = player.serverLevel();
        ItemStack stack = player.getItemInHand(hand);
        if (player.isSpectator() || stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResult cancelled = CommonHooks.onItemRightClick(player, hand);
        if (cancelled != null) return cancelled;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result != stack || result.getCount() != count || player.isUsingItem()) {
            if (player.getAbilities().instabuild && result == stack && result.getCount() < count) result.setCount(count);
            player.setItemInHand(hand, result.isEmpty() ? ItemStack.EMPTY : result);
        }
        if (holder.getResult().shouldSwing()) player.swing(hand, true);
        return holder.getResult();
    }

    /** The client used the held item on a block: RightClickBlock, then the block's use, then Item#useOn. */
    public InteractionResult handleUseItemOn(InteractionHand hand, BlockHitResult hit) {
        return lastResult = useItemOn(hand, hit);
    }

    private InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        ServerLevel level = player.serverLevel();
        ItemStack stack = player.getItemInHand(hand);
        BlockPos pos = hit.getBlockPos();
        if (player.isSpectator()) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, pos, hit);
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.getBlockState(pos);
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            ItemStack before = stack.copy();
            ItemInteractionResult onBlock = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (onBlock.consumesAction()) {
                if (player.getAbilities().instabuild) player.setItemInHand(hand, before);
                return onBlock.result();
            }
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
        if (player.getAbilities().instabuild && stack.getCount() < count) stack.setCount(count);
        if (result.shouldSwing()) player.swing(hand, true);
        return result;
    }

    /** What the last request the client sent came to (the launcher prints it); null before any. */
    @Nullable
    public InteractionResult lastResult;

    /** The client right-clicked a point on an entity (INTERACT_AT): EntityInteractSpecific, then Entity#interactAt. */
    public InteractionResult handleInteractAt(Entity target, InteractionHand hand, Vec3 localHit) {
        if (target.level() != player.level()) return lastResult = InteractionResult.PASS;
        InteractionResult at = CommonHooks.onInteractEntityAt(player, target, localHit, hand);
        if (at == null) at = target.interactAt(player, localHit, hand);
        if (at.shouldSwing()) player.swing(hand, true);
        return lastResult = at;
    }

    /** The client right-clicked an entity (INTERACT): EntityInteract, then Player#interactOn; with a hit point, INTERACT_AT first. */
    public InteractionResult handleInteract(Entity target, InteractionHand hand, @Nullable Vec3 localHit) {
        if (target.level() != player.level()) return lastResult = InteractionResult.PASS;
        if (localHit != null) {
            InteractionResult at = handleInteractAt(target, hand, localHit);
            if (at.consumesAction()) return at;
        }
        InteractionResult result = CommonHooks.onInteractEntity(player, target, hand);
        if (result == null) result = player.interactOn(target, hand);
        if (result.shouldSwing()) player.swing(hand, true);
        return lastResult = result;
    }

    /** The client broke a block (mining done): LeftClickBlock, then BreakEvent, then the block is destroyed; true if it went. */
    public boolean handleBreakBlock(BlockPos pos, net.minecraft.core.Direction face) {
        ServerLevel level = player.serverLevel();
        if (player.isSpectator()) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        return level.destroyBlock(pos, !player.getAbilities().instabuild, player);
    }

    /** The client's START_RIDING_JUMP: a jumping vehicle the player rides starts its jump with the charged power. */
    public void handleRidingJump(int power) {
        if (player.getVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping jumping && jumping.canJump() && power > 0) {
            jumping.handleStartJump(power);
        }
    }

    /** The client's STOP_RIDING_JUMP. */
    public void handleStopRidingJump() {
        if (player.getVehicle() instanceof net.minecraft.world.entity.PlayerRideableJumping jumping) jumping.handleStopJump();
    }

    /** The client let go of the use button (the RELEASE_USE_ITEM action). */
    public void handleReleaseUsingItem() {
        player.releaseUsingItem();
    }

    /** The client attacked an entity: Player#attack (which posts AttackEntityEvent). */
    public void handleAttack(Entity target) {
        if (target == player || target.level() != player.level()) return;
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND, true);
    }
}
