/*
 * Carries a client's part offsets for one multipart body to the server: encode writes entity id,
 * tick, count and the raw shorts, decode reads them back after a size check, and handle, on the
 * main thread, finds the body in the sender's level and passes the tick and offsets with the
 * sender's id to its multipart component.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PartSyncPayload {

    private final int bodyId;
    private final long tick;
    private final short[] offsets;

    public PartSyncPayload(int bodyId, long tick, short[] offsets) {
        this.bodyId = bodyId;
        this.tick = tick;
        this.offsets = offsets;
    }

    public static void encode(PartSyncPayload msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.bodyId);
        buf.writeVarLong(msg.tick);
        buf.writeVarInt(msg.offsets.length);
        for (short s : msg.offsets) buf.writeShort(s);
    }

    public static PartSyncPayload decode(FriendlyByteBuf buf) {
        int bodyId = buf.readVarInt();
        long tick = buf.readVarLong();
        int n = buf.readVarInt();
        // Each offset takes two bytes, so the count is bounded by what is left: with 10 readable
        // bytes a count of 5 passes and 6 throws before any array is allocated.
        if (n > buf.readableBytes() / Short.BYTES) {
            throw new IndexOutOfBoundsException("Offset count " + n + " exceeds readable bytes " + buf.readableBytes());
        }
        // A negative count slips past the check above and becomes an empty array here.
        short[] data = new short[Math.max(0, n)];
        for (int i = 0; i < data.length; i++) data[i] = buf.readShort();
        return new PartSyncPayload(bodyId, tick, data);
    }

    public static void handle(PartSyncPayload msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            // Work only proceeds for a server-side sender; a missing entity, a non-FaunaBase
            // entity or a body without the component each end it silently.
            if (sender == null) return;
            Entity entity = sender.level().getEntity(msg.bodyId);
            if (!(entity instanceof FaunaBase body)) return;
            FaunaMultipartComponent mp = body.componentRegistry.get(FaunaMultipartComponent.class);
            if (mp == null) return;
            mp.accept(sender.getId(), msg.tick, msg.offsets);
        });
    }
}
