/*
 * Carries one species' four discovery flags from server to client, where handle queues
 * ClientPacketHandler.handleDiscoveryLevelUpdate so it can overwrite the local flags and chime
 * when the tier rises. encode and decode must keep the same field order: species name, then
 * encountered, killed, tamed, bonded.
 */
package net.lannefen.bookofdragons.network.message;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Server-to-client update of one species' discovery flags.
 */
public class DiscoveryLevelUpdateMessage {
    private final DragonType dragonType;
    private final boolean encountered;
    private final boolean killed;
    private final boolean tamed;
    private final boolean bonded;

    public DiscoveryLevelUpdateMessage(DragonType dragonType, boolean encountered, boolean killed, boolean tamed, boolean bonded) {
        this.dragonType = dragonType;
        this.encountered = encountered;
        this.killed = killed;
        this.tamed = tamed;
        this.bonded = bonded;
    }

    public static void encode(DiscoveryLevelUpdateMessage msg, FriendlyByteBuf buf) {
        // The species goes as its enum constant name rather than an ordinal, so decode's valueOf
        // needs a constant with that exact name on the receiving side.
        buf.writeUtf(msg.dragonType.name());
        buf.writeBoolean(msg.encountered);
        buf.writeBoolean(msg.killed);
        buf.writeBoolean(msg.tamed);
        buf.writeBoolean(msg.bonded);
    }

    public static DiscoveryLevelUpdateMessage decode(FriendlyByteBuf buf) {
        DragonType dragonType = DragonType.valueOf(buf.readUtf());
        boolean encountered = buf.readBoolean();
        boolean killed = buf.readBoolean();
        boolean tamed = buf.readBoolean();
        boolean bonded = buf.readBoolean();
        return new DiscoveryLevelUpdateMessage(dragonType, encountered, killed, tamed, bonded);
    }

    public static void handle(DiscoveryLevelUpdateMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // Runs the client-only handler only when the platform reports it is the client.
            if (Services.platform().isClient()) {
                ClientPacketHandler.handleDiscoveryLevelUpdate(msg.dragonType, msg.encountered, msg.killed, msg.tamed, msg.bonded);
            }
        });
    }
}
