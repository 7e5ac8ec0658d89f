/*
 * Takes a dragon's entity id from the client and, on the server, opens that dragon's menu for the
 * sender only when the sender is riding it.
 */
package net.lannefen.bookofdragons.network.message;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Client→server request to open a mounted dragon's management menu.
 *
 * The menu is only opened if the player is riding that dragon.
 */
public class OpenDragonGUIMessage {

    private final int mountId;

    public OpenDragonGUIMessage(int mountId) {
        this.mountId = mountId;
    }

    public static void encode(OpenDragonGUIMessage msg, FriendlyByteBuf buf) {
        // The id goes as a fixed four-byte int, so decode must read it with readInt, not as a
        // varint.
        buf.writeInt(msg.mountId);
    }

    public static OpenDragonGUIMessage decode(FriendlyByteBuf buf) {
        return new OpenDragonGUIMessage(buf.readInt());
    }

    public static void handle(OpenDragonGUIMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            if (player == null) return;

            Entity entity = player.level().getEntity(msg.mountId);
            // An id that resolves to nothing or to a non-dragon fails the instanceof check, and
            // the vehicle check rejects any dragon the player is not riding.
            if (entity instanceof DragonBase dragon && player.getVehicle() == dragon) {
                dragon.openGui(player);
            }
        });
    }
}
