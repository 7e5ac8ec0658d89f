package net.lannefen.bookofdragons.network.message;

import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server notice that the reader has read the book entry for a species,
 * so the sender's discovery data marks that species as read.
 */
public class BookReadMessage {
    private final DragonType type;

    public BookReadMessage(DragonType type) {
        this.type = type;
    }

    public static void encode(BookReadMessage msg, FriendlyByteBuf buf) {
        // writeEnum sends the ordinal, so the order of the DragonType constants has to be the same
        // on both sides.
        buf.writeEnum(msg.type);
    }

    public static BookReadMessage decode(FriendlyByteBuf buf) {
        return new BookReadMessage(buf.readEnum(DragonType.class));
    }

    /**
     * Runs on the server thread. A null sender or a player with no discovery data is skipped
     * without a reply.
     */
    public static void handle(BookReadMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            if (sender == null) return;

            DiscoveryStore.get(sender).ifPresent(data -> data.markRead(msg.type));
        });
    }
}
