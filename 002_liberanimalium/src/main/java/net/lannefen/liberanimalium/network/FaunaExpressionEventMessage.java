/*
 * Sends an expression event from server to client as an entity id plus a string key. When running
 * on the client, the handler passes the whole decoded message to ExpressionEventClient.accept.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

/**
 * S2C broadcast of a server-side expression event for a creature.
 * {@link ExpressionEventClient} handles the key on the client.
 */
public class FaunaExpressionEventMessage {

    private final int entityId;
    private final String key;

    public FaunaExpressionEventMessage(int entityId, String key) {
        this.entityId = entityId;
        this.key = key;
    }

    /**
     * These accessors are how ExpressionEventClient reads the id and key from the message object
     * it receives.
     */
    public int entityId() { return entityId; }
    public String key() { return key; }

    public static void encode(FaunaExpressionEventMessage msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.entityId);
        // The key follows the VarInt id, and decode reads them in that same order with readVarInt
        // then readUtf.
        buf.writeUtf(msg.key);
    }

    public static FaunaExpressionEventMessage decode(FriendlyByteBuf buf) {
        return new FaunaExpressionEventMessage(buf.readVarInt(), buf.readUtf());
    }

    public static void handle(FaunaExpressionEventMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            if (Services.platform().isClient()) ExpressionEventClient.accept(msg);
        });
    }
}
