/*
 * Mirrors the quick-time event render state of one entity from server to client. The type travels
 * as its ordinal in one byte and the data as a length-prefixed float array, with decode bounding
 * the length by the bytes left. On arrival an inactive packet clears the entity's client state and
 * an active one replaces it with a new QteRenderState.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.lannefen.liberanimalium.qte.QteRenderState;
import net.lannefen.liberanimalium.qte.QteType;
import net.lannefen.liberanimalium.qte.client.ClientQteState;
import net.minecraft.network.FriendlyByteBuf;

public class SyncQtePacket {

    private final int entityId;
    private final boolean active;
    private final int typeOrdinal;
    private final float[] data;

    public SyncQtePacket(int entityId, boolean active, QteRenderState state) {
        this.entityId = entityId;
        this.active = active;
        // A null state sends ordinal 0 and no data; handleClient never reads either when active is
        // false.
        this.typeOrdinal = state != null ? state.type().ordinal() : 0;
        this.data = state != null ? state.data() : new float[0];
    }

    private SyncQtePacket(int entityId, boolean active, int typeOrdinal, float[] data) {
        this.entityId = entityId;
        this.active = active;
        this.typeOrdinal = typeOrdinal;
        this.data = data;
    }

    public static void encode(SyncQtePacket message, FriendlyByteBuf buffer) {
        buffer.writeVarInt(message.entityId);
        buffer.writeBoolean(message.active);
        buffer.writeByte(message.typeOrdinal);
        buffer.writeVarInt(message.data.length);
        for (float f : message.data) {
            buffer.writeFloat(f);
        }
    }

    public static SyncQtePacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        boolean active = buffer.readBoolean();
        int typeOrdinal = buffer.readByte();
        int len = buffer.readVarInt();
        // Four bytes per float: with 12 readable bytes a length of 3 passes and 4 throws before
        // allocation.
        if (len > buffer.readableBytes() / Float.BYTES) {
            throw new IndexOutOfBoundsException("Data length " + len + " exceeds readable bytes " + buffer.readableBytes());
        }
        float[] data = new float[len];
        for (int i = 0; i < len; i++) {
            data[i] = buffer.readFloat();
        }
        return new SyncQtePacket(entityId, active, typeOrdinal, data);
    }

    public static void handle(SyncQtePacket message, PacketContext context) {
        context.enqueueWork(() -> {
            // The platform check leaves the client-only state untouched when this runs on a
            // server.
            if (Services.platform().isClient()) {
                handleClient(message);
            }
        });
    }

    private static void handleClient(SyncQtePacket message) {
        if (!message.active) {
            ClientQteState.clear(message.entityId);
            return;
        }
        // The ordinal indexes QteType.values(), so both sides must list the types in the same
        // order.
        QteType type = QteType.values()[message.typeOrdinal];
        ClientQteState.set(message.entityId, new QteRenderState(type, message.data));
    }
}
