package net.lannefen.liberanimalium.network;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** C2S: the rider asks to get off the body it rides. Carries nothing. */
public class ControlMessageDismount {

    public ControlMessageDismount() {
    }

    public static void encode(ControlMessageDismount msg, FriendlyByteBuf buf) {
    }

    public static ControlMessageDismount decode(FriendlyByteBuf buf) {
        return new ControlMessageDismount();
    }

    /**
     * Any passenger of a FaunaBase may get off, not only the one steering; a sender riding
     * something else, or nothing, is ignored.
     */
    public static void handle(ControlMessageDismount msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.sender();
            if (sender == null || !(sender.getVehicle() instanceof FaunaBase)) return;
            sender.stopRiding();
        });
    }
}
