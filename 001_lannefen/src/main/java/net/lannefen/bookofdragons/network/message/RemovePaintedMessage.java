package net.lannefen.bookofdragons.network.message;

import java.util.UUID;

import net.lannefen.bookofdragons.datagen.data.DragonRegistryData;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player to server: the player lets go of a painted wild dragon. The server removes the player from that
 * dragon's paint mark, unpins it if it was pinned, and resends the painted list.
 */
public class RemovePaintedMessage {

    private final UUID dragon;

    public RemovePaintedMessage(UUID dragon) {
        this.dragon = dragon;
    }

    public static void encode(RemovePaintedMessage message, FriendlyByteBuf buffer) {
        buffer.writeUUID(message.dragon);
    }

    public static RemovePaintedMessage decode(FriendlyByteBuf buffer) {
        return new RemovePaintedMessage(buffer.readUUID());
    }

    public static void handle(RemovePaintedMessage message, PacketContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = context.sender();
            // With no sender or no server, the message does nothing.
            if (player == null || player.getServer() == null) return;

            // The sender's own UUID is used, so a player can only take themselves off a mark,
            // whatever dragon id arrives.
            DragonRegistryData.get(player.getServer()).painted().letGo(message.dragon, player.getUUID());

            // A pin on the dragon would now point at nothing, so it goes too and the new pin list is sent at once.
            boolean pinned = DiscoveryStore.get(player).map(d -> d.isPinned(message.dragon)).orElse(false);
            // The unpin comes before the send, so the resent pin list no longer holds this dragon.
            if (pinned) {
                DiscoveryStore.get(player).ifPresent(d -> d.setPinned(message.dragon, false));
                PinnedPlacesMessage.send(player);
            }

            // Resend the painted list so the client matches the server.
            ControlNetwork.sendToPlayer(PaintedDragonsMessage.of(player), player);
        });
    }
}
