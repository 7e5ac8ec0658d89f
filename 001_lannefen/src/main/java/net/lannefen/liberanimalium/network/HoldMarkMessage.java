/*
 * Tells clients which hold mark a body carries, keyed by the body's entity id. The message writes
 * the id as a varint and the HoldMark as an enum. handle passes both to HandHold.mark inside
 * queued work, and only when running on a client.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.component.interaction.HoldMark;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.lannefen.liberanimalium.ride.touch.HandHold;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Tells clients the hold mark of a body in their world; the client passes it to its hand-hold state.
 */
public class HoldMarkMessage {

    private final int bodyId;
    /**
     * Sent as an enum ordinal, so client and server must declare HoldMark's constants in the same
     * order, or a mark decodes as a different constant.
     */
    private final HoldMark mark;

    public HoldMarkMessage(int bodyId, HoldMark mark) {
        this.bodyId = bodyId;
        this.mark = mark;
    }

    /**
     * These accessors are what handle reads, rather than the fields directly.
     */
    public int bodyId() { return bodyId; }

    public HoldMark mark() { return mark; }

    public static void encode(HoldMarkMessage msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.bodyId);
        buf.writeEnum(msg.mark);
    }

    public static HoldMarkMessage decode(FriendlyByteBuf buf) {
        return new HoldMarkMessage(buf.readVarInt(), buf.readEnum(HoldMark.class));
    }

    public static void handle(HoldMarkMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            // On a server this branch is skipped, so the queued task does nothing.
            if (Services.platform().isClient()) {
                HandHold.mark(msg.bodyId(), msg.mark());
            }
        });
    }
}
