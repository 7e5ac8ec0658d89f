// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's side of using, interacting and
// attacking. Each action runs on the client's copies (posting NeoForge's client-side events) and is sent on to the server,
// as the game's packets do: the in-process connection calls the server player's ServerGamePacketListenerImpl with the
// server entity of the same id.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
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
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server's side of this client player's connection, or null when not connected. */
    @Nullable
    private static ServerGamePacketListenerImpl server(Player player) {
        ServerPlayer sp = NetworkRegistry.serverPlayerOf(player);
        return sp == null ? null : sp.connection;
    }

    @Nullable
    private static Entity serverEntity(ServerGamePacketListenerImpl server, Entity clientEntity) {
        return server.player.serverLevel().getEntity(clientEntity.getId());
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        InteractionResult cancelled = CommonHooks.onInteractEntity(player, target, hand);
        if (cancelled != null) return cancelled;
        InteractionResult result = player.isSpectator() ? InteractionResult.PASS : player.interactOn(target, hand);
        ServerGamePacketListenerImpl server = server(player);
        Entity onServer = server == null ? null : serverEntity(server, target);
        if (onServer != null) server.handleInteract(onServer, hand, null);
        return result;
    }

    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 at = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        InteractionResult cancelled = CommonHooks.onInteractEntityAt(player, target, at, hand);
        if (cancelled != null) return cancelled;
        InteractionResult result = player.isSpectator() ? InteractionResult.PASS : target.interactAt(player, at, hand);
        ServerGamePacketListenerImpl server = server(player);
        Entity onServer = server == null ? null : serverEntity(server, target);
        if (onServer != null) server.handleInteractAt(onServer, hand, at);
        return result;
    }

    public void attack(Player player, Entity target) {
        ServerGamePacketListenerImpl server = server(player);
        Entity onServer = server == null ? null : serverEntity(server, target);
        // Runs even for a spectator and leaves the attack-strength ticker as it is; the game skips
        // the client attack in spectator mode and resets the ticker after attacking.
        player.attack(target);
        if (onServer != null) server.handleAttack(onServer);
    }

    /** Using the held item: RightClickItem and Item#use on the client, then the same on the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult cancelled = CommonHooks.onItemRightClick(player, hand);
        // A client-side cancel returns before the server is told here, while the game still sends
        // the use packet, so the server runs its own event and use.
        if (cancelled != null) return cancelled;
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult result = InteractionResult.PASS;
        if (!stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack.getItem())) {
            InteractionResultHolder<ItemStack> holder = stack.use(player.level(), player, hand);
            if (holder.getObject() != stack) player.setItemInHand(hand, holder.getObject());
            result = holder.getResult();
        }
        ServerGamePacketListenerImpl server = server(player);
        if (server != null) server.handleUseItem(hand);
        return result;
    }

    /** Using the held item on a block: RightClickBlock, the block's use, then Item#useOn, on the client and then the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = CommonHooks.onRightClickBlock(player, hand, hit.getBlockPos(), hit);
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = clientUseItemOn(player, hand, hit);
        ServerGamePacketListenerImpl server = server(player);
        if (server != null) server.handleUseItemOn(hand, hit);
        return result;
    }

    private static InteractionResult clientUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (player.isSpectator()) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = player.level().getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        // The event's useBlock and useItem settings and the item's onItemUseFirst hook are not
        // consulted here, unlike NeoForge's game mode, which checks them before the block and item
        // uses.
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
        ServerGamePacketListenerImpl server = server(player);
        if (server != null) server.handleReleaseUsingItem();
    }
}
