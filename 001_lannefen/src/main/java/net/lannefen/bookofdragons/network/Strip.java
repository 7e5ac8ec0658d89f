package net.lannefen.bookofdragons.network;

import net.lannefen.bookofdragons.network.message.ClientPacketHandler;
import net.lannefen.bookofdragons.network.message.StripLineMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Shows a single line in a player's strip.
 */
public final class Strip {

    private Strip() {}

    /**
     * Say a line to one player: sent as a packet to a server player, or handled directly for a
     * client-side player. Any other player gets nothing.
     */
    public static void say(Player who, Component line) {
        // A server player gets a StripLineMessage packet.
        if (who instanceof ServerPlayer player) {
            ControlNetwork.sendToPlayer(new StripLineMessage(StripLineMessage.Text.of(line)), player);
        } else if (who.level().isClientSide()) {
            ClientPacketHandler.handleLocalStripLine(who, StripLineMessage.Text.of(line));
        }
    }
}
