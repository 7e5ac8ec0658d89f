package net.lannefen.bookofdragons.network.message;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Relays a dragon line to the book's BookStrip.
 *
 * The line itself is picked from SpeciesFacts within ClientPacketHandler;
 * this class only carries the dragon id, kind and act.
 */
public class BookStripMessage {
    private final int dragonId;
    private final String kind;
    private final String act;

    public BookStripMessage(int dragonId, String kind, String act) {
        this.dragonId = dragonId;
        this.kind = kind;
        this.act = act;
    }

    public static void encode(BookStripMessage msg, FriendlyByteBuf buf) {
        // Write order must match decode's constructor arguments: id, kind, then act.
        buf.writeVarInt(msg.dragonId);
        buf.writeUtf(msg.kind);
        buf.writeUtf(msg.act);
    }

    public static BookStripMessage decode(FriendlyByteBuf buf) {
        return new BookStripMessage(buf.readVarInt(), buf.readUtf(), buf.readUtf());
    }

    public static void handle(BookStripMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The isClient check stops the client-only handler, which uses Minecraft client
            // classes, from running on a server.
            if (Services.platform().isClient()) ClientPacketHandler.handleBookStrip(msg.dragonId, msg.kind, msg.act);
        });
    }
}
