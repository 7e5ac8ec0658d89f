package net.lannefen.bookofdragons.network.message;

import java.util.UUID;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Owner hands one of their tamed dragons to another player on the server.
 *
 * Server-authoritative like {@link ReleaseDragonMessage}:
 * the receiving player is resolved here from the UUID in this packet and must be online,
 * not the giver, not spectating, in the same level and within reach.
 */
public class GiveDragonMessage {

    /** Give range in blocks. */
    public static final double GIVE_RANGE = 16.0;

    private final UUID dragonUUID;
    private final UUID recipientUUID;

    public GiveDragonMessage(UUID dragonUUID, UUID recipientUUID) {
        this.dragonUUID = dragonUUID;
        this.recipientUUID = recipientUUID;
    }

    public static void encode(GiveDragonMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.dragonUUID);
        buf.writeUUID(msg.recipientUUID);
    }

    public static GiveDragonMessage decode(FriendlyByteBuf buf) {
        return new GiveDragonMessage(buf.readUUID(), buf.readUUID());
    }

    public static void handle(GiveDragonMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            // ownedNear returns null for a null sender, or a dragon that is untamed, not the
            // sender's, or farther than 12 blocks. So sender is non-null past this point.
            DragonBase dragon = ReleaseDragonMessage.ownedNear(sender, msg.dragonUUID);
            if (dragon == null) return;

            MinecraftServer server = sender.getServer();
            // getPlayer by UUID finds only players who are currently online.
            ServerPlayer recipient = server == null ? null : server.getPlayerList().getPlayer(msg.recipientUUID);
            // The recipient must be within GIVE_RANGE blocks of the giver, since distanceToSqr is
            // compared with GIVE_RANGE squared.
            //Missing/not a human on same level/far away
            if (recipient == null || recipient == sender || recipient.isSpectator()
                    || recipient.level() != sender.level()
                    || recipient.distanceToSqr(sender) > GIVE_RANGE * GIVE_RANGE) {
                // Every recipient check gives the same message and leaves the dragon with its
                // owner.
                Strip.say(sender, Component.translatable("book.bookofdragons.dragon.give_gone")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // The name is captured before transferTo, so both messages name the dragon as it was
            // before the handover.
            Component dragonName = dragon.getDisplayName();
            dragon.transferTo(recipient);
            Strip.say(sender, Component.translatable("book.bookofdragons.dragon.given",
                    dragonName, recipient.getDisplayName()).withStyle(ChatFormatting.GOLD));
            // The recipient's message goes to chat (overlay false), while the giver's goes to the
            // strip.
            recipient.displayClientMessage(Component.translatable(
                    "book.bookofdragons.dragon.received",
                    sender.getDisplayName(), dragonName).withStyle(ChatFormatting.GOLD), false);
        });
    }
}
