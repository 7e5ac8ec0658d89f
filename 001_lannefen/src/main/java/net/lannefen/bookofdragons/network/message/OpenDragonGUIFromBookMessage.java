package net.lannefen.bookofdragons.network.message;

import java.util.UUID;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.platform.net.PacketContext;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Book call to open a DragonGUI
 *
 * The book's dragon picker forwards the chosen dragon's UUID here. Unlike
 * {@link OpenDragonGUIMessage} (which opens the GUI of the dragon you're mounted on),
 * we find the dragon among the player's OWN tamed dragons in the player's level by identity.
 */
public class OpenDragonGUIFromBookMessage {

    private final UUID dragonUUID;

    public OpenDragonGUIFromBookMessage(UUID dragonUUID) {
        this.dragonUUID = dragonUUID;
    }

    public static void encode(OpenDragonGUIFromBookMessage msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.dragonUUID);
    }

    public static OpenDragonGUIFromBookMessage decode(FriendlyByteBuf buf) {
        return new OpenDragonGUIFromBookMessage(buf.readUUID());
    }

    public static void handle(OpenDragonGUIFromBookMessage msg, PacketContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.sender();
            // A null sender is ignored.
            if (player == null) return;
            // Searches only the sender's current level, so a dragon in another dimension is never
            // found and nothing opens. Tame state and owner UUID must both match the sender.
            for (Entity e : player.serverLevel().getAllEntities()) {
                if (e instanceof DragonBase dragon && dragon.getUUID().equals(msg.dragonUUID)
                        && dragon.isTame() && player.getUUID().equals(dragon.getOwnerUUID())) {
                    dragon.openGui(player);
                    // The first match ends the scan.
                    return;
                }
            }
        });
    }
}
