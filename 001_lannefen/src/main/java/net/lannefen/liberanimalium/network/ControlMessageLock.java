/*
 * Sends the id of the entity the rider wants to lock onto, written as a varint. The server finds
 * the body the sender drives and, if it carries a LockComponent, passes the sender and the raw id
 * to lock. No check of the id happens here; any such check is left to the component.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LockComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageLock {
    private final int targetId;

    public ControlMessageLock(int targetId) {
        this.targetId = targetId;
    }

    public static void encode(ControlMessageLock message, FriendlyByteBuf buffer) {
        // A varint keeps small entity ids to one or two bytes, but negative ids take the full
        // five.
        buffer.writeVarInt(message.targetId);
    }

    public static ControlMessageLock decode(FriendlyByteBuf buffer) {
        return new ControlMessageLock(buffer.readVarInt());
    }

    public static void handle(ControlMessageLock message, PacketContext context) {
        context.enqueueWork(() -> {
            FaunaBase body = RiderPackets.driven(context.sender());
            LockComponent lock = body == null ? null : body.componentRegistry.get(LockComponent.class);
            // The id is forwarded unchanged, so an id that names no entity still reaches lock.
            if (lock != null) lock.lock(context.sender(), message.targetId);
        });
    }
}
