/*
 * Carries the receiver's tamed-dragon list from server to client. encode writes a count and then
 * each record's fields in a fixed order, decode reads them back in that same order, and handle
 * queues the rebuilt list into ClientDragonRegistry. The two methods must stay aligned field for
 * field: adding or reordering a field on one side only shifts every later read.
 */
package net.lannefen.bookofdragons.network.message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lannefen.bookofdragons.client.gui.book.ClientDragonRegistry;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/**
 * <b>Server → client:</b> the receiver's currently-tamed dragons (uuid, name, approx position, type,
 * affection), handed to {@link ClientDragonRegistry}.
 *
 * <p><b>Threat model:</b> display only. Renaming is checked server-side (you must own the dragon), so a
 * forged record grants nothing.
 */
public class SyncTamedDragonsMessage {

    /** Client-side view of one tamed dragon. */
    public record TamedDragonRecord(UUID uuid, String displayName, boolean bonded, boolean maxAffection, int lastKnownX, int lastKnownZ, String type, int affection, long tamedAt) {}

    private final List<TamedDragonRecord> dragons;

    public SyncTamedDragonsMessage(List<TamedDragonRecord> dragons) {
        this.dragons = dragons;
    }

    public static void encode(SyncTamedDragonsMessage msg, FriendlyByteBuf buf) {
        // The count is a fixed four-byte int rather than a VarInt, matching the readInt in decode.
        buf.writeInt(msg.dragons.size());
        for (TamedDragonRecord r : msg.dragons) {
            buf.writeUUID(r.uuid);
            buf.writeUtf(r.displayName);
            buf.writeBoolean(r.bonded);
            buf.writeBoolean(r.maxAffection);
            buf.writeInt(r.lastKnownX);
            buf.writeInt(r.lastKnownZ);
            // The 64-character cap must equal the readUtf(64) in decode, or a name the write
            // accepts could be rejected on read.
            buf.writeUtf(r.type, 64);
            // affection travels as a VarInt, so decode must read it with readVarInt, not readInt.
            buf.writeVarInt(r.affection);
            buf.writeLong(r.tamedAt);
        }
    }

    public static SyncTamedDragonsMessage decode(FriendlyByteBuf buf) {
        int n = buf.readInt();
        // The initial capacity comes straight from the wire count. A negative count makes the
        // ArrayList constructor throw, so decode fails.
        List<TamedDragonRecord> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            UUID uuid = buf.readUUID();
            String name = buf.readUtf();
            boolean bonded = buf.readBoolean();
            boolean maxedAffection = buf.readBoolean();
            int x = buf.readInt();
            int z = buf.readInt();
            String type = buf.readUtf(64);
            int affection = buf.readVarInt();
            long tamedAt = buf.readLong();
            list.add(new TamedDragonRecord(uuid, name, bonded, maxedAffection, x, z, type, affection, tamedAt));
        }
        return new SyncTamedDragonsMessage(list);
    }

    public static void handle(SyncTamedDragonsMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // The list reaches ClientDragonRegistry only where the platform reports a client.
            if (Services.platform().isClient()) {
                ClientDragonRegistry.update(msg.dragons);
            }
        });
    }
}
