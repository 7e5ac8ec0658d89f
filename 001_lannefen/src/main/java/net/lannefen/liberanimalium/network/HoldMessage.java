/*
 * Handles a client's request to start or stop holding a body. The sender's level resolves the id
 * to an entity, and if that entity is a FaunaBase with a PettingComponent, the request goes to its
 * hold method. Without such a component, a stop request may still clear the sender's touch
 * gesture.
 */
package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.body.touch.TouchState;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * One bit from a client: start or stop holding the body with the given id.
 */
public class HoldMessage {

    private final int bodyId;
    private final boolean on;

    public HoldMessage(int bodyId, boolean on) {
        this.bodyId = bodyId;
        this.on = on;
    }

    public static void encode(HoldMessage msg, FriendlyByteBuf buf) {
        buf.writeVarInt(msg.bodyId);
        buf.writeBoolean(msg.on);
    }

    public static HoldMessage decode(FriendlyByteBuf buf) {
        return new HoldMessage(buf.readVarInt(), buf.readBoolean());
    }

    public static void handle(HoldMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            // A packet without a sending player has nobody to hold or release, so it is dropped.
            if (player == null) {
                return;
            }
            // The id is looked up only in the sender's own level, so an id from another dimension
            // resolves to null.
            Entity entity = player.level().getEntity(msg.bodyId);
            // A missing entity, a non-FaunaBase entity and a body without petting all collapse
            // into a null here.
            PettingComponent hands = entity instanceof FaunaBase body
                    ? body.componentRegistry.get(PettingComponent.class) : null;
            if (hands != null) {
                // Both starting and stopping go through this one call, with the flag deciding
                // which.
                hands.hold(player, msg.on);
            } else if (!msg.on && TouchState.of(player)
                    != TouchState.Gesture.NONE) {
                // No body with hands to release: still clear the sender's gesture, but only if one is active.
                TouchGestureMessage.show(player, TouchState.Gesture.NONE);
            }
        });
    }
}
