/*
 * Lets an owner cycle a tamed creature's stance by sending its UUID. The server looks the entity
 * up in the sender's own level and applies range, tameness and ownership checks before asking the
 * command component to cycle. A failed check drops the request without a reply.
 */
package net.lannefen.liberanimalium.network;

import java.util.UUID;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CycleStanceMessage {
    /** Server-side distance guard for the command-mutation packet. */
    private static final double MAX_RANGE_SQ = 64D * 64D;

    private final UUID bodyUUID;

    public CycleStanceMessage(UUID bodyUUID) {
        this.bodyUUID = bodyUUID;
    }

    public static void encode(CycleStanceMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.bodyUUID);
    }

    public static CycleStanceMessage decode(FriendlyByteBuf buf) {
        return new CycleStanceMessage(buf.readUUID());
    }

    public static void handle(CycleStanceMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            if (player == null) return;

            // Only the sender's current server level is searched, so a creature in another
            // dimension is not found.
            Entity entity = player.serverLevel().getEntity(msg.bodyUUID);
            if (!(entity instanceof FaunaBase fauna)) return;
            // Compares squared distances to avoid a square root. For example, a creature 70 blocks
            // away gives 4900, above 4096, and is ignored.
            if (player.distanceToSqr(fauna) > MAX_RANGE_SQ) return;
            // The creature must be tame and owned by this very sender. Any other player's request
            // is dropped.
            if (!fauna.isTame() || !fauna.isOwnedBy(player)) return;

            CommandComponent cmd = fauna.componentRegistry.get(CommandComponent.class);
            if (cmd != null) cmd.cycleStance(player);
        });
    }
}
