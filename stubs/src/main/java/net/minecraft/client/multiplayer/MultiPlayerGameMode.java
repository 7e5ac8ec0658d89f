// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's interactions, applied directly (no server link).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        return player.interactOn(target, hand);
    }

    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 at = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        return target.interactAt(player, at, hand);
    }

    public void attack(Player player, Entity target) {
        player.attack(target);
    }
}
