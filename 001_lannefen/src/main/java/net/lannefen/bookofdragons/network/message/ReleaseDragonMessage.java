package net.lannefen.bookofdragons.network.message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Owner releases one of their tamed dragons back into the wild.
 *
 * The dragon is identified by UUID and looked up on the server, within reach of the owner.
 */
public class ReleaseDragonMessage {

    /** 12 blocks, squared. */
    static final double REACH_SQ = 12.0 * 12.0;

    private final UUID dragonUUID;

    public ReleaseDragonMessage(UUID dragonUUID) {
        this.dragonUUID = dragonUUID;
    }

    public static void encode(ReleaseDragonMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.dragonUUID);
    }

    public static ReleaseDragonMessage decode(FriendlyByteBuf buf) {
        return new ReleaseDragonMessage(buf.readUUID());
    }

    public static void handle(ReleaseDragonMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            DragonBase dragon = ownedNear(player, msg.dragonUUID);
            if (dragon == null) return;

            // Read before releaseToWild so the message names the dragon as it was before release.
            Component dragonName = dragon.getDisplayName();
            dragon.releaseToWild();
            Strip.say(player, Component.translatable(
                    "book.bookofdragons.dragon.released", dragonName).withStyle(ChatFormatting.GOLD));
        });
    }

    /**
     * Finds the player's own tamed dragon by UUID if it is within reach, server-side.
     * @param player the sender
     * @param dragonUUID the dragon's id
     */
    @Nullable
    static DragonBase ownedNear(@Nullable ServerPlayer player, UUID dragonUUID) {
        // Also used by GiveDragonMessage. A null result means no player, no tamed DragonBase owned
        // by the player, or a dragon beyond reach.
        if (player == null) return null;
        // Looks only in the player's current level, so a dragon in another dimension is not found.
        Entity entity = player.serverLevel().getEntity(dragonUUID);
        if (!(entity instanceof DragonBase dragon) || !dragon.isTame() || !dragon.isOwnedBy(player)) return null;
        // Inclusive: a dragon exactly 12 blocks away (144 squared) still counts.
        return dragon.distanceToSqr(player) <= REACH_SQ ? dragon : null;
    }
}
