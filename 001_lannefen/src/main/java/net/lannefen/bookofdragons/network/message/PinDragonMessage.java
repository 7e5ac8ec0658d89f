/*
 * The client asks the server to pin or unpin one dragon. On the server, the handler sets the flag
 * in the sender's discovery data and then sends PinnedPlacesMessage back to that player.
 */
package net.lannefen.bookofdragons.network.message;

import java.util.UUID;

import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client → server: pin or unpin a dragon in the player's discovery data, then confirm with
 *  {@link PinnedPlacesMessage}. */
public class PinDragonMessage {

    private final UUID dragon;
    private final boolean pin;

    public PinDragonMessage(UUID dragon, boolean pin) {
        this.dragon = dragon;
        this.pin = pin;
    }

    /**
     * Writes the UUID and then the flag, matching the read order in decode.
     */
    public static void encode(PinDragonMessage message, FriendlyByteBuf buf) {
        buf.writeUUID(message.dragon);
        buf.writeBoolean(message.pin);
    }

    public static PinDragonMessage decode(FriendlyByteBuf buf) {
        return new PinDragonMessage(buf.readUUID(), buf.readBoolean());
    }

    public static void handle(PinDragonMessage message, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            // A message with no sending player is dropped without a reply.
            if (player == null) return;
            DiscoveryStore.get(player)
                    .ifPresent(data -> data.setPinned(message.dragon, message.pin));
            // The reply is sent even when DiscoveryStore has no data for the player, so the client
            // gets an answer either way.
            PinnedPlacesMessage.send(player);
        });
    }
}
