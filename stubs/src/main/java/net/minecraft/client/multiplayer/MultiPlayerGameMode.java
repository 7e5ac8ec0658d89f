// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's side of using, interacting and attacking.
// Each action runs on the client's copies and posts NeoForge's client-side events; the launcher sends the same action on to the
// server (ServerGamePacketListenerImpl), as the real client does through a packet.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        InteractionResult cancelled = CommonHooks.onInteractEntity(player, target, hand);
        if (cancelled != null) return cancelled;
        return player.isSpectator() ? InteractionResult.PASS : player.interactOn(target, hand);
    }

    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 at = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        InteractionResult cancelled = CommonHooks.onInteractEntityAt(player, target, at, hand);
        if (cancelled != null) return cancelled;
        return player.isSpectator() ? InteractionResult.PASS : target.interactAt(player, at, hand);
    }

    public void attack(Player player, Entity target) {
        player.attack(target);
    }

    /** The client's half of using the held item: RightClickItem, then Item#use on the client level. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult cancelled = CommonHooks.onItemRightClick(player, hand);
        if (cancelled != null) return cancelled;
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> holder = stack.use(player.level(), player, hand);
        if (holder.getObject() != stack) player.setItemInHand(hand, holder.getObject());
        return holder.getResult();
    }

    /** The client's half of using the held item on a block: RightClickBlock, the block's use, then Item#useOn. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (event.isCanceled()) return event.getCancellationResult();
        if (player.isSpectator()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            ItemInteractionResult onBlock = state.useItemOn(stack, player.level(), player, hand, hit);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(player.level(), player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** The use button was let go while using an item: the client player stops (Item#releaseUsing), and so does the server's. */
    public void releaseUsingItem(Player player) {
        player.releaseUsingItem();
        net.minecraft.server.level.ServerPlayer server = net.neoforged.neoforge.network.registration.NetworkRegistry.serverPlayerOf(player);
        if (server != null) server.connection.handleReleaseUsingItem();
    }
}
