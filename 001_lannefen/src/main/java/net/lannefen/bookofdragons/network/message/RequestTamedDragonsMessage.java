package net.lannefen.bookofdragons.network.message;

import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryProvider;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Client → server:</b> "re-send me the tamed-dragon page."
 *
 * <p>Empty payload — the server works from the sender's own state.
 */
public class RequestTamedDragonsMessage {

    /**
     * The body is empty in both directions; decode must read nothing, or the bytes of the next
     * field would be misread.
     */
    public static void encode(RequestTamedDragonsMessage msg, FriendlyByteBuf buf) {
        // nothing to write
    }

    public static RequestTamedDragonsMessage decode(FriendlyByteBuf buf) {
        return new RequestTamedDragonsMessage();
    }

    public static void handle(RequestTamedDragonsMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            // Without a sender the request is dropped silently.
            if (sender != null) DragonDiscoveryProvider.syncTamedDragons(sender);
        });
    }
}
