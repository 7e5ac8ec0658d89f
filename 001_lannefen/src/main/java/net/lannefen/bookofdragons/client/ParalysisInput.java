package net.lannefen.bookofdragons.client;

import net.lannefen.bookofdragons.effect.Paralysis;
import net.minecraft.client.player.Input;
import net.minecraft.world.entity.player.Player;

/**
 * The client half of paralysis: the local player's own movement input is emptied while it is
 * paralysed, so it cannot walk, jump or sneak out of the hold.
 */
public final class ParalysisInput {

    private ParalysisInput() {
    }

    /** Clears this tick's movement input when the player is paralysed; leaves it alone otherwise. */
    public static void still(Player player, Input input) {
        if (!Paralysis.is(player)) {
            return;
        }
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.up = false;
        input.down = false;
        input.left = false;
        input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }
}
