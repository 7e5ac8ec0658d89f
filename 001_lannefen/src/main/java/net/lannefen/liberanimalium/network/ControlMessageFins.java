/*
 * Tells the server whether the rider is holding the fins control, as a single boolean. On receipt,
 * the server looks up the body the sender drives through RiderPackets.driven. If that body has a
 * FinComponent, it passes the sender and the held flag to hold; otherwise the message is dropped.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FinComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;

public class ControlMessageFins {
    private final boolean held;

    public ControlMessageFins(boolean held) {
        this.held = held;
    }

    public static void encode(ControlMessageFins message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.held);
    }

    public static ControlMessageFins decode(FriendlyByteBuf buffer) {
        return new ControlMessageFins(buffer.readBoolean());
    }

    public static void handle(ControlMessageFins message, PacketContext context) {
        context.enqueueWork(() -> {
            // A null body means the sender drives nothing, and the same null covers a body without
            // fins, so both end silently.
            FaunaBase body = RiderPackets.driven(context.sender());
            FinComponent fins = body == null ? null : body.componentRegistry.get(FinComponent.class);
            if (fins != null) fins.hold(context.sender(), message.held);
        });
    }
}
