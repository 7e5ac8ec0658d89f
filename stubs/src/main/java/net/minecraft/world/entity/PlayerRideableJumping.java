// Stand-in for Minecraft's net.minecraft.world.entity.PlayerRideableJumping: only what this project calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping extends PlayerRideable {
    void onPlayerJump(int power);

    boolean canJump();

    void handleStartJump(int power);

    void handleStopJump();

    default int getJumpCooldown() {
        return 0;
    }
}
