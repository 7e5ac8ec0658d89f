/*
 * Sends a tame animal's new stance and modifier from a client to the server. The enums travel as
 * ordinal bytes and are turned back into values only inside handle, on the main thread. The
 * command is applied through the body's CommandComponent, and only once the sender has passed the
 * range check and then the ownership check.
 */
package net.lannefen.liberanimalium.network;

import java.util.UUID;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Client → Server: request to set an animal's command.
 * Security: validates sender distance and ownership before applying.
 */
public class SetCommandMessage {

    /**
     * Kept squared so it compares directly with distanceToSqr without a square root: 4096 means
     * within 64 blocks.
     */
    private static final double MAX_RANGE_SQ = 64 * 64;

    private final UUID bodyUUID;
    private final byte stanceOrdinal;
    private final byte modifierOrdinal;

    public SetCommandMessage(UUID bodyUUID, Stance stance, Modifier modifier) {
        this.bodyUUID = bodyUUID;
        this.stanceOrdinal = (byte) stance.ordinal();
        this.modifierOrdinal = (byte) modifier.ordinal();
    }

    /**
     * Used by decode to keep the raw bytes; they become enums only in handle.
     */
    private SetCommandMessage(UUID bodyUUID, byte stanceOrdinal, byte modifierOrdinal) {
        this.bodyUUID = bodyUUID;
        this.stanceOrdinal = stanceOrdinal;
        this.modifierOrdinal = modifierOrdinal;
    }

    public static void encode(SetCommandMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.bodyUUID);
        buf.writeByte(msg.stanceOrdinal);
        buf.writeByte(msg.modifierOrdinal);
    }

    public static SetCommandMessage decode(FriendlyByteBuf buf) {
        return new SetCommandMessage(buf.readUUID(), buf.readByte(), buf.readByte());
    }

    public static void handle(SetCommandMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            if (player == null) return;

            // Looked up by UUID in the sender's own server level, so a body in another level is
            // not found and the request is dropped.
            FaunaBase body = resolveBody(player, msg.bodyUUID);
            if (body == null) return;

            // Distance check
            if (player.distanceToSqr(body) > MAX_RANGE_SQ) return;
            // Ownership check
            if (!body.isTame() || !body.isOwnedBy(player)) return;

            // Conversion goes through fromOrdinal instead of indexing values() directly.
            Stance newStance = Stance.fromOrdinal(msg.stanceOrdinal);
            Modifier newModifier = Modifier.fromOrdinal(msg.modifierOrdinal);

            // A body without a CommandComponent ignores the request.
            CommandComponent cmd = body.componentRegistry.get(CommandComponent.class);
            if (cmd != null) {
                cmd.setCommandFromPlayer(newStance, newModifier, player);
            }
        });
    }

    /**
     * Returns null for an unknown UUID or an entity that is not a FaunaBase.
     */
    private static FaunaBase resolveBody(ServerPlayer player, UUID uuid) {
        Entity e = player.serverLevel().getEntity(uuid);
        return e instanceof FaunaBase d ? d : null;
    }
}
