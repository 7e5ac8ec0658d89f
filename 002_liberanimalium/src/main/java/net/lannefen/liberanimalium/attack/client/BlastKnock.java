package net.lannefen.liberanimalium.attack.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Applies an explosion's knock, sent by the server, to the local player. */
public final class BlastKnock {
    private BlastKnock() {}

    /**
     * Adds the knock to the player's motion, as the vanilla explosion packet does. Dropped when
     * there is no local player.
     */
    public static void apply(float x, float y, float z) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        player.setDeltaMovement(player.getDeltaMovement().add(x, y, z));
    }
}
